package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entries are Java property names, not the XML local names, and they fix the order in which
 * elements are written. Declaration order does not matter: startLocation and endLocation are
 * declared mid-class but written last. A renamed field must be renamed here too.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "limited",
    "testport",
    "tcpResponseTime",
    "httpGetResponseTime",
    "duration",
    "initWaitTime",
    "maxPauseTime",
    "interval",
    "min",
    "avg",
    "max",
    "maxPause",
    "bytes",
    "bytesTotal",
    "numberOfStreams",
    "streamBytes",
    "stream",
    "startLocation",
    "endLocation"
})
public class Download {

    // The EmptyDataHandler serializer and deserializer replace Jackson's default handling for this
    // field, so how an empty or missing TestStartTime element is read and written is decided
    // there.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;
    // Primitive int, so an absent Valid element leaves 0, which cannot be told apart from an
    // explicit 0.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    @JacksonXmlProperty(localName = "Limited")
    protected int limited;
    @JacksonXmlProperty(localName = "Testport")
    protected int testport;
    // Boxed Long with the EmptyDataHandler pair, unlike the primitive duration, interval and
    // min/avg/max. The getter can return null, and unboxing it without a check throws
    // NullPointerException.
    @JacksonXmlProperty(localName = "TcpResponseTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long tcpResponseTime;
    @JacksonXmlProperty(localName = "HttpGetResponseTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long httpGetResponseTime;
    // Primitive long, so a missing Duration element reads as 0.
    @JacksonXmlProperty(localName = "Duration")
    protected long duration;
    @JacksonXmlProperty(localName = "InitWaitTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long initWaitTime;
    @JacksonXmlProperty(localName = "MaxPauseTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long maxPauseTime;
    @JacksonXmlProperty(localName = "Interval")
    protected long interval;
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    // Kept as text, unlike the numeric maxPauseTime above. Its content is stored as received and
    // never parsed here.
    @JacksonXmlProperty(localName = "MaxPause")
    protected String maxPause;
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;
    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;
    // Kept as text with the empty handlers, while bytesTotal below is a primitive long.
    @JacksonXmlProperty(localName = "Bytes")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String bytes;
    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;
    // No @JacksonXmlElementWrapper is given. Whether items sit inside an outer StreamBytes element
    // therefore follows the mapper's default wrapping setting, and changing that setting changes
    // the XML shape of every list in these classes.
    @JacksonXmlProperty(localName = "StreamBytes")
    protected List<StreamBytes> streamBytes;
    // Each item maps to a Stream element, with the same wrapping rule as streamBytes.
    @JacksonXmlProperty(localName = "Stream")
    protected List<Stream> stream;

    /**
     * Ruft den Wert der testStartTime-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTestStartTime() {
        return testStartTime;
    }

    /**
     * Legt den Wert der testStartTime-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTestStartTime(String value) {
        this.testStartTime = value;
    }

    /**
     * Ruft den Wert der valid-Eigenschaft ab.
     * 
     */
    public int getValid() {
        return valid;
    }

    /**
     * Legt den Wert der valid-Eigenschaft fest.
     * 
     */
    public void setValid(int value) {
        this.valid = value;
    }

    /**
     * Ruft den Wert der limited-Eigenschaft ab.
     * 
     */
    public int getLimited() {
        return limited;
    }

    /**
     * Legt den Wert der limited-Eigenschaft fest.
     * 
     */
    public void setLimited(int value) {
        this.limited = value;
    }

    /**
     * Ruft den Wert der testport-Eigenschaft ab.
     * 
     */
    public int getTestport() {
        return testport;
    }

    /**
     * Legt den Wert der testport-Eigenschaft fest.
     * 
     */
    public void setTestport(int value) {
        this.testport = value;
    }

    /**
     * Ruft den Wert der tcpResponseTime-Eigenschaft ab.
     *
     */
    public Long getTcpResponseTime() {
        return tcpResponseTime;
    }

    /**
     * Legt den Wert der tcpResponseTime-Eigenschaft fest.
     *
     */
    public void setTcpResponseTime(Long value) {
        this.tcpResponseTime = value;
    }

    /**
     * Ruft den Wert der httpGetResponseTime-Eigenschaft ab.
     *
     */
    public Long getHttpGetResponseTime() {
        return httpGetResponseTime;
    }

    /**
     * Legt den Wert der httpGetResponseTime-Eigenschaft fest.
     *
     */
    public void setHttpGetResponseTime(Long value) {
        this.httpGetResponseTime = value;
    }

    /**
     * Ruft den Wert der duration-Eigenschaft ab.
     * 
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Legt den Wert der duration-Eigenschaft fest.
     * 
     */
    public void setDuration(long value) {
        this.duration = value;
    }

    /**
     * Ruft den Wert der initWaitTime-Eigenschaft ab.
     *
     */
    public Long getInitWaitTime() {
        return initWaitTime;
    }

    /**
     * Legt den Wert der initWaitTime-Eigenschaft fest.
     *
     */
    public void setInitWaitTime(Long value) {
        this.initWaitTime = value;
    }

    /**
     * Ruft den Wert der maxPauseTime-Eigenschaft ab.
     *
     */
    public Long getMaxPauseTime() {
        return maxPauseTime;
    }

    /**
     * Legt den Wert der maxPauseTime-Eigenschaft fest.
     *
     */
    public void setMaxPauseTime(Long value) {
        this.maxPauseTime = value;
    }

    /**
     * Ruft den Wert der interval-Eigenschaft ab.
     * 
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Legt den Wert der interval-Eigenschaft fest.
     * 
     */
    public void setInterval(long value) {
        this.interval = value;
    }

    /**
     * Ruft den Wert der min-Eigenschaft ab.
     * 
     */
    public long getMin() {
        return min;
    }

    /**
     * Legt den Wert der min-Eigenschaft fest.
     * 
     */
    public void setMin(long value) {
        this.min = value;
    }

    /**
     * Ruft den Wert der avg-Eigenschaft ab.
     * 
     */
    public long getAvg() {
        return avg;
    }

    /**
     * Legt den Wert der avg-Eigenschaft fest.
     * 
     */
    public void setAvg(long value) {
        this.avg = value;
    }

    /**
     * Ruft den Wert der max-Eigenschaft ab.
     * 
     */
    public long getMax() {
        return max;
    }

    /**
     * Legt den Wert der max-Eigenschaft fest.
     * 
     */
    public void setMax(long value) {
        this.max = value;
    }

    /**
     * Ruft den Wert der maxPause-Eigenschaft ab.
     * 
     */
    public String getMaxPause() {
        return maxPause;
    }

    /**
     * Legt den Wert der maxPause-Eigenschaft fest.
     * 
     */
    public void setMaxPause(String value) {
        this.maxPause = value;
    }

    /**
     * Ruft den Wert der startLocation-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Location }
     *     
     */
    public Location getStartLocation() {
        return startLocation;
    }

    /**
     * Legt den Wert der startLocation-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Location }
     *     
     */
    public void setStartLocation(Location value) {
        this.startLocation = value;
    }

    /**
     * Ruft den Wert der endLocation-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Location }
     *     
     */
    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Legt den Wert der endLocation-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Location }
     *     
     */
    public void setEndLocation(Location value) {
        this.endLocation = value;
    }

    /**
     * Ruft den Wert der bytes-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBytes() {
        return bytes;
    }

    /**
     * Legt den Wert der bytes-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBytes(String value) {
        this.bytes = value;
    }

    /**
     * Ruft den Wert der bytesTotal-Eigenschaft ab.
     * 
     */
    public long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * Legt den Wert der bytesTotal-Eigenschaft fest.
     * 
     */
    public void setBytesTotal(long value) {
        this.bytesTotal = value;
    }

    /**
     * Ruft den Wert der numberOfStreams-Eigenschaft ab.
     * 
     */
    public int getNumberOfStreams() {
        return numberOfStreams;
    }

    /**
     * Legt den Wert der numberOfStreams-Eigenschaft fest.
     * 
     */
    public void setNumberOfStreams(int value) {
        this.numberOfStreams = value;
    }

    /**
     * Gets the value of the streamBytes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the streamBytes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStreamBytes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StreamBytes }
     * 
     * 
     */
    public List<StreamBytes> getStreamBytes() {
        // Created on first access, so this getter never returns null. The returned list is this
        // object's own, and with no setter, callers add items through it.
        if (streamBytes == null) {
            streamBytes = new ArrayList<StreamBytes>();
        }
        return this.streamBytes;
    }

    /**
     * Gets the value of the stream property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the stream property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStream().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Stream }
     * 
     * 
     */
    public List<Stream> getStream() {
        // Same lazy creation as getStreamBytes: never null, returns the live list, and there is no
        // setter.
        if (stream == null) {
            stream = new ArrayList<Stream>();
        }
        return this.stream;
    }

}
