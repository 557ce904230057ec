/*
 * Values go in only through the setters and come out only through Jackson, which writes the
 * annotated fields as Timestamp, Latitude, Longitude and Altitude in that fixed order. All four
 * are primitives, so an unset value is 0, never null.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * A position with the time it was taken, as written into the start and end location of a
 * measurement.
 */
@JsonPropertyOrder({ "timestamp", "latitude", "longitude", "altitude" })
public class Location {

    @JacksonXmlProperty(localName = "Timestamp")
    protected long timestamp;

    @JacksonXmlProperty(localName = "Latitude")
    protected double latitude;

    @JacksonXmlProperty(localName = "Longitude")
    protected double longitude;

    @JacksonXmlProperty(localName = "Altitude")
    protected double altitude;

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public void setLatitude(double value) {
        this.latitude = value;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public void setAltitude(double value) {
        this.altitude = value;
    }
}
