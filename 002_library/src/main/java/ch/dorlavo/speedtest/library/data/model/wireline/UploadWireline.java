/*
 * Holds one upload measurement for the wireline report as a Jackson-bound XML record implementing
 * Upload: a start time, validity and limitation flags stored as ints, the test port, duration and
 * interval, min, average and max figures with a maximum pause, byte counts, a parallel set of
 * client figures, per-stream details and start and end locations. Each field maps to a capitalised
 * element name, and the @JsonPropertyOrder list, not declaration order, fixes the output order. As
 * a result startLocation and endLocation, declared midway, are written last, after the stream list
 * declared at the bottom. Only the stream list lacks a setter; it is created on first read.
 */
package ch.dorlavo.speedtest.library.data.model.wireline;

import ch.dorlavo.speedtest.library.data.model.Location;
import ch.dorlavo.speedtest.library.data.model.Stream;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Names here are Java property names, so client figures appear as clientMin, clientAvg and
 * clientMax even though their elements are MinClient, AvgClient and MaxClient; a new field must be
 * added to this list to get a fixed position.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "limited",
    "testport",
    "duration",
    "interval",
    "min",
    "avg",
    "max",
    "maxPause",
    "bytes",
    "bytesTotal",
    "clientMin",
    "clientAvg",
    "clientMax",
    "maxPauseClient",
    "bytesTotalClient",
    "numberOfStreams",
    "stream",
    "startLocation",
    "endLocation"
})
public class UploadWireline implements Upload{

    // Kept as text, not parsed into a date type, and passed through EmptyDataHandler's string
    // converters in both directions.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    // Stored as int rather than boolean, so it is written as a number; the primitive reads 0 when
    // the element is absent.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    @JacksonXmlProperty(localName = "Limited")
    protected int limited;

    @JacksonXmlProperty(localName = "Testport")
    protected int testport;

    @JacksonXmlProperty(localName = "Duration")
    protected long duration;

    @JacksonXmlProperty(localName = "Interval")
    protected long interval;

    @JacksonXmlProperty(localName = "Min")
    protected long min;

    @JacksonXmlProperty(localName = "Avg")
    protected long avg;

    @JacksonXmlProperty(localName = "Max")
    protected long max;

    @JacksonXmlProperty(localName = "MaxPause")
    protected long maxPause;
    
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;
    
    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

    // Unlike the numeric bytesTotal, this element is a string handled by EmptyDataHandler's
    // converters, so its content is not checked as a number here.
    @JacksonXmlProperty(localName = "Bytes")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String bytes;

    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;

    @JacksonXmlProperty(localName = "MinClient")
    protected long clientMin;

    @JacksonXmlProperty(localName = "AvgClient")
    protected long clientAvg;

    @JacksonXmlProperty(localName = "MaxClient")
    protected long clientMax;
    @JacksonXmlProperty(localName = "MaxPauseClient")
    protected long maxPauseClient;
    @JacksonXmlProperty(localName = "BytesTotalClient")
    protected long bytesTotalClient;
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;

    // Public no-argument constructor that Jackson uses to create the object before assigning the
    // annotated fields.
    public UploadWireline() {
        super();
    }

    public String getTestStartTime() {
        return testStartTime;
    }

    public void setTestStartTime(String value) {
        this.testStartTime = value;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getLimited() {
        return limited;
    }

    public void setLimited(int limited) {
        this.limited = limited;
    }

    public int getTestport() {
        return testport;
    }

    public void setTestport(int testport) {
        this.testport = testport;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getAvg() {
        return avg;
    }

    public void setAvg(long avg) {
        this.avg = avg;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getMaxPause() {
        return maxPause;
    }

    public void setMaxPause(long maxPause) {
        this.maxPause = maxPause;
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

    public void setBytes(String bytes) {
        this.bytes = bytes;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getClientMin() {
        return clientMin;
    }

    public void setClientMin(long clientMin) {
        this.clientMin = clientMin;
    }

    public long getClientAvg() {
        return clientAvg;
    }

    public void setClientAvg(long clientAvg) {
        this.clientAvg = clientAvg;
    }

    public long getClientMax() {
        return clientMax;
    }

    public void setClientMax(long clientMax) {
        this.clientMax = clientMax;
    }

    public long getMaxPauseClient() {
        return maxPauseClient;
    }

    public void setMaxPauseClient(long maxPauseClient) {
        this.maxPauseClient = maxPauseClient;
    }

    public long getBytesTotalClient() {
        return bytesTotalClient;
    }

    public void setBytesTotalClient(long bytesTotalClient) {
        this.bytesTotalClient = bytesTotalClient;
    }

    public int getNumberOfStreams() {
        return numberOfStreams;
    }

    public void setNumberOfStreams(int numberOfStreams) {
        this.numberOfStreams = numberOfStreams;
    }

    // Declared after the accessors, yet written between NumberOfStreams and StartLocation because
    // of the property order list; numberOfStreams is a separate field and is not derived from this
    // list's size.
    @JacksonXmlProperty(localName = "Stream")
    protected List<Stream> stream;

    // Creates an empty list on first call so callers never see null, and returns the live list:
    // entries added to it are serialized, each as a Stream element.
    public List<Stream> getStream() {
        if (stream == null) {
            stream = new ArrayList<Stream>();
        }
        return this.stream;
    }

}
