/*
 * Carries one string that Jackson XML maps to the text content of its element, without CDATA
 * wrapping.
 */
package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

public class StreamBytes {

    @JacksonXmlText
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
