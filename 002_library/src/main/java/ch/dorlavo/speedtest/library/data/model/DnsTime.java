/*
 * Holds one DNS timing result read from and written to XML. It carries a start time, a validity
 * value, the DNS server's name and address, the test server, two timing values and the start and
 * end locations. Jackson fills the fields through their localName mappings and writes them back in
 * the declared order; no method computes or checks anything.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({
        "testStartTime",
        "valid",
        "dnsServerName",
        "dnsServerIpAddress",
        "dnsTestServer",
        "dnsTime1st",
        "dnsTime2nd",
        "startLocation",
        "EndLocation"
})
public class DnsTime {

    // Kept as raw text through the empty-data pair; nothing here parses it as a time.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    // A primitive int, so an absent Valid element leaves 0 and the record cannot tell a missing
    // value from an explicit 0; no range is enforced.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    @JacksonXmlProperty(localName = "DnsServerName")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String dnsServerName;

    @JacksonXmlProperty(localName = "DnsServerIpAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String dnsServerIpAddress;

    @JacksonXmlProperty(localName = "DnsTestServer")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String dnsTestServer;

    // A boxed Long, unlike valid: an absent element leaves null, so getDnsTime1st().longValue()
    // throws NullPointerException unless the caller checks for null first.
    @JacksonXmlProperty(localName = "DnsTime1st")
    protected Long dnsTime1st;

    @JacksonXmlProperty(localName = "DnsTime2nd")
    protected Long dnsTime2nd;

    // The two Location objects use default handling; either may be null, and the setters store the
    // given reference without copying.
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;

    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

    public String getTestStartTime() {
        return testStartTime;
    }

    public void setTestStartTime(String value) {
        this.testStartTime = value;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int value) {
        this.valid = value;
    }

    public String getDnsServerName() {
        return dnsServerName;
    }

    public void setDnsServerName(String dnsServerName) {
        this.dnsServerName = dnsServerName;
    }

    public String getDnsServerIpAddress() {
        return dnsServerIpAddress;
    }

    public void setDnsServerIpAddress(String dnsServerIpAddress) {
        this.dnsServerIpAddress = dnsServerIpAddress;
    }

    public String getDnsTestServer() {
        return dnsTestServer;
    }

    public void setDnsTestServer(String dnsTestServer) {
        this.dnsTestServer = dnsTestServer;
    }

    public Long getDnsTime1st() {
        return dnsTime1st;
    }

    public void setDnsTime1st(Long value) {
        this.dnsTime1st = value;
    }

    public Long getDnsTime2nd() {
        return dnsTime2nd;
    }

    public void setDnsTime2nd(Long value) {
        this.dnsTime2nd = value;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

}
