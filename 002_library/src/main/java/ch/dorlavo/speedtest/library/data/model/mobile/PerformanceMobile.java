/*
 * Binds a mobile performance report to XML: a root element named PerformanceMobile with a Hash
 * attribute and child elements for user data, installation, test result, TCP parameters, the
 * Mobile block, download and upload server lists, console output and access info. Callers use the
 * getter and setter pairs. The two lists have no setters and are filled by adding to the list
 * their getters return.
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

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * JsonRootName gives the root element its name when an instance is written as a document. The
 * property order fixes the sequence of child elements. hash is absent from it because, as an
 * attribute, it sits on the start tag and takes no place among the children.
 */
@JsonRootName("PerformanceMobile")
@JsonPropertyOrder({"userData","userInstallation","testResult","tcpParameter","mobile","serverDataDownload","serverDataUpload","javaConsoleOutput","accessInfo"})
public class PerformanceMobile {

    // Written as the Hash attribute. Like javaConsoleOutput, both directions go through the
    // EmptyDataHandler string converters instead of Jackson's default string handling.
    @JacksonXmlProperty( isAttribute = true, localName = "Hash")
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

    @JacksonXmlProperty(localName = "Mobile")
    protected Mobile mobile;

    // Stays null until Jackson sets it or its getter is first called.
    @JacksonXmlProperty(localName = "ServerDataDownload")
    protected List<ServerDataDownload> serverDataDownload;

    @JacksonXmlProperty(localName = "ServerDataUpload")
    protected List<ServerDataUpload> serverDataUpload;

    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String javaConsoleOutput;

    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;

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

    public Mobile getMobile() {
        return mobile;
    }

    public void setMobile(Mobile value) {
        this.mobile = value;
    }

    // Never returns null. The first call on a null field stores a new empty ArrayList, and later
    // calls return that same live list. After adding two entries, another call returns that list
    // with size 2, not a fresh one.
    public java.util.List<ServerDataDownload> getServerDataDownload() {
        if (serverDataDownload == null) {
            serverDataDownload = new ArrayList<>();
        }
        return this.serverDataDownload;
    }

    // Uses the same lazy creation as getServerDataDownload. With no setter, the returned list is
    // how Java code fills the upload entries.
    public java.util.List<ServerDataUpload> getServerDataUpload() {
        if (serverDataUpload == null) {
            serverDataUpload = new ArrayList<>();
        }
        return this.serverDataUpload;
    }

    public String getJavaConsoleOutput() {
        return javaConsoleOutput;
    }

    public void setJavaConsoleOutput(String value) {
        this.javaConsoleOutput = value;
    }

    public AccessInfo getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(AccessInfo value) {
        this.accessInfo = value;
    }

}
