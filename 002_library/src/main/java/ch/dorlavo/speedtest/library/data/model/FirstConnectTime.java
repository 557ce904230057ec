package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Order is by Java property name. The "fct" entry must match the property that the field and
 * getFCT/setFCT resolve to, or it no longer places that element.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "fct",
    "startLocation",
    "endLocation"
})
public class FirstConnectTime {

    // Empty handling for this element comes from the EmptyDataHandler pair, as in the other test
    // result classes.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;
    // Primitive, so a missing Valid element reads as 0.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // The XML element is FCT, while the accessors are spelled getFCT and setFCT. Renaming the
    // field or the accessors can split them into two properties with different names.
    @JacksonXmlProperty(localName = "FCT")
    protected long fct;
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;
    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

    /**
     * Ruft den Wert der testStartTime-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTestStartTime() {
        return testStartTime;
    }

    /**
     * Legt den Wert der testStartTime-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTestStartTime(String value) {
        this.testStartTime = value;
    }

    /**
     * Ruft den Wert der valid-Eigenschaft ab.
     * 
     */
    public int getValid() {
        return valid;
    }

    /**
     * Legt den Wert der valid-Eigenschaft fest.
     * 
     */
    public void setValid(int value) {
        this.valid = value;
    }

    /**
     * Ruft den Wert der fct-Eigenschaft ab.
     * 
     */
    public long getFCT() {
        return fct;
    }

    /**
     * Legt den Wert der fct-Eigenschaft fest.
     * 
     */
    public void setFCT(long value) {
        this.fct = value;
    }

    /**
     * Ruft den Wert der startLocation-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Location }
     *     
     */
    public Location getStartLocation() {
        return startLocation;
    }

    /**
     * Legt den Wert der startLocation-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Location }
     *     
     */
    public void setStartLocation(Location value) {
        this.startLocation = value;
    }

    /**
     * Ruft den Wert der endLocation-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Location }
     *     
     */
    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Legt den Wert der endLocation-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Location }
     *     
     */
    public void setEndLocation(Location value) {
        this.endLocation = value;
    }

}
