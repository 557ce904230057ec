/*
 * Describes one traceroute hop as XML elements in a fixed order: its number, its minimum ICMP
 * value, its address and its host name. Every field is a boxed number or a String, so any of them
 * can be null, and the fields are public as well as reachable through accessors.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"hop", "minIcmp", "hopIp", "hopHostName"})
public class TraceHop {

    @JacksonXmlProperty(localName = "Hop")
    public Long hop;

    @JacksonXmlProperty(localName = "MinIcmp")
    public Long minIcmp;

    @JacksonXmlProperty(localName = "HopIp")
    public String hopIp;

    @JacksonXmlProperty(localName = "HopHostName")
    public String hopHostName;

    // Gives Jackson a no-argument constructor and leaves all four fields null until they are set.
    public TraceHop() {
    }

    // Fills all four fields at once, with the parameters in the same order as the XML elements.
    public TraceHop(Long hop, Long minIcmp, String hopIp, String hopHostName) {
        this.hop = hop;
        this.minIcmp = minIcmp;
        this.hopIp = hopIp;
        this.hopHostName = hopHostName;
    }

    public Long getHop() {
        return hop;
    }

    public void setHop(Long hop) {
        this.hop = hop;
    }

    public Long getMinIcmp() {
        return minIcmp;
    }

    public void setMinIcmp(Long minIcmp) {
        this.minIcmp = minIcmp;
    }

    public String getHopIp() {
        return hopIp;
    }

    public void setHopIp(String hopIp) {
        this.hopIp = hopIp;
    }

    public String getHopHostName() {
        return hopHostName;
    }

    public void setHopHostName(String hopHostName) {
        this.hopHostName = hopHostName;
    }
}
