package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({
    "accessPoints"
})
public class WifiInformation {

    // Each access point is written as its own AccessPoint element. The list starts empty, so the
    // getter returns null only if null was set.
    @JacksonXmlProperty(localName = "AccessPoint")
    protected List<WifiAccessPoint> accessPoints = new ArrayList<WifiAccessPoint>();

    /**
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<WifiAccessPoint> getAccessPoints() {
        return accessPoints;
    }

    /**
     * Sets the value of the accessPoints property.
     * 
     * @param accessPoints
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setAccessPoints(List<WifiAccessPoint> accessPoints) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.accessPoints = accessPoints;
    }

}
