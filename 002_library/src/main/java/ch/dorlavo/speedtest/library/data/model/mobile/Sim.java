/*
 * Maps SIM details to XML as four string child elements, Operator, MNC, MCC and CountryISO, in
 * that order, each exposed through a getter and setter.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"operator","mnc","mcc","countryISO"})
public class Sim {

    // Every field of this class passes through the EmptyDataHandler string serializer and
    // deserializer. Empty and missing text therefore follow that handler's rules rather than
    // Jackson's defaults.
    @JacksonXmlProperty(localName = "Operator")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String operator;

    // Held as a string rather than a number. Text such as 07 keeps its leading zero on a round
    // trip, where an int would drop it to 7. The same holds for mcc.
    @JacksonXmlProperty(localName = "MNC")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String mnc;

    @JacksonXmlProperty(localName = "MCC")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String mcc;

    @JacksonXmlProperty(localName = "CountryISO")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String countryISO;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }

    public String getMNC() {
        return mnc;
    }

    public void setMNC(String value) {
        this.mnc = value;
    }

    public String getMCC() {
        return mcc;
    }

    public void setMCC(String value) {
        this.mcc = value;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public void setCountryISO(String value) {
        this.countryISO = value;
    }

}
