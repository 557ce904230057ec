/*
 * A bean whose single field Jackson's XML writer emits as the ConnectionType element; it stays
 * null until setConnectionType is called.
 */
package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Access information read on the local side, passed through into the result's LocalAccessInfo
 * element.
 */
public class LocalAccessInfo {

    @JacksonXmlProperty(localName = "ConnectionType")
    protected String connectionType;

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String value) {
        this.connectionType = value;
    }
}
