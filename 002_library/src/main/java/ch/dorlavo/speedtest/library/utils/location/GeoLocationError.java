package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoLocationError
 * <p>
 * JSON structure of a GeoLocation error response: {"error":{"code","message","errors":[...]}}
 *
 */
public class GeoLocationError {

    @JsonProperty("error")
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        @JsonProperty("code")
        private Long code;
        @JsonProperty("message")
        private String message;
        @JsonProperty("errors")
        private List<ErrorDetail> errors = new ArrayList<>();

        public Long getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public List<ErrorDetail> getErrors() {
            return errors;
        }
    }

    public static class ErrorDetail {
        @JsonProperty("domain")
        private String domain;
        @JsonProperty("reason")
        private String reason;
        @JsonProperty("message")
        private String message;

        public String getReason() {
            return reason;
        }

        public String getMessage() {
            return message;
        }
    }
}
