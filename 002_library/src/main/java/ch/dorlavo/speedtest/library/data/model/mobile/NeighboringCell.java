/*
 * Maps one NeighboringCell element with CellID, LAC, NetworkType, Rssi and Psc, which Jackson
 * writes in the listed property order.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML element NeighboringCell
 * 
 */
@JsonPropertyOrder({ "cellID", "lac", "networkType", "rssi", "psc" })
public class NeighboringCell {

    // The ids are primitive ints, unlike the String LAC on Mobile, so a missing element leaves 0
    // and non-numeric text fails the read.
    @JacksonXmlProperty(localName = "CellID")
    protected int cellID;

    @JacksonXmlProperty(localName = "LAC")
    protected int lac;

    // The only String field and so the only one that uses the EmptyDataHandler pair: null text is
    // read as "", and a null field is written as null.
    @JacksonXmlProperty(localName = "NetworkType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String networkType;

    // Keeps 0 when the element is absent, the same as a real 0.
    @JacksonXmlProperty(localName = "Rssi")
    protected int rssi;

    @JacksonXmlProperty(localName = "Psc")
    protected int psc;

    public int getCellID() {
        return cellID;
    }

    public void setCellID(final int value) {
        cellID = value;
    }

    public int getLAC() {
        return lac;
    }

    public void setLAC(final int value) {
        lac = value;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(final String value) {
        networkType = value;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(final int value) {
        rssi = value;
    }

    public int getPsc() {
        return psc;
    }

    public void setPsc(final int value) {
        psc = value;
    }
}
