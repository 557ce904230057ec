/*
 * Maps the Mobile element, which nests a Sim and a Log beside its text fields. All the other
 * fields are Strings that go through the EmptyDataHandler String pair, so null text is read as ""
 * and a null field is written as an explicit null. Sim and Log are plain nested objects that stay
 * null until they are set or read from input, though the Log's own list is created lazily.
 * @JsonPropertyOrder uses the field names to fix the write order, and each localName gives the XML
 * element name.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML element Mobile
 * 
 */
@JsonPropertyOrder({ "uuid", "platform", "model", "manufacturer", "location", "network", "mnc", "mcc", "networkCountryISO", "networkSpecial", "sim", "lac", "cellIDs", "locationPath", "log" })
public class Mobile {

    // Kept as plain text; nothing here checks or parses it as a UUID.
    @JacksonXmlProperty(localName = "UUID")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String uuid;

    @JacksonXmlProperty(localName = "Platform")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String platform;

    @JacksonXmlProperty(localName = "Model")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String model;

    @JacksonXmlProperty(localName = "Manufacturer")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String manufacturer;

    // A String here, separate from LocationPath and from the Position object on each LogEntry.
    @JacksonXmlProperty(localName = "Location")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String location;

    @JacksonXmlProperty(localName = "Network")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String network;

    // MNC and MCC are kept as text, so a value such as "01" keeps its leading zero when it is read
    // and written back.
    @JacksonXmlProperty(localName = "MNC")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String mnc;

    @JacksonXmlProperty(localName = "MCC")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String mcc;

    @JacksonXmlProperty(localName = "NetworkCountryISO")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String networkCountryISO;

    @JacksonXmlProperty(localName = "NetworkSpecial")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String networkSpecial;

    // A nested object that is not created on demand, so if the Sim element is absent, getSim
    // returns null.
    @JacksonXmlProperty(localName = "Sim")
    protected Sim sim;

    // LAC is a String here, while NeighboringCell holds its LAC as an int, so code that compares
    // the two must convert one side.
    @JacksonXmlProperty(localName = "LAC")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String lac;

    // All cell ids sit in one String and not in a list; this class does not split it, so any
    // separator is whatever the input held.
    @JacksonXmlProperty(localName = "CellIDs")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String cellIDs;

    @JacksonXmlProperty(localName = "LocationPath")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String locationPath;

    // Unlike Log.getLogEntry, getLog does not create an instance, so callers must check for null
    // before they reach the entries.
    @JacksonXmlProperty(localName = "Log")
    protected Log log;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(final String value) {
        uuid = value;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(final String value) {
        platform = value;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String value) {
        model = value;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(final String value) {
        manufacturer = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String value) {
        location = value;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(final String value) {
        network = value;
    }

    public String getMNC() {
        return mnc;
    }

    public void setMNC(final String value) {
        mnc = value;
    }

    public String getMCC() {
        return mcc;
    }

    public void setMCC(final String value) {
        mcc = value;
    }

    public String getNetworkCountryISO() {
        return networkCountryISO;
    }

    public void setNetworkCountryISO(final String value) {
        networkCountryISO = value;
    }

    public String getNetworkSpecial() {
        return networkSpecial;
    }

    public void setNetworkSpecial(final String value) {
        networkSpecial = value;
    }

    public Sim getSim() {
        return sim;
    }

    public void setSim(final Sim value) {
        sim = value;
    }

    public String getLAC() {
        return lac;
    }

    public void setLAC(final String value) {
        lac = value;
    }

    public String getCellIDs() {
        return cellIDs;
    }

    public void setCellIDs(final String value) {
        cellIDs = value;
    }

    public String getLocationPath() {
        return locationPath;
    }

    public void setLocationPath(final String value) {
        locationPath = value;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(final Log value) {
        log = value;
    }

}
