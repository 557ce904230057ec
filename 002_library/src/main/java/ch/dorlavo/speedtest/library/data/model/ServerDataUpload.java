/*
 * Holds one string that Jackson XML writes as the enclosing element's text, wrapped in a CDATA
 * section, and reads back from it.
 */
package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlCData;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

public class ServerDataUpload {

    @JacksonXmlText
    @JacksonXmlCData
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
