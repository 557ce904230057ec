/*
 * Maps a block of TCP parameters to and from XML, one element per field, in the order the
 * property-order annotation lists. The three address strings and the RWIN_Used count go through
 * EmptyDataHandler's serializer and deserializer pairs, while the remaining numbers use Jackson's
 * default handling. Every accessor only reads or writes its own field, so no value is checked or
 * converted in this class.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"localIP", "localIP80", "localIPv6", "web100Output", "mss", "rwin", "wscale", "rwinUsed", "timestamps", "sack"})
public class TCPParameter {

    // LocalIP, LocalIP80 and LocalIPv6 share the same EmptyDataHandler string pair, so changing
    // how that pair treats an empty element affects all three addresses together.
    @JacksonXmlProperty(localName = "LocalIP")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String localIP;

    @JacksonXmlProperty(localName = "LocalIP80")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String localIP80;

    @JacksonXmlProperty(localName = "LocalIPv6")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String localIPv6;

    // Web100Output, MSS, RWIN, WScale and SACK are primitive ints that read 0 until set, so a
    // stored 0 cannot be told apart from a value that was never supplied.
    @JacksonXmlProperty(localName = "Web100Output")
    protected int web100Output;

    @JacksonXmlProperty(localName = "MSS")
    protected int mss;

    @JacksonXmlProperty(localName = "RWIN")
    protected int rwin;

    @JacksonXmlProperty(localName = "WScale")
    protected int wscale;

    // Unlike the int fields, RWIN_Used is a boxed Integer with the EmptyDataHandler integer pair,
    // so it can hold null when no count is present instead of falling back to 0.
    @JacksonXmlProperty(localName = "RWIN_Used")
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    protected Integer rwinUsed;

    // Timestamps is a long rather than an int like the other counters, so it accepts values above
    // 2147483647.
    @JacksonXmlProperty(localName = "Timestamps")
    protected long timestamps;

    @JacksonXmlProperty(localName = "SACK")
    protected int sack;

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String value) {
        this.localIP = value;
    }

    public String getLocalIP80() {
        return localIP80;
    }

    public void setLocalIP80(String value) {
        this.localIP80 = value;
    }

    public String getLocalIPv6() {
        return localIPv6;
    }

    public void setLocalIPv6(String localIPv6) {
        this.localIPv6 = localIPv6;
    }

    public int getWeb100Output() {
        return web100Output;
    }

    public void setWeb100Output(int value) {
        this.web100Output = value;
    }

    public int getMss() {
        return mss;
    }

    public void setMss(int value) {
        this.mss = value;
    }

    public int getRwin() {
        return rwin;
    }

    public void setRwin(int value) {
        this.rwin = value;
    }

    public int getWscale() {
        return wscale;
    }

    public void setWscale(int value) {
        this.wscale = value;
    }

    public Integer getRwinUsed() {
        return rwinUsed;
    }

    public void setRwinUsed(Integer rwinUsed) {
        this.rwinUsed = rwinUsed;
    }

    public long getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long value) {
        this.timestamps = value;
    }

    public int getSack() {
        return sack;
    }

    public void setSack(int value) {
        this.sack = value;
    }
}
