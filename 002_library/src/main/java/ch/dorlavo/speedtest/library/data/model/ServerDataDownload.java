package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlCData;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

public class ServerDataDownload {

    /**
     * The value is the element's own text, not a child element. It is written as a CDATA section,
     * so markup characters in it are not escaped.
     */
    @JacksonXmlCData
    @JacksonXmlText
    protected String value;

    /**
     * Ruft den Wert der value-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Legt den Wert der value-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

}
