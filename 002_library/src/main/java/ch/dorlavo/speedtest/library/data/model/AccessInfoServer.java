/*
 * Carries one access record exchanged as XML. Each child element maps to a String field or to a
 * nested IcaResult or MobileSubscriptionInfo object. Jackson creates the instance through the
 * implicit no-argument constructor and fills it while reading. When writing, it reads the values
 * back and emits the elements in the order declared on the class. No method derives or checks
 * anything: each getter returns its field and each setter overwrites it. Instances are mutable and
 * unsynchronized, so sharing one across threads needs outside coordination.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileSubscriptionInfo;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The order lists Java property names, not the element names given by localName, and it governs
 * only the order in which elements are written. Properties left out of the list are written after
 * the listed ones. A new field therefore needs its Java name added here at the position where its
 * element should appear, for example between realDistance and icaResult to keep the two nested
 * objects last.
 */
@JsonPropertyOrder({ "accessID", "lastRadiusUpdate", "street", "streetNumber", "postalCode", "city", "connectionType",
        "portType", "accessSpeedDownStream", "accessSpeedUpStream", "shapingSpeedDownStream", "shapingSpeedUpStream",
        "shapingSpeedDownStreamUnity", "shapingSpeedUpStreamUnity", "allIpCustomerIsPaired", "custTypeDescription",
        "deviceType", "iptvService", "voipService", "ansNr", "aNode", "zNode", "accessSwitch", "metro",
        "edgeCorePrimary", "edgeCoreSecondary", "flexFlexProfile", "pendingAccessProfileAction",
        "attainableBitrateDowstream", "attainableBitrateUpstream", "interleavedMode", "sessionType", "serviceType",
        "poolType", "lineType", "realDistance", "icaResult", "mobileSubscriptionInfo" })
public class AccessInfoServer implements AccessInfo {

    // The localName fixes the element name on the wire, independent of the Java name. Renaming the
    // field leaves the XML unchanged, but changing localName changes which element is read and
    // written. Every String field in this class carries the same EmptyDataHandler serializer and
    // deserializer pair, so empty input is treated alike across the whole record; the object
    // fields (IcaResult, MobileSubscriptionInfo) are written as nested elements. A new field
    // without the pair falls back to Jackson's default handling.
    @JacksonXmlProperty(localName = "AccessID")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String accessID;

    // Held as raw text; nothing here parses it as a date or time, so any format received is kept
    // as is and left to the caller to interpret.
    @JacksonXmlProperty(localName = "LastRadiusUpdate")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String lastRadiusUpdate;

    // The address is split over four independent fields; the class never joins or validates them,
    // so a record may carry a street without a number or a city.
    @JacksonXmlProperty(localName = "Street")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String street;

    @JacksonXmlProperty(localName = "StreetNumber")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String streetNumber;

    // Kept as a String so that leading zeros survive: a postal code of "0123" stays "0123",
    // whereas an int field would turn it into 123 and write it back that way.
    @JacksonXmlProperty(localName = "PostalCode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String postalCode;

    @JacksonXmlProperty(localName = "City")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String city;

    @JacksonXmlProperty(localName = "ConnectionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionType;

    @JacksonXmlProperty(localName = "PortType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String portType;

    // Speeds arrive as text and stay text, with no unit handling or numeric parsing here.
    // Comparing two speeds such as "1000" and "200" therefore needs the caller to parse them
    // first, since string order puts "1000" before "200".
    @JacksonXmlProperty(localName = "AccessSpeedDownStream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String accessSpeedDownStream;

    @JacksonXmlProperty(localName = "AccessSpeedUpStream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String accessSpeedUpStream;

    // The shaping speeds are stored separately from the access speeds above, and nothing in this
    // class relates the two pairs or checks one against the other.
    @JacksonXmlProperty(localName = "ShapingSpeedDownStream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String shapingSpeedDownStream;

    @JacksonXmlProperty(localName = "ShapingSpeedUpStream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String shapingSpeedUpStream;

    // Stored as its own element beside ShapingSpeedDownStream; the class never combines the two
    // strings, so code reading that speed must fetch this field separately.
    @JacksonXmlProperty(localName = "ShapingSpeedDownStreamUnity")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String shapingSpeedDownStreamUnity;

    @JacksonXmlProperty(localName = "ShapingSpeedUpStreamUnity")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String shapingSpeedUpStreamUnity;

    // A flag carried as text rather than a boolean, so whatever the source sends is kept verbatim
    // and a check must compare strings instead of testing true or false.
    @JacksonXmlProperty(localName = "AllIpCustomerIsPaired")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String allIpCustomerIsPaired;

    @JacksonXmlProperty(localName = "CustTypeDescription")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String custTypeDescription;

    @JacksonXmlProperty(localName = "DeviceType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String deviceType;

    // Like the other service and type fields, this is free text with no list of allowed values, so
    // no check here rejects an unexpected value on reading or writing.
    @JacksonXmlProperty(localName = "IptvService")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String iptvService;

    @JacksonXmlProperty(localName = "VoipService")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String voipService;

    @JacksonXmlProperty(localName = "AnsNr")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String ansNr;

    @JacksonXmlProperty(localName = "ANode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String aNode;

    @JacksonXmlProperty(localName = "ZNode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String zNode;

    @JacksonXmlProperty(localName = "AccessSwitch")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String accessSwitch;

    @JacksonXmlProperty(localName = "Metro")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String metro;

    // Primary and secondary are separate elements; nothing here requires the secondary to be set
    // when the primary is, or the two to differ.
    @JacksonXmlProperty(localName = "EdgeCorePrimary")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String edgeCorePrimary;

    @JacksonXmlProperty(localName = "EdgeCoreSecondary")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String edgeCoreSecondary;

    @JacksonXmlProperty(localName = "FlexFlexProfile")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String flexFlexProfile;

    @JacksonXmlProperty(localName = "PendingAccessProfileAction")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String pendingAccessProfileAction;

    // The element name is matched exactly as spelled in the localName, so changing that spelling
    // would stop this field from being filled by existing input; the field and its accessors use
    // the same spelling.
    @JacksonXmlProperty(localName = "AttainableBitrateDowstream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String attainableBitrateDowstream;

    @JacksonXmlProperty(localName = "AttainableBitrateUpstream")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String attainableBitrateUpstream;

    @JacksonXmlProperty(localName = "InterleavedMode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String interleavedMode;

    // SessionType, ServiceType, PoolType and LineType each stand alone; no field in this class is
    // derived from another, so setting one never updates the rest.
    @JacksonXmlProperty(localName = "SessionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String sessionType;

    @JacksonXmlProperty(localName = "ServiceType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String serviceType;

    @JacksonXmlProperty(localName = "PoolType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String poolType;

    @JacksonXmlProperty(localName = "LineType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String lineType;

    // Held as text with no unit attached or parsed, so the number and any unit the source implies
    // are left for the caller to read.
    @JacksonXmlProperty(localName = "RealDistance")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String realDistance;

    // This object has no empty-data pair, so Jackson's default bean handling applies; when the
    // element is absent the field stays null and getIcaResult returns null.
    @JacksonXmlProperty(localName = "IcaResult")
    protected IcaResult icaResult;

    // Also a nested element with default handling; callers must expect null when the input carries
    // no MobileSubscriptionInfo element.
    @JacksonXmlProperty(localName = "MobileSubscriptionInfo")
    protected MobileSubscriptionInfo mobileSubscriptionInfo;

    // Every accessor below is a plain field read or write: getters return null for any field never
    // read or set, and setters store whatever they receive, including null or an empty string,
    // without validation.
    public String getAccessID() {
        return accessID;
    }

    // How a null or empty value set here appears on output is decided by EmptyStringSerializer,
    // not by this setter.
    public void setAccessID(String value) {
        this.accessID = value;
    }

    public String getLastRadiusUpdate() {
        return lastRadiusUpdate;
    }

    public void setLastRadiusUpdate(String value) {
        this.lastRadiusUpdate = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String value) {
        this.streetNumber = value;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String value) {
        this.connectionType = value;
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String value) {
        this.portType = value;
    }

    // Returns the stored text as received; a caller wanting a number must parse it and handle a
    // null or non-numeric value itself.
    public String getAccessSpeedDownStream() {
        return accessSpeedDownStream;
    }

    public void setAccessSpeedDownStream(String value) {
        this.accessSpeedDownStream = value;
    }

    public String getAccessSpeedUpStream() {
        return accessSpeedUpStream;
    }

    public void setAccessSpeedUpStream(String value) {
        this.accessSpeedUpStream = value;
    }

    public String getShapingSpeedDownStream() {
        return shapingSpeedDownStream;
    }

    public void setShapingSpeedDownStream(String value) {
        this.shapingSpeedDownStream = value;
    }

    public String getShapingSpeedUpStream() {
        return shapingSpeedUpStream;
    }

    public void setShapingSpeedUpStream(String value) {
        this.shapingSpeedUpStream = value;
    }

    public String getShapingSpeedDownStreamUnity() {
        return shapingSpeedDownStreamUnity;
    }

    public void setShapingSpeedDownStreamUnity(String value) {
        this.shapingSpeedDownStreamUnity = value;
    }

    public String getShapingSpeedUpStreamUnity() {
        return shapingSpeedUpStreamUnity;
    }

    public void setShapingSpeedUpStreamUnity(String value) {
        this.shapingSpeedUpStreamUnity = value;
    }

    // Returns the flag's text as stored; a null result means the element was never read or set.
    public String getAllIpCustomerIsPaired() {
        return allIpCustomerIsPaired;
    }

    public void setAllIpCustomerIsPaired(String value) {
        this.allIpCustomerIsPaired = value;
    }

    public String getCustTypeDescription() {
        return custTypeDescription;
    }

    public void setCustTypeDescription(String value) {
        this.custTypeDescription = value;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String value) {
        this.deviceType = value;
    }

    public String getIptvService() {
        return iptvService;
    }

    public void setIptvService(String value) {
        this.iptvService = value;
    }

    public String getVoipService() {
        return voipService;
    }

    public void setVoipService(String value) {
        this.voipService = value;
    }

    public String getAnsNr() {
        return ansNr;
    }

    public void setAnsNr(String value) {
        this.ansNr = value;
    }

    public String getANode() {
        return aNode;
    }

    public void setANode(String value) {
        this.aNode = value;
    }

    public String getZNode() {
        return zNode;
    }

    public void setZNode(String value) {
        this.zNode = value;
    }

    public String getAccessSwitch() {
        return accessSwitch;
    }

    public void setAccessSwitch(String value) {
        this.accessSwitch = value;
    }

    public String getMetro() {
        return metro;
    }

    public void setMetro(String value) {
        this.metro = value;
    }

    public String getEdgeCorePrimary() {
        return edgeCorePrimary;
    }

    public void setEdgeCorePrimary(String value) {
        this.edgeCorePrimary = value;
    }

    public String getEdgeCoreSecondary() {
        return edgeCoreSecondary;
    }

    public void setEdgeCoreSecondary(String value) {
        this.edgeCoreSecondary = value;
    }

    public String getFlexFlexProfile() {
        return flexFlexProfile;
    }

    public void setFlexFlexProfile(String value) {
        this.flexFlexProfile = value;
    }

    public String getPendingAccessProfileAction() {
        return pendingAccessProfileAction;
    }

    public void setPendingAccessProfileAction(String value) {
        this.pendingAccessProfileAction = value;
    }

    public String getAttainableBitrateDowstream() {
        return attainableBitrateDowstream;
    }

    public void setAttainableBitrateDowstream(String value) {
        this.attainableBitrateDowstream = value;
    }

    public String getAttainableBitrateUpstream() {
        return attainableBitrateUpstream;
    }

    public void setAttainableBitrateUpstream(String value) {
        this.attainableBitrateUpstream = value;
    }

    public String getInterleavedMode() {
        return interleavedMode;
    }

    public void setInterleavedMode(String value) {
        this.interleavedMode = value;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String value) {
        this.sessionType = value;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String value) {
        this.serviceType = value;
    }

    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String value) {
        this.poolType = value;
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String value) {
        this.lineType = value;
    }

    public String getRealDistance() {
        return realDistance;
    }

    public void setRealDistance(String value) {
        this.realDistance = value;
    }

    // Returns the very IcaResult object held by this record, so changes made through it are
    // visible to every holder of this record.
    public IcaResult getIcaResult() {
        return icaResult;
    }

    // Stores the reference without copying, so the caller and this record share one IcaResult
    // afterwards; passing null drops the value held.
    public void setIcaResult(IcaResult value) {
        this.icaResult = value;
    }

    // Returns the held object itself, so mutations through it change this record's nested data.
    public MobileSubscriptionInfo getMobileSubscriptionInfo() {
        return mobileSubscriptionInfo;
    }

    // Keeps the given reference rather than a copy, so later changes by the caller show up in this
    // record.
    public void setMobileSubscriptionInfo(MobileSubscriptionInfo value) {
        this.mobileSubscriptionInfo = value;
    }

}
