/*
 * Maps the PerformanceIPhone root element, which carries a Hash attribute and nests UserData,
 * UserInstallation, TestResult, TCPParameter, Mobile, ServerDataDownload, ServerDataUpload,
 * JavaConsoleOutput and AccessInfo. @JsonRootName sets the root element name when an instance is
 * written as the top-level value, and @JsonPropertyOrder fixes the order of the nine child
 * properties. The two String fields go through the EmptyDataHandler pair, and the object fields
 * stay null until they are set or read, since none of them is created on demand.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.AccessInfo;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML root element PerformanceIPhone
 * 
 */
@JsonRootName("PerformanceIPhone")
@JsonPropertyOrder({"userData", "userInstallation", "testResult", "tcpParameter", "mobile", "serverDataDownload",
        "serverDataUpload", "javaConsoleOutput", "accessInfo"})
public class PerformanceIPhone {

    // isAttribute makes Hash an XML attribute of the root element rather than a child element. It
    // is absent from @JsonPropertyOrder, and its value still passes through the same empty-string
    // handling as the other String fields.
    @JacksonXmlProperty(isAttribute = true, localName = "Hash")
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

    // Mobile is the only nested type from this package. Its Log and NeighboringCells lists are
    // created lazily, but this reference is not, so getMobile can return null.
    @JacksonXmlProperty(localName = "Mobile")
    protected Mobile mobile;

    @JacksonXmlProperty(localName = "ServerDataDownload")
    protected ServerDataDownload serverDataDownload;

    @JacksonXmlProperty(localName = "ServerDataUpload")
    protected ServerDataUpload serverDataUpload;

    // Stored as read, because the handler only replaces null text with "" and does not trim or
    // change it.
    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String javaConsoleOutput;

    // Last in the property order, so it is written after JavaConsoleOutput.
    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;

    public String getHash() {
        return hash;
    }

    public void setHash(final String value) {
        hash = value;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(final UserData value) {
        userData = value;
    }

    public UserInstallation getUserInstallation() {
        return userInstallation;
    }

    public void setUserInstallation(final UserInstallation value) {
        userInstallation = value;
    }

    public TestResult getTestResult() {
        return testResult;
    }

    public void setTestResult(final TestResult value) {
        testResult = value;
    }

    public TCPParameter getTCPParameter() {
        return tcpParameter;
    }

    public void setTCPParameter(final TCPParameter value) {
        tcpParameter = value;
    }

    public Mobile getMobile() {
        return mobile;
    }

    public void setMobile(final Mobile value) {
        mobile = value;
    }

    public ServerDataDownload getServerDataDownload() {
        return serverDataDownload;
    }

    public void setServerDataDownload(final ServerDataDownload value) {
        serverDataDownload = value;
    }

    public ServerDataUpload getServerDataUpload() {
        return serverDataUpload;
    }

    public void setServerDataUpload(final ServerDataUpload value) {
        serverDataUpload = value;
    }

    public String getJavaConsoleOutput() {
        return javaConsoleOutput;
    }

    public void setJavaConsoleOutput(final String value) {
        javaConsoleOutput = value;
    }

    public AccessInfo getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(final AccessInfo value) {
        accessInfo = value;
    }
}
