package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Order is by Java property name, not XML local name. The locations are written last regardless of
 * where they are declared.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "limited",
    "testport",
    "duration",
    "min",
    "avg",
    "max",
    "samples",
    "jitterMin",
    "jitterAvg",
    "jitterMax",
    "jitterSamples",
    "startLocation",
    "endLocation"
})
public class ResponseTime {

    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;
    // Primitive, so a missing Valid element reads as 0.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // Boxed Integer with the EmptyDataHandler pair, whereas Download keeps limited as a primitive
    // int. getLimited can return null, and assigning it to an int without a check throws
    // NullPointerException.
    @JacksonXmlProperty(localName = "Limited")
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    protected Integer limited;
    @JacksonXmlProperty(localName = "Testport")
    protected int testport;
    // Boxed Long with the empty handlers, unlike Download's primitive duration, so the same null
    // check is needed before unboxing.
    @JacksonXmlProperty(localName = "Duration")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long duration;
    // min, avg and max are primitive here but boxed in IcmpTime, so an absent element reads as 0
    // rather than null.
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    // Sample values are kept as one string and never parsed here; the same holds for
    // jitterSamples.
    @JacksonXmlProperty(localName = "Samples")
    protected String samples;
    @JacksonXmlProperty(localName = "JitterMin")
    protected long jitterMin;
    @JacksonXmlProperty(localName = "JitterAvg")
    protected long jitterAvg;
    @JacksonXmlProperty(localName = "JitterMax")
    protected long jitterMax;
    @JacksonXmlProperty(localName = "JitterSamples")
    protected String jitterSamples;
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;
    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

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
    public Integer getLimited() {
        // May return null; see the field.
        return limited;
    }

    /**
     * Legt den Wert der limited-Eigenschaft fest.
     *
     */
    public void setLimited(Integer value) {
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
     * Ruft den Wert der duration-Eigenschaft ab.
     *
     */
    public Long getDuration() {
        // May return null; see the field.
        return duration;
    }

    /**
     * Legt den Wert der duration-Eigenschaft fest.
     *
     */
    public void setDuration(Long value) {
        this.duration = value;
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
     * Ruft den Wert der samples-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSamples() {
        return samples;
    }

    /**
     * Legt den Wert der samples-Eigenschaft fest.
     * 
     * @param samples samples to set
     */
    public void setSamples(String samples) {
        this.samples = samples;
    }

    /**
     * Ruft den Wert der jitterMin-Eigenschaft ab.
     * 
     */
    public long getJitterMin() {
        return jitterMin;
    }

    /**
     * Legt den Wert der jitterMin-Eigenschaft fest.
     * 
     */
    public void setJitterMin(long jitterMin) {
        this.jitterMin = jitterMin;
    }

    /**
     * Ruft den Wert der jitterAvg-Eigenschaft ab.
     * 
     */
    public long getJitterAvg() {
        return jitterAvg;
    }

    /**
     * Legt den Wert der jitterAvg-Eigenschaft fest.
     * 
     */
    public void setJitterAvg(long jitterAvg) {
        this.jitterAvg = jitterAvg;
    }

    /**
     * Ruft den Wert der jitterMax-Eigenschaft ab.
     * 
     */
    public long getJitterMax() {
        return jitterMax;
    }

    /**
     * Legt den Wert der jitterMax-Eigenschaft fest.
     * 
     */
    public void setJitterMax(long jitterMax) {
        this.jitterMax = jitterMax;
    }

    /**
     * Ruft den Wert der jitterSamples-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJitterSamples() {
        return jitterSamples;
    }

    /**
     * Legt den Wert der jitterSamples-Eigenschaft fest.
     * 
     * @param jitterSamples jitterSamples to set
     */
    public void setJitterSamples(String jitterSamples) {
        this.jitterSamples = jitterSamples;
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

}
