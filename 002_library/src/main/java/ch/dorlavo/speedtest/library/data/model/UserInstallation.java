package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Jackson writes the properties in this list's order, not in field declaration order, and the two
 * differ. The output puts os before proxy and clientWlanRouterMacAddress before
 * clientWlanRadioType. It also puts clientWlanChannel before clientWlanResvRate and
 * clientWlanTransRate. Entries are Java property names, not the XML localNames, so a renamed or
 * added field must be listed here too.
 */
@JsonPropertyOrder({
    "appletVersion", "javaVersion", "javaVendor", "browser", "os", "proxy", "clientIpv4", "clientIpv6",
    "clientDefaultGatewayIpv4", "clientDefaultGatewayIpv6", "clientMacAddress",
    "clientDefaultGatewayMacAddress", "clientPhyNicSpeed", "clientWlanMeasure",
    "clientWlanChip", "clientWlanMacAddress", "clientWlanRouterMacAddress",
    "clientWlanRadioType", "clientWlanChannel", "clientWlanResvRate", "clientWlanTransRate",
    "clientWlanSignalPegel", "clientMobileMeasure", "clientMobileMacAddress",
    "clientMobileClass", "clientMobileChip", "clientMobileProvider", "clientMobileSignalPegel",
    "clientMobileRssi", "clientMobileRscp", "clientMobileMcc", "clientMobileMnc",
    "clientMobileConnectionType"
})
public class UserInstallation {
    // Each String field uses the EmptyDataHandler string serializer and deserializer as a pair.
    // Keep both annotations on any new string field so it behaves like the rest on read and write.
    @JacksonXmlProperty(localName = "AppletVersion")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String appletVersion;

    @JacksonXmlProperty(localName = "JavaVersion")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String javaVersion;

    @JacksonXmlProperty(localName = "JavaVendor")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String javaVendor;

    @JacksonXmlProperty(localName = "Browser")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String browser;

    // The only Integer field, so it takes the Integer variants of EmptyDataHandler instead of the
    // string pair. As a wrapper type it can hold null as well as a number.
    @JacksonXmlProperty(localName = "Proxy")
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    protected Integer proxy;

    // Declared after proxy but listed before it in the property order, so it is written first.
    @JacksonXmlProperty(localName = "OS")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String os;

    @JacksonXmlProperty(localName = "ClientIpv4")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientIpv4;

    @JacksonXmlProperty(localName = "ClientIpv6")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientIpv6;

    @JacksonXmlProperty(localName = "ClientDefaultGatewayIpv4")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientDefaultGatewayIpv4;

    @JacksonXmlProperty(localName = "ClientDefaultGatewayIpv6")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientDefaultGatewayIpv6;

    @JacksonXmlProperty(localName = "ClientMacAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMacAddress;

    @JacksonXmlProperty(localName = "ClientDefaultGatewayMacAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientDefaultGatewayMacAddress;

    @JacksonXmlProperty(localName = "ClientPhyNicSpeed")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientPhyNicSpeed;

    // A Boolean with no EmptyDataHandler annotations, so it gets the mapper's default handling. As
    // a wrapper it has three states: true, false and unset (null).
    @JacksonXmlProperty(localName = "ClientWlanMeasure")
    protected Boolean clientWlanMeasure;

    @JacksonXmlProperty(localName = "ClientWlanChip")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanChip;

    @JacksonXmlProperty(localName = "ClientWlanMacAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanMacAddress;

    @JacksonXmlProperty(localName = "ClientWlanRadioType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanRadioType;

    // Declared after clientWlanRadioType, but the property order writes it before that field.
    @JacksonXmlProperty(localName = "ClientWlanRouterMacAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanRouterMacAddress;

    @JacksonXmlProperty(localName = "ClientWlanResvRate")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanResvRate;

    @JacksonXmlProperty(localName = "ClientWlanTransRate")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanTransRate;

    // Declared last of the WLAN rate fields, but the property order writes it ahead of
    // clientWlanResvRate and clientWlanTransRate.
    @JacksonXmlProperty(localName = "ClientWlanChannel")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanChannel;

    @JacksonXmlProperty(localName = "ClientWlanSignalPegel")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientWlanSignalPegel;

    // Like clientWlanMeasure, a nullable Boolean with default mapper handling and no
    // EmptyDataHandler pair.
    @JacksonXmlProperty(localName = "ClientMobileMeasure")
    protected Boolean clientMobileMeasure;

    @JacksonXmlProperty(localName = "ClientMobileMacAddress")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileMacAddress;

    @JacksonXmlProperty(localName = "ClientMobileClass")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileClass;

    @JacksonXmlProperty(localName = "ClientMobileChip")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileChip;

    @JacksonXmlProperty(localName = "ClientMobileProvider")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileProvider;

    @JacksonXmlProperty(localName = "ClientMobileSignalPegel")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileSignalPegel;

    @JacksonXmlProperty(localName = "ClientMobileRssi")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileRssi;

    @JacksonXmlProperty(localName = "ClientMobileRscp")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileRscp;

    @JacksonXmlProperty(localName = "ClientMobileMcc")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileMcc;

    @JacksonXmlProperty(localName = "ClientMobileMnc")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileMnc;

    @JacksonXmlProperty(localName = "ClientMobileConnectionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String clientMobileConnectionType;

    /**
     * Gets the value of the appletVersion property.
     */
    public String getAppletVersion() {
        return appletVersion;
    }

    /**
     * Sets the value of the appletVersion property.
     */
    public void setAppletVersion(String value) {
        this.appletVersion = value;
    }

    /**
     * Gets the value of the javaVersion property.
     */
    public String getJavaVersion() {
        return javaVersion;
    }

    /**
     * Sets the value of the javaVersion property.
     */
    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    /**
     * Gets the value of the javaVendor property.
     */
    public String getJavaVendor() {
        return javaVendor;
    }

    /**
     * Sets the value of the javaVendor property.
     */
    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    /**
     * Gets the value of the browser property.
     */
    public String getBrowser() {
        return browser;
    }

    /**
     * Sets the value of the browser property.
     */
    public void setBrowser(String browser) {
        this.browser = browser;
    }

    /**
     * Gets the value of the proxy property.
     */
    public Integer getProxy() {
        // Returns null when unset. Callers unboxing to int must check for null first, or they get
        // a NullPointerException.
        return proxy;
    }

    /**
     * Sets the value of the proxy property.
     */
    public void setProxy(Integer proxy) {
        this.proxy = proxy;
    }

    /**
     * Gets the value of the os property.
     */
    public String getOs() {
        return os;
    }

    /**
     * Sets the value of the os property.
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Gets the value of the clientIpv4 property.
     */
    public String getClientIpv4() {
        return clientIpv4;
    }

    /**
     * Sets the value of the clientIpv4 property.
     */
    public void setClientIpv4(String clientIpv4) {
        this.clientIpv4 = clientIpv4;
    }

    /**
     * Gets the value of the clientIpv6 property.
     */
    public String getClientIpv6() {
        return clientIpv6;
    }

    /**
     * Sets the value of the clientDefaultGatewayIpv6 property.
     */
    public void setClientDefaultGatewayIpv6(String clientDefaultGatewayIpv6) {
        this.clientDefaultGatewayIpv6 = clientDefaultGatewayIpv6;
    }

    /**
     * Gets the value of the clientDefaultGatewayIpv4 property.
     */
    public String getClientDefaultGatewayIpv4() {
        return clientDefaultGatewayIpv4;
    }

    /**
     * Sets the value of the clientIpv6 property.
     */
    public void setClientIpv6(String clientIpv6) {
        this.clientIpv6 = clientIpv6;
    }

    /**
     * Gets the value of the clientDefaultGatewayIpv6 property.
     */
    public String getClientDefaultGatewayIpv6() {
        return clientDefaultGatewayIpv6;
    }

    /**
     * Sets the value of the clientDefaultGatewayIpv4 property.
     */
    public void setClientDefaultGatewayIpv4(String clientDefaultGatewayIpv4) {
        this.clientDefaultGatewayIpv4 = clientDefaultGatewayIpv4;
    }

    /**
     * Gets the value of the clientMacAddress property.
     */
    public String getClientMacAddress() {
        return clientMacAddress;
    }

    /**
     * Sets the value of the clientMacAddress property.
     */
    public void setClientMacAddress(String clientMacAddress) {
        this.clientMacAddress = clientMacAddress;
    }

    /**
     * Gets the value of the clientDefaultGatewayMacAddress property.
     */
    public String getClientDefaultGatewayMacAddress() {
        return clientDefaultGatewayMacAddress;
    }

    /**
     * Sets the value of the clientDefaultGatewayMacAddress property.
     */
    public void setClientDefaultGatewayMacAddress(String clientDefaultGatewayMacAddress) {
        this.clientDefaultGatewayMacAddress = clientDefaultGatewayMacAddress;
    }

    /**
     * Gets the value of the clientPhyNicSpeed property.
     */
    public String getClientPhyNicSpeed() {
        return clientPhyNicSpeed;
    }

    /**
     * Sets the value of the clientPhyNicSpeed property.
     */
    public void setClientPhyNicSpeed(String clientPhyNicSpeed) {
        this.clientPhyNicSpeed = clientPhyNicSpeed;
    }

    /**
     * Gets the value of the clientWlanMeasure property.
     */
    public Boolean getClientWlanMeasure() {
        // Returns null when unset. Unboxing to boolean without a null check throws a
        // NullPointerException.
        return clientWlanMeasure;
    }

    /**
     * Sets the value of the clientWlanMeasure property.
     */
    public void setClientWlanMeasure(Boolean clientWlanMeasure) {
        this.clientWlanMeasure = clientWlanMeasure;
    }

    /**
     * Gets the value of the clientWlanChip property.
     */
    public String getClientWlanChip() {
        return clientWlanChip;
    }

    /**
     * Sets the value of the clientWlanChip property.
     */
    public void setClientWlanChip(String clientWlanChip) {
        this.clientWlanChip = clientWlanChip;
    }

    /**
     * Gets the value of the clientWlanMacAddress property.
     */
    public String getClientWlanMacAddress() {
        return clientWlanMacAddress;
    }

    /**
     * Sets the value of the clientWlanMacAddress property.
     */
    public void setClientWlanMacAddress(String clientWlanMacAddress) {
        this.clientWlanMacAddress = clientWlanMacAddress;
    }

    /**
     * Gets the value of the clientWlanRadioType property.
     */
    public String getClientWlanRadioType() {
        return clientWlanRadioType;
    }

    /**
     * Sets the value of the clientWlanRadioType property.
     */
    public void setClientWlanRadioType(String clientWlanRadioType) {
        this.clientWlanRadioType = clientWlanRadioType;
    }

    /**
     * Gets the value of the clientWlanRouterMacAddress property.
     */
    public String getClientWlanRouterMacAddress() {
        return clientWlanRouterMacAddress;
    }

    /**
     * Sets the value of the clientWlanRouterMacAddress property.
     */
    public void setClientWlanRouterMacAddress(String clientWlanRouterMacAddress) {
        this.clientWlanRouterMacAddress = clientWlanRouterMacAddress;
    }

    /**
     * Gets the value of the clientWlanResvRate property.
     */
    public String getClientWlanResvRate() {
        return clientWlanResvRate;
    }

    /**
     * Sets the value of the clientWlanResvRate property.
     */
    public void setClientWlanResvRate(String clientWlanResvRate) {
        this.clientWlanResvRate = clientWlanResvRate;
    }

    /**
     * Gets the value of the clientWlanTransRate property.
     */
    public String getClientWlanTransRate() {
        return clientWlanTransRate;
    }

    /**
     * Sets the value of the clientWlanTransRate property.
     */
    public void setClientWlanTransRate(String clientWlanTransRate) {
        this.clientWlanTransRate = clientWlanTransRate;
    }

    /**
     * Gets the value of the clientWlanChannel property.
     */
    public String getClientWlanChannel() {
        return clientWlanChannel;
    }

    /**
     * Sets the value of the clientWlanChannel property.
     */
    public void setClientWlanChannel(String clientWlanChannel) {
        this.clientWlanChannel = clientWlanChannel;
    }

    /**
     * Gets the value of the clientWlanSignalPegel property.
     */
    public String getClientWlanSignalPegel() {
        return clientWlanSignalPegel;
    }

    /**
     * Sets the value of the clientWlanSignalPegel property.
     */
    public void setClientWlanSignalPegel(String clientWlanSignalPegel) {
        this.clientWlanSignalPegel = clientWlanSignalPegel;
    }

    /**
     * Gets the value of the clientMobileMeasure property.
     */
    public Boolean getClientMobileMeasure() {
        // Same three-state value as getClientWlanMeasure, so callers must handle null before
        // unboxing.
        return clientMobileMeasure;
    }

    /**
     * Sets the value of the clientMobileMeasure property.
     */
    public void setClientMobileMeasure(Boolean clientMobileMeasure) {
        this.clientMobileMeasure = clientMobileMeasure;
    }

    /**
     * Gets the value of the clientMobileMacAddress property.
     */
    public String getClientMobileMacAddress() {
        return clientMobileMacAddress;
    }

    /**
     * Sets the value of the clientMobileMacAddress property.
     */
    public void setClientMobileMacAddress(String clientMobileMacAddress) {
        this.clientMobileMacAddress = clientMobileMacAddress;
    }

    /**
     * Gets the value of the clientMobileClass property.
     */
    public String getClientMobileClass() {
        return clientMobileClass;
    }

    /**
     * Sets the value of the clientMobileClass property.
     */
    public void setClientMobileClass(String clientMobileClass) {
        this.clientMobileClass = clientMobileClass;
    }

    /**
     * Gets the value of the clientMobileChip property.
     */
    public String getClientMobileChip() {
        return clientMobileChip;
    }

    /**
     * Sets the value of the clientMobileChip property.
     */
    public void setClientMobileChip(String clientMobileChip) {
        this.clientMobileChip = clientMobileChip;
    }

    /**
     * Gets the value of the clientMobileProvider property.
     */
    public String getClientMobileProvider() {
        return clientMobileProvider;
    }

    /**
     * Sets the value of the clientMobileProvider property.
     */
    public void setClientMobileProvider(String clientMobileProvider) {
        this.clientMobileProvider = clientMobileProvider;
    }

    /**
     * Gets the value of the clientMobileSignalPegel property.
     */
    public String getClientMobileSignalPegel() {
        return clientMobileSignalPegel;
    }

    /**
     * Sets the value of the clientMobileSignalPegel property.
     */
    public void setClientMobileSignalPegel(String clientMobileSignalPegel) {
        this.clientMobileSignalPegel = clientMobileSignalPegel;
    }

    /**
     * Gets the value of the clientMobileRssi property.
     */
    public String getClientMobileRssi() {
        return clientMobileRssi;
    }

    /**
     * Sets the value of the clientMobileRssi property.
     */
    public void setClientMobileRssi(String clientMobileRssi) {
        this.clientMobileRssi = clientMobileRssi;
    }

    /**
     * Gets the value of the clientMobileRscp property.
     */
    public String getClientMobileRscp() {
        return clientMobileRscp;
    }

    /**
     * Sets the value of the clientMobileRscp property.
     */
    public void setClientMobileRscp(String clientMobileRscp) {
        this.clientMobileRscp = clientMobileRscp;
    }

    /**
     * Gets the value of the clientMobileMcc property.
     */
    public String getClientMobileMcc() {
        return clientMobileMcc;
    }

    /**
     * Sets the value of the clientMobileMcc property.
     */
    public void setClientMobileMcc(String clientMobileMcc) {
        this.clientMobileMcc = clientMobileMcc;
    }

    /**
     * Gets the value of the clientMobileMnc property.
     */
    public String getClientMobileMnc() {
        return clientMobileMnc;
    }

    /**
     * Sets the value of the clientMobileMnc property.
     */
    public void setClientMobileMnc(String clientMobileMnc) {
        this.clientMobileMnc = clientMobileMnc;
    }

    /**
     * Gets the value of the clientMobileConnectionType property.
     */
    public String getClientMobileConnectionType() {
        return clientMobileConnectionType;
    }

    /**
     * Sets the value of the clientMobileConnectionType property.
     */
    public void setClientMobileConnectionType(String clientMobileConnectionType) {
        this.clientMobileConnectionType = clientMobileConnectionType;
    }
}
