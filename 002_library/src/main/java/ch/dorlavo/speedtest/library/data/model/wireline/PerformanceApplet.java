/*
 * Models the root object of a speed test report for Jackson's XML binding: a PerformanceApplet
 * element carrying a Hash attribute and one child element per section, from user data and the test
 * result through server download and upload data to Wi-Fi, limitation and access details. Jackson
 * fills and reads the protected fields through their annotations, while the getters and setters
 * serve Java callers. The two server data sections are lists that have no setter; callers add
 * entries through the list their getter returns, which is created on first access. The other
 * sections hold single objects and stay null until set.
 */
package ch.dorlavo.speedtest.library.data.model.wireline;

import ch.dorlavo.speedtest.library.data.model.AccessInfo;
import ch.dorlavo.speedtest.library.data.model.Limitations;
import ch.dorlavo.speedtest.library.data.model.LocalAccessInfo;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.WifiInformation;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/*
 * The root of the test output. The child elements are
 * user data, testResult, etc.
 */
@JsonPropertyOrder({
    "userData",
    "userInstallation",
    "testResult",
    "tcpParameter",
    "serverDataDownload",
    "serverDataUpload",
    "javaConsoleOutput",
    "wifiInformation",
    "limitations",
    "accessInfo",
    "localAccessInfo"
})
@JsonRootName("PerformanceApplet")
public class PerformanceApplet {

    // Written as the Hash attribute on the root element rather than as a child element; it is not
    // in the property order list, and both directions pass through EmptyDataHandler's string
    // converters.
    @JacksonXmlProperty(localName = "Hash", isAttribute = true)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String hash;

    @JacksonXmlProperty(localName = "UserData")
    protected UserData userData;
    @JacksonXmlProperty(localName = "UserInstallation")
    protected UserInstallation userInstallation;
    @JacksonXmlProperty(localName = "TestResult")
    protected TestResult testResult;
    @JacksonXmlProperty(localName = "TCPParameter")
    protected TCPParameter tcpParameter;
    // Each entry becomes a ServerDataDownload element. The field may be null after construction,
    // so read it through getServerDataDownload rather than directly.
    @JacksonXmlProperty(localName = "ServerDataDownload")
    protected List<ServerDataDownload> serverDataDownload;
    @JacksonXmlProperty(localName = "ServerDataUpload")
    protected List<ServerDataUpload> serverDataUpload;
    
    // Like hash, this free-text element passes through EmptyDataHandler's string converters in
    // both directions; the other sections use Jackson's default handling.
    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String javaConsoleOutput;
    
    @JacksonXmlProperty(localName = "WifiInformation")
    protected WifiInformation wifiInformation;
    @JacksonXmlProperty(localName = "Limitations")
    protected Limitations limitations;
    
    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;
    
    @JacksonXmlProperty(localName = "LocalAccessInfo")
    protected LocalAccessInfo localAccessInfo;

    public String getHash() {
        return hash;
    }

    public void setHash(String value) {
        this.hash = value;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData value) {
        this.userData = value;
    }

    public UserInstallation getUserInstallation() {
        return userInstallation;
    }

    public void setUserInstallation(UserInstallation value) {
        this.userInstallation = value;
    }

    public TestResult getTestResult() {
        return testResult;
    }

    public void setTestResult(TestResult value) {
        this.testResult = value;
    }

    public TCPParameter getTcpParameter() {
        return tcpParameter;
    }

    public void setTcpParameter(TCPParameter value) {
        this.tcpParameter = value;
    }

    // Lazily creates an empty list so the result is never null, and returns the live field rather
    // than a copy: adding to it changes what is serialized. With no setter, this is the only way
    // for Java callers to fill the section.
    public List<ServerDataDownload> getServerDataDownload() {
        if (serverDataDownload == null) {
            serverDataDownload = new ArrayList<ServerDataDownload>();
        }
        return this.serverDataDownload;
    }

    // Same lazy pattern as getServerDataDownload: a missing upload section reads as an empty list,
    // and entries appended here are written out in list order.
    public List<ServerDataUpload> getServerDataUpload() {
        if (serverDataUpload == null) {
            serverDataUpload = new ArrayList<ServerDataUpload>();
        }
        return this.serverDataUpload;
    }

    public String getJavaConsoleOutput() {
        return javaConsoleOutput;
    }

    public void setJavaConsoleOutput(String value) {
        this.javaConsoleOutput = value;
    }

    public WifiInformation getWifiInformation() {
        return wifiInformation;
    }

    public void setWifiInformation(WifiInformation wifiInformation) {
        this.wifiInformation = wifiInformation;
    }

    public Limitations getLimitations() {
        return limitations;
    }

    public void setLimitations(Limitations limitations) {
        this.limitations = limitations;
    }

    public AccessInfo getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(AccessInfo value) {
        this.accessInfo = value;
    }

    public LocalAccessInfo getLocalAccessInfo() {
        return localAccessInfo;
    }

    public void setLocalAccessInfo(LocalAccessInfo value) {
        this.localAccessInfo = value;
    }
}
