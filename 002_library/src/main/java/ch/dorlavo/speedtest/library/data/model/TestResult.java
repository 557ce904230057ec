/*
 * Holds one test run's record for XML exchange: identifiers, client and server times, addresses
 * and domains, and nested measurement objects for download, upload, response time, ICMP, DNS,
 * traceroute and first connect time. The property-order annotation fixes the element order on
 * output, whatever order the accessors appear in the class. All string fields and ClientRetryTime
 * pass through EmptyDataHandler converter pairs, while the other scalars use default handling. The
 * tls element is stored as an int and exposed both as that raw int and as a boolean view.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"testID", "seriesID", "scheduleInfo", "testServer", "clientTime", "clientRetryTime", "serverTime", "publicIP", "domain", "importPublicIP", "importDomain", "download", "upload", "responseTime", "icmpTime", "icmpTimeGateway", "dnsTime", "traceroute", "firstConnectTime", "tls"})
public class TestResult {

    // TestID and SeriesID are primitive longs, so an unset record reports 0 for both.
    @JacksonXmlProperty(localName = "TestID")
    protected long testID;

    @JacksonXmlProperty(localName = "SeriesID")
    protected long seriesID;

    // All seven string fields in this class use this same EmptyDataHandler string pair; the order
    // in which the annotations are stacked varies between fields but has no effect.
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JacksonXmlProperty(localName = "ScheduleInfo")
    protected String scheduleInfo;

    @JacksonXmlProperty(localName = "TestServer")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testServer;

    @JacksonXmlProperty(localName = "ClientTime")
    protected long clientTime;

    // ClientRetryTime is a boxed Long with the EmptyDataHandler long pair, so it can stay null,
    // whereas ClientTime above is a primitive long that reads 0 when unset.
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JacksonXmlProperty(localName = "ClientRetryTime")
    protected Long clientRetryTime;

    @JacksonXmlProperty(localName = "ServerTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String serverTime;

    @JacksonXmlProperty(localName = "PublicIP")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String publicIP;

    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JacksonXmlProperty(localName = "Domain")
    protected String domain;

    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JacksonXmlProperty(localName = "ImportPublicIP")
    protected String importPublicIP;

    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JacksonXmlProperty(localName = "ImportDomain")
    protected String importDomain;

    // The nested measurement objects start as null and stay null until their setters are called.
    @JacksonXmlProperty(localName = "Download")
    protected Download download;

    @JacksonXmlProperty(localName = "Upload")
    protected Upload upload;

    @JacksonXmlProperty(localName = "ResponseTime")
    protected ResponseTime responseTime;

    // IcmpTime and IcmpTimeGateway share the IcmpTime type and differ only in their element name.
    @JacksonXmlProperty(localName = "IcmpTime")
    protected IcmpTime icmpTime;
    @JacksonXmlProperty(localName = "IcmpTimeGateway")
    protected IcmpTime icmpTimeGateway;

    @JacksonXmlProperty(localName = "DnsTime")
    protected DnsTime dnsTime;

    @JacksonXmlProperty(localName = "Traceroute")
    protected Traceroute traceroute;


    @JacksonXmlProperty(localName = "FirstConnectTime")
    protected FirstConnectTime firstConnectTime;

    // Kept as an int behind the lowercase element name tls, unlike the capitalised names
    // elsewhere; isTLS and setTLS translate between this int and a boolean.
    @JacksonXmlProperty(localName = "tls")
    protected int tls;

    public long getTestID() {
        return testID;
    }

    public void setTestID(long value) {
        this.testID = value;
    }

    public long getSeriesID() {
        return seriesID;
    }

    public void setSeriesID(long value) {
        this.seriesID = value;
    }

    public String getScheduleInfo() {
        return scheduleInfo;
    }

    public void setScheduleInfo(String value) {
        this.scheduleInfo = value;
    }

    public String getTestServer() {
        return testServer;
    }

    public void setTestServer(String value) {
        this.testServer = value;
    }

    public long getClientTime() {
        return clientTime;
    }

    public void setClientTime(long value) {
        this.clientTime = value;
    }

    public Long getClientRetryTime() {
        return clientRetryTime;
    }

    public void setClientRetryTime(Long value) {
        this.clientRetryTime = value;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String value) {
        this.serverTime = value;
    }

    public String getPublicIP() {
        return publicIP;
    }

    public void setPublicIP(String value) {
        this.publicIP = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getImportPublicIP() {
        return importPublicIP;
    }

    public void setImportPublicIP(String value) {
        this.importPublicIP = value;
    }

    public String getImportDomain() {
        return importDomain;
    }

    public void setImportDomain(String value) {
        this.importDomain = value;
    }

    public Download getDownload() {
        return download;
    }

    public void setDownload(Download value) {
        this.download = value;
    }

    public Upload getUpload() {
        return upload;
    }

    public void setUpload(Upload value) {
        this.upload = value;
    }

    public ResponseTime getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(ResponseTime value) {
        this.responseTime = value;
    }

    public IcmpTime getIcmpTime() {
        return icmpTime;
    }

    public void setIcmpTime(IcmpTime icmpTime) {
        this.icmpTime = icmpTime;
    }

    public IcmpTime getIcmpTimeGateway() {
        return icmpTimeGateway;
    }

    public void setIcmpTimeGateway(IcmpTime icmpTimeGateway) {
        this.icmpTimeGateway = icmpTimeGateway;
    }

    public DnsTime getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(DnsTime dnsTime) {
        this.dnsTime = dnsTime;
    }

    public Traceroute getTraceroute() {
        return traceroute;
    }

    public void setTraceroute(Traceroute traceroute) {
        this.traceroute = traceroute;
    }

    // Marked JsonIgnore so the boolean view is not written as a second property next to the raw
    // int; it returns true only when the stored value is exactly 1, so a stored 2 reads false.
    @JsonIgnore
    public boolean isTLS() {
        return tls == 1;
    }

    // Returns the raw int that Jackson writes into the tls element.
    public int getTls() {
        return tls;
    }

    // Stores 1 for true and 0 for false, so after setTLS(true), getTls returns 1 and isTLS returns
    // true.
    public void setTLS(boolean tls) {
        this.tls = tls ? 1 : 0;
    }

    // Although these accessors come after the tls ones in the class, the property order still
    // writes FirstConnectTime before tls.
    public FirstConnectTime getFirstConnectTime() {
        return firstConnectTime;
    }

    public void setFirstConnectTime(FirstConnectTime value) {
        this.firstConnectTime = value;
    }

}
