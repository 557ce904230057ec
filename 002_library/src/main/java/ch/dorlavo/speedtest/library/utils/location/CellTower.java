/*
 * Carries one mobile cell's identifiers and radio readings as a JSON object inside a geolocation
 * request. Jackson takes each key from the @JsonProperty names and writes the keys in the fixed
 * @JsonPropertyOrder sequence. With NON_NULL, any field left null is left out of the output
 * instead of being written as null. Every value is a boxed Long, so "not set" stays distinct from
 * zero: a tower with only cellId and locationAreaCode set serializes to just those two keys.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * CellTower
 * <p>
 * JSON structure of a GeoLocation request
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "cellId",
        "locationAreaCode",
        "mobileCountryCode",
        "mobileNetworkCode",
        "age",
        "signalStrength",
        "timingAdvance"
})
public class CellTower {

    // The JSON key comes from these annotations, not from the Java field name, so editing an
    // annotation changes the key on the wire.
    @JsonProperty("cellId")
    private Long cellId;
    @JsonProperty("locationAreaCode")
    private Long locationAreaCode;
    @JsonProperty("mobileCountryCode")
    private Long mobileCountryCode;
    @JsonProperty("mobileNetworkCode")
    private Long mobileNetworkCode;
    @JsonProperty("age")
    private Long age;
    @JsonProperty("signalStrength")
    private Long signalStrength;
    @JsonProperty("timingAdvance")
    private Long timingAdvance;

    // Getters and setters only pass values through with no checks; setting null here removes the
    // key from the next serialization.
    @JsonProperty("cellId")
    public Long getCellId() {
        return cellId;
    }

    @JsonProperty("cellId")
    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    @JsonProperty("locationAreaCode")
    public Long getLocationAreaCode() {
        return locationAreaCode;
    }

    @JsonProperty("locationAreaCode")
    public void setLocationAreaCode(Long locationAreaCode) {
        this.locationAreaCode = locationAreaCode;
    }

    @JsonProperty("mobileCountryCode")
    public Long getMobileCountryCode() {
        return mobileCountryCode;
    }

    @JsonProperty("mobileCountryCode")
    public void setMobileCountryCode(Long mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    @JsonProperty("mobileNetworkCode")
    public Long getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @JsonProperty("mobileNetworkCode")
    public void setMobileNetworkCode(Long mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    @JsonProperty("age")
    public Long getAge() {
        return age;
    }

    @JsonProperty("age")
    public void setAge(Long age) {
        this.age = age;
    }

    @JsonProperty("signalStrength")
    public Long getSignalStrength() {
        return signalStrength;
    }

    @JsonProperty("signalStrength")
    public void setSignalStrength(Long signalStrength) {
        this.signalStrength = signalStrength;
    }

    @JsonProperty("timingAdvance")
    public Long getTimingAdvance() {
        return timingAdvance;
    }

    @JsonProperty("timingAdvance")
    public void setTimingAdvance(Long timingAdvance) {
        this.timingAdvance = timingAdvance;
    }
}
