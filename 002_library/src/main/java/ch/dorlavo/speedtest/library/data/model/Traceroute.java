/*
 * Groups a traceroute's start time, validity flag, hop count, hop list and start and end locations
 * for XML mapping. The hop list is created together with the object and has no setter, so callers
 * add hops through the list the getter returns. The start time string passes through
 * EmptyDataHandler's string pair.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"testStartTime", "valid", "hopCount", "traceHopList", "startLocation", "endLocation"})
public class Traceroute {

    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    // HopCount is stored as its own field and is not derived from the hop list; nothing in this
    // class keeps the two equal.
    @JacksonXmlProperty(localName = "HopCount")
    protected Long hopCount;

    // Starts as an empty ArrayList, so a freshly built Traceroute returns an empty list rather
    // than null; each TraceHop element maps to one entry.
    @JacksonXmlProperty(localName = "TraceHop")
    protected List<TraceHop> traceHopList = new ArrayList<>();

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

    public Long getHopCount() {
        return hopCount;
    }

    public void setHopCount(Long hopCount) {
        this.hopCount = hopCount;
    }

    // Returns the field itself, not a copy, so adding to or clearing the result changes this
    // Traceroute.
    public List<TraceHop> getTraceHopList() {
        return traceHopList;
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
