/*
 * Holds the text of the Bytes element nested in Stream; Jackson builds it through the empty
 * constructor and then sets the value.
 */
package ch.dorlavo.speedtest.library.data.model;

import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

public class StreamInternalBytes {

    @JacksonXmlText
    protected String value;

    public StreamInternalBytes() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
