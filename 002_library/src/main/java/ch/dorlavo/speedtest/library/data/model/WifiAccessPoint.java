package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Only child elements are listed here. The connected field is an XML attribute written on the
 * start tag, so it needs no place in this order.
 */
@JsonPropertyOrder({
        "bssid", "ssid", "frequency", "channel", "bandwidth", "signalPower"
})
public class WifiAccessPoint {

    // Written as an attribute rather than an element. As a primitive it is always written, and it
    // reads as false when the attribute is missing.
    @JacksonXmlProperty(isAttribute = true, localName = "connected")
    protected boolean connected;

    @JacksonXmlProperty(localName = "BSSID")
    protected String bssid;

    @JacksonXmlProperty(localName = "SSID")
    protected String ssid;

    // These Integer fields are wrappers, so a value that was never read or set stays null rather
    // than 0. No EmptyDataHandler is applied in this class, so null handling follows the mapper's
    // defaults.
    @JacksonXmlProperty(localName = "Frequency")
    protected Integer frequency;

    @JacksonXmlProperty(localName = "Channel")
    protected Integer channel;

    @JacksonXmlProperty(localName = "Bandwidth")
    protected Integer bandwidth;

    @JacksonXmlProperty(localName = "SignalPower")
    protected Integer signalPower;

    /**
     * Gets the value of the connected property.
     *
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Sets the value of the connected property.
     *
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Gets the value of the bssid property.
     *
     */
    public String getBssid() {
        return this.bssid;
    }

    /**
     * Sets the value of the bssid property.
     *
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Gets the value of the ssid property.
     *
     */
    public String getSsid() {
        return this.ssid;
    }

    /**
     * Sets the value of the ssid property.
     *
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Gets the value of the frequency property.
     *
     */
    public Integer getFrequency() {
        // May return null, so check before unboxing; the same holds for channel, bandwidth and
        // signalPower.
        return this.frequency;
    }

    /**
     * Sets the value of the frequency property.
     *
     */
    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    /**
     * Gets the value of the channel property.
     *
     */
    public Integer getChannel() {
        return this.channel;
    }

    /**
     * Sets the value of the channel property.
     *
     */
    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    /**
     * Gets the value of the bandwidth property.
     *
     */
    public Integer getBandwidth() {
        return this.bandwidth;
    }

    /**
     * Sets the value of the bandwidth property.
     *
     */
    public void setBandwidth(Integer bandwidth) {
        this.bandwidth = bandwidth;
    }

    /**
     * Gets the value of the signalPower property.
     *
     */
    public Integer getSignalPower() {
        return this.signalPower;
    }

    /**
     * Sets the value of the signalPower property.
     *
     */
    public void setSignalPower(Integer signalPower) {
        this.signalPower = signalPower;
    }
}
