/*
 * Maps a position reading to XML as a GPSLock attribute plus five numeric child elements in the
 * listed order, each with a getter and setter.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"latitude","longitude","altitude","horizontalAccuracy","verticalAccuracy"})
public class Position {

    // Written as an attribute rather than a child element, so it is not named in the property
    // order.
    @JacksonXmlProperty(isAttribute = true, localName = "GPSLock")
    protected int gpsLock;

    // All coordinate and accuracy fields are primitive doubles. An element missing from the input
    // leaves 0.0, and writing always emits a value, so a real 0.0 cannot be told apart from an
    // absent one.
    @JacksonXmlProperty( localName = "Latitude")
    protected double latitude;

    @JacksonXmlProperty( localName = "Longitude")
    protected double longitude;

    @JacksonXmlProperty( localName = "Altitude")
    protected double altitude;

    @JacksonXmlProperty( localName = "HorizontalAccuracy")
    protected double horizontalAccuracy;

    @JacksonXmlProperty(localName = "VerticalAccuracy")
    protected double verticalAccuracy;

    public int getGPSLock() {
        return gpsLock;
    }

    public void setGPSLock(int value) {
        this.gpsLock = value;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value) {
        this.latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double value) {
        this.altitude = value;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(double value) {
        this.horizontalAccuracy = value;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(double value) {
        this.verticalAccuracy = value;
    }

}
