/*
 * Maps one LogEntry element to LogId, Timestamp, Phase, Position, RTT, ConnectionType,
 * SignalStrength, CellID and NeighboringCells, which Jackson writes in the order
 * @JsonPropertyOrder lists. The numeric fields are primitives, so an element missing from the
 * input leaves 0, and that cannot be told apart from a real 0. The two String fields use the
 * EmptyDataHandler pair, and Position and NeighboringCells stay null unless they are set or read.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML element LogEntry
 * 
 */
@JsonPropertyOrder({ "logId", "timestamp", "phase", "position", "rtt", "connectionType", "signalStrength", "cellID", "neighboringCells" })
public class LogEntry {

    // Primitive int, so if LogId is missing from the input the field keeps its default of 0.
    @JacksonXmlProperty(localName = "LogId")
    protected int logId;

    @JacksonXmlProperty(localName = "Timestamp")
    protected long timestamp;

    // Text the parser reports as null is read as "", while a null field is written as an explicit
    // null.
    @JacksonXmlProperty(localName = "Phase")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String phase;

    @JacksonXmlProperty(localName = "Position")
    protected Position position;

    // Held as a long, like timestamp, so values beyond the int range fit.
    @JacksonXmlProperty(localName = "RTT")
    protected long rtt;

    @JacksonXmlProperty(localName = "ConnectionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionType;

    @JacksonXmlProperty(localName = "SignalStrength")
    protected int signalStrength;

    @JacksonXmlProperty(localName = "CellID")
    protected int cellID;

    // Not created on demand, unlike the list inside NeighboringCells, so getNeighboringCells
    // returns null when the element was absent and nothing set it.
    @JacksonXmlProperty(localName = "NeighboringCells")
    protected NeighboringCells neighboringCells;

    public int getLogId() {
        return logId;
    }

    public void setLogId(final int value) {
        logId = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long value) {
        timestamp = value;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(final String value) {
        phase = value;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(final Position value) {
        position = value;
    }

    public long getRTT() {
        return rtt;
    }

    public void setRTT(final long value) {
        rtt = value;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(final String value) {
        connectionType = value;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(final int value) {
        signalStrength = value;
    }

    public int getCellID() {
        return cellID;
    }

    public void setCellID(final int value) {
        cellID = value;
    }

    public NeighboringCells getNeighboringCells() {
        return neighboringCells;
    }

    public void setNeighboringCells(final NeighboringCells value) {
        neighboringCells = value;
    }
}
