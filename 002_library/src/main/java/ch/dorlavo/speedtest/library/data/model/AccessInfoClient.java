/*
 * Holds a single string that Jackson XML maps to the text content of the enclosing element rather
 * than to a child element.
 */
package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

public class AccessInfoClient implements AccessInfo {

    @JacksonXmlText
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
