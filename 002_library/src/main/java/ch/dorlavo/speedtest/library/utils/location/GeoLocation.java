/*
 * Jackson fills the private fields directly because there are no setters, and a key missing from
 * the JSON leaves its getter returning null.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * GeoLocation
 * <p>
 * JSON structure of a GeoLocation response: {"location":{"lat","lng"},"accuracy"}
 *
 */
public class GeoLocation {

    @JsonProperty("location")
    private Location location;
    @JsonProperty("accuracy")
    private Double accuracy;

    public Location getLocation() {
        return location;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public static class Location {
        @JsonProperty("lat")
        private Double lat;
        @JsonProperty("lng")
        private Double lng;

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }
}
