package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Elements are written in this order: name, value, description. The entries are property names,
 * not the upper-case XML names.
 */
@JsonPropertyOrder({
    "attributeName",
    "attributeValue",
    "attributeDescription"
})
public class Entry {

    // All three are plain Strings with no empty handler. A missing element leaves null, and
    // content is stored as received without parsing.
    @JacksonXmlProperty(localName = "AttributeName")
    protected String attributeName;
    @JacksonXmlProperty(localName = "AttributeValue")
    protected String attributeValue;
    @JacksonXmlProperty(localName = "AttributeDescription")
    protected String attributeDescription;

    /**
     * Ruft den Wert der attributeName-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Legt den Wert der attributeName-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    /**
     * Ruft den Wert der attributeValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeValue() {
        return attributeValue;
    }

    /**
     * Legt den Wert der attributeValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeValue(String value) {
        this.attributeValue = value;
    }

    /**
     * Ruft den Wert der attributeDescription-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /**
     * Legt den Wert der attributeDescription-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeDescription(String value) {
        this.attributeDescription = value;
    }

}
