/*
 * Binds one upload measurement, implementing Upload, to XML. It holds scalar timings and rates as
 * int and long elements, a text Bytes element beside a numeric BytesTotal, a per-stream byte list,
 * and optional start and end locations. Values are stored exactly as set, with no checks between
 * related fields.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.Location;
import ch.dorlavo.speedtest.library.data.model.StreamBytes;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * This list, not field declaration order, decides the element sequence. That is why streamBytes
 * follows numberOfStreams and the two locations come last, although the fields are declared in
 * another order.
 */
@JsonPropertyOrder({"testStartTime","valid","limited","testport","tcpResponseTime","dataWriteWaitTime","duration","initWaitTime","maxPauseTime","interval","min","avg","max","clientMin","clientAvg","clientMax","maxPause","bytes","bytesTotal","numberOfStreams","streamBytes","startLocation","endLocation"})
public class UploadMobile implements Upload {

    // Kept as text and passed through the EmptyDataHandler converters. No parsing is done here, so
    // any format checking is left to callers.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    // Valid, Limited and Testport are primitive ints. An absent element reads as 0, and writing
    // always emits a number.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    @JacksonXmlProperty(localName = "Limited")
    protected int limited;

    @JacksonXmlProperty(localName = "Testport")
    protected int testport;

    // None of the long fields from here to maxPause is derived from another. min, avg and max stay
    // consistent only if the caller keeps them so: setMin(10) followed by setMax(5) is accepted
    // unchanged.
    @JacksonXmlProperty(localName = "TcpResponseTime")
    protected long tcpResponseTime;

    @JacksonXmlProperty(localName = "DataWriteWaitTime")
    protected long dataWriteWaitTime;

    @JacksonXmlProperty(localName = "Duration")
    protected long duration;

    @JacksonXmlProperty(localName = "InitWaitTime")
    protected long initWaitTime;

    @JacksonXmlProperty(localName = "MaxPauseTime")
    protected long maxPauseTime;

    @JacksonXmlProperty(localName = "Interval")
    protected long interval;

    @JacksonXmlProperty(localName = "Min")
    protected long min;

    @JacksonXmlProperty(localName = "Avg")
    protected long avg;

    @JacksonXmlProperty(localName = "Max")
    protected long max;

    // The client figures have no link to min, avg and max. Setting one group never changes the
    // other.
    @JacksonXmlProperty(localName = "ClientMin")
    protected long clientMin;

    @JacksonXmlProperty(localName = "ClientAvg")
    protected long clientAvg;

    @JacksonXmlProperty(localName = "ClientMax")
    protected long clientMax;

    @JacksonXmlProperty(localName = "MaxPause")
    protected long maxPause;

    // Both locations stay null until set. Unlike streamBytes they have no lazy creation, so
    // callers reading them must check for null.
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;

    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

    // Bytes is a string while bytesTotal is a long. Nothing here relates the two, and the string
    // is never parsed into the total.
    @JacksonXmlProperty(localName = "Bytes")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String bytes;

    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;

    // Not tied to streamBytes: a count of 4 with an empty list is accepted. Count and list length
    // stay in step only if whoever fills them keeps them so.
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;

    @JacksonXmlProperty(localName = "StreamBytes")
    protected List<StreamBytes> streamBytes;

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

    public int getLimited() {
        return limited;
    }

    public void setLimited(int value) {
        this.limited = value;
    }

    public int getTestport() {
        return testport;
    }

    public void setTestport(int value) {
        this.testport = value;
    }

    public long getTcpResponseTime() {
        return tcpResponseTime;
    }

    public void setTcpResponseTime(long value) {
        this.tcpResponseTime = value;
    }

    public long getDataWriteWaitTime() {
        return dataWriteWaitTime;
    }

    public void setDataWriteWaitTime(long value) {
        this.dataWriteWaitTime = value;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long value) {
        this.duration = value;
    }

    public long getInitWaitTime() {
        return initWaitTime;
    }

    public void setInitWaitTime(long value) {
        this.initWaitTime = value;
    }

    public long getMaxPauseTime() {
        return maxPauseTime;
    }

    public void setMaxPauseTime(long value) {
        this.maxPauseTime = value;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long value) {
        this.interval = value;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long value) {
        this.min = value;
    }

    public long getAvg() {
        return avg;
    }

    public void setAvg(long value) {
        this.avg = value;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long value) {
        this.max = value;
    }

    public long getClientMin() {
        return clientMin;
    }

    public void setClientMin(long value) {
        this.clientMin = value;
    }

    public long getClientAvg() {
        return clientAvg;
    }

    public void setClientAvg(long value) {
        this.clientAvg = value;
    }

    public long getClientMax() {
        return clientMax;
    }

    public void setClientMax(long value) {
        this.clientMax = value;
    }

    public long getMaxPause() {
        return maxPause;
    }

    public void setMaxPause(long value) {
        this.maxPause = value;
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

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String value) {
        this.bytes = value;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long value) {
        this.bytesTotal = value;
    }

    public int getNumberOfStreams() {
        return numberOfStreams;
    }

    public void setNumberOfStreams(int value) {
        this.numberOfStreams = value;
    }

    // Returns a never-null live list, creating an empty ArrayList on the first call when the field
    // is null. Entries added to it are written as StreamBytes elements, and with no setter this is
    // how Java code fills it.
    public java.util.List<StreamBytes> getStreamBytes() {
        if (streamBytes == null) {
            streamBytes = new ArrayList<>();
        }
        return this.streamBytes;
    }

}
