package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Order is by Java property name. The TTL entries read ttlMin and so on, even though the XML
 * elements are TTLMin and so on, because the list must follow the field names.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "min",
    "avg",
    "max",
    "samples",
    "jitterMin",
    "jitterAvg",
    "jitterMax",
    "jitterSamples",
    "ttlMin",
    "ttlAvg",
    "ttlMax",
    "ttlSamples",
    "startLocation",
    "endLocation"
})
public class IcmpTime {

    // Empty handling for TestStartTime is delegated to the EmptyDataHandler pair.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // Boxed Long without a custom handler, unlike the primitive jitter and TTL values below. An
    // absent Min element leaves null, so getMin can return null, and auto-unboxing it throws
    // NullPointerException.
    @JacksonXmlProperty(localName = "Min")
    protected Long min;
    @JacksonXmlProperty(localName = "Avg")
    protected Long avg;
    @JacksonXmlProperty(localName = "Max")
    protected Long max;
    // Samples is kept as one string and never split or parsed here. The same applies to
    // jitterSamples and ttlSamples.
    @JacksonXmlProperty(localName = "Samples")
    protected String samples;
    // Primitive long, so an absent JitterMin element reads as 0, which cannot be told apart from a
    // measured 0.
    @JacksonXmlProperty(localName = "JitterMin")
    protected long jitterMin;
    @JacksonXmlProperty(localName = "JitterAvg")
    protected long jitterAvg;
    @JacksonXmlProperty(localName = "JitterMax")
    protected long jitterMax;
    @JacksonXmlProperty(localName = "JitterSamples")
    protected String jitterSamples;
    // The localName fixes the XML name TTLMin, so renaming the field keeps the XML unchanged. The
    // rename must still be mirrored in the order list.
    @JacksonXmlProperty(localName = "TTLMin")
    protected long ttlMin;
    @JacksonXmlProperty(localName = "TTLAvg")
    protected long ttlAvg;
    @JacksonXmlProperty(localName = "TTLMax")
    protected long ttlMax;
    @JacksonXmlProperty(localName = "TTLSamples")
    protected String ttlSamples;
    // Nested Location objects, null when the element is absent.
    @JacksonXmlProperty(localName = "StartLocation")
    protected Location startLocation;
    @JacksonXmlProperty(localName = "EndLocation")
    protected Location endLocation;

    /**
     * Ruft den Wert der testStartTime-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTestStartTime() {
        return testStartTime;
    }

    /**
     * Legt den Wert der testStartTime-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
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
     * Ruft den Wert der min-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMin() {
        // May return null; see the field.
        return min;
    }

    /**
     * Legt den Wert der min-Eigenschaft fest.
     *
     */
    public void setMin(Long value) {
        this.min = value;
    }

    /**
     * Ruft den Wert der avg-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getAvg() {
        return avg;
    }

    /**
     * Legt den Wert der avg-Eigenschaft fest.
     *
     */
    public void setAvg(Long value) {
        this.avg = value;
    }

    /**
     * Ruft den Wert der max-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMax() {
        return max;
    }

    /**
     * Legt den Wert der max-Eigenschaft fest.
     *
     */
    public void setMax(Long value) {
        this.max = value;
    }

    /**
     * Ruft den Wert der samples-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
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
     * @return possible object is
     * {@link String }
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
     * Ruft den Wert der ttlMin-Eigenschaft ab.
     *
     */
    public long getTtlMin() {
        return ttlMin;
    }

    /**
     * Legt den Wert der ttlMin-Eigenschaft fest.
     *
     */
    public void setTtlMin(long ttlMin) {
        this.ttlMin = ttlMin;
    }

    /**
     * Ruft den Wert der ttlAvg-Eigenschaft ab.
     *
     */
    public long getTtlAvg() {
        return ttlAvg;
    }

    /**
     * Legt den Wert der ttlAvg-Eigenschaft fest.
     *
     */
    public void setTtlAvg(long ttlAvg) {
        this.ttlAvg = ttlAvg;
    }

    /**
     * Ruft den Wert der ttlMax-Eigenschaft ab.
     *
     */
    public long getTtlMax() {
        return ttlMax;
    }

    /**
     * Legt den Wert der ttlMax-Eigenschaft fest.
     *
     */
    public void setTtlMax(long ttlMax) {
        this.ttlMax = ttlMax;
    }

    /**
     * Ruft den Wert der ttlSamples-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTtlSamples() {
        return ttlSamples;
    }

    /**
     * Legt den Wert der ttlSamples-Eigenschaft fest.
     *
     * @param ttlSamples ttlSamples to set
     */
    public void setTtlSamples(String ttlSamples) {
        this.ttlSamples = ttlSamples;
    }

    /**
     * Ruft den Wert der startLocation-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Location }
     */
    public Location getStartLocation() {
        return startLocation;
    }

    /**
     * Legt den Wert der startLocation-Eigenschaft fest.
     *
     */
    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * Ruft den Wert der endLocation-Eigenschaft ab.
     *
     * @return possible object is
     * {@link Location }
     */
    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Legt den Wert der endLocation-Eigenschaft fest.
     *
     */
    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

}
