/*
 * Callers fill it through the setters and Jackson writes macAddress, then channel, leaving out any
 * field that is still null, so an access point with no known channel sends only its MAC address.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * WifiAccessPoint
 * <p>
 * JSON structure of an access point in a GeoLocation request
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "macAddress",
        "channel"
})
public class WifiAccessPoint {

    @JsonProperty("macAddress")
    private String macAddress;
    @JsonProperty("channel")
    private Long channel;

    @JsonProperty("macAddress")
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @JsonProperty("channel")
    public void setChannel(Long channel) {
        this.channel = channel;
    }
}
