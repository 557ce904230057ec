/*
 * Forms the top-level JSON body of a geolocation request; GetGeoLocation fills it from scanned
 * Wi-Fi access points. Jackson writes the keys in the @JsonPropertyOrder sequence and leaves out
 * null fields. NON_NULL does not drop empty lists, and both lists start as empty ArrayLists. So a
 * request with only considerIp and wifiAccessPoints set still writes "cellTowers":[]. The two home
 * network codes are boxed Longs, so they are left out until a caller sets them.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoLocationRequest
 * <p>
 * JSON structure of a GeoLocation request
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "homeMobileCountryCode",
        "homeMobileNetworkCode",
        "radioType",
        "carrier",
        "considerIp",
        "cellTowers",
        "wifiAccessPoints"
})
public class GeoLocationRequest {

    // Boxed, so an unset code is left out of the JSON instead of being written as 0.
    @JsonProperty("homeMobileCountryCode")
    private Long homeMobileCountryCode;
    @JsonProperty("homeMobileNetworkCode")
    private Long homeMobileNetworkCode;
    @JsonProperty("radioType")
    private String radioType;
    @JsonProperty("carrier")
    private String carrier;
    // Held as a String, so Jackson writes it as the quoted text "true", not as a JSON boolean.
    @JsonProperty("considerIp")
    private String considerIp;
    // GetGeoLocation never fills this list, so requests built there send it as an empty array.
    @JsonProperty("cellTowers")
    private List<CellTower> cellTowers = new ArrayList<CellTower>();
    @JsonProperty("wifiAccessPoints")
    private List<WifiAccessPoint> wifiAccessPoints = new ArrayList<WifiAccessPoint>();

    @JsonProperty("homeMobileCountryCode")
    public Long getHomeMobileCountryCode() {
        return homeMobileCountryCode;
    }

    @JsonProperty("homeMobileCountryCode")
    public void setHomeMobileCountryCode(Long homeMobileCountryCode) {
        this.homeMobileCountryCode = homeMobileCountryCode;
    }

    @JsonProperty("homeMobileNetworkCode")
    public Long getHomeMobileNetworkCode() {
        return homeMobileNetworkCode;
    }

    @JsonProperty("homeMobileNetworkCode")
    public void setHomeMobileNetworkCode(Long homeMobileNetworkCode) {
        this.homeMobileNetworkCode = homeMobileNetworkCode;
    }

    @JsonProperty("radioType")
    public String getRadioType() {
        return radioType;
    }

    @JsonProperty("radioType")
    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    @JsonProperty("carrier")
    public String getCarrier() {
        return carrier;
    }

    @JsonProperty("carrier")
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @JsonProperty("considerIp")
    public String getConsiderIp() {
        return considerIp;
    }

    @JsonProperty("considerIp")
    public void setConsiderIp(String considerIp) {
        this.considerIp = considerIp;
    }

    @JsonProperty("cellTowers")
    public List<CellTower> getCellTowers() {
        return cellTowers;
    }

    // Stores the caller's list itself, so later changes to that list show up in the serialized
    // request; passing null makes NON_NULL drop the key.
    @JsonProperty("cellTowers")
    public void setCellTowers(List<CellTower> cellTowers) {
        this.cellTowers = cellTowers;
    }

    @JsonProperty("wifiAccessPoints")
    public List<WifiAccessPoint> getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    @JsonProperty("wifiAccessPoints")
    public void setWifiAccessPoints(List<WifiAccessPoint> wifiAccessPoints) {
        this.wifiAccessPoints = wifiAccessPoints;
    }

}
