/*
 * Jackson fills the private fields straight from the error object; only code and message are
 * bound, and a missing one leaves its getter returning null.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * GeoLocationError
 * <p>
 * JSON structure of a GeoLocation error response: {"error":{"code","message",...}}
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

        public Long getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
