/*
 * Wraps one StreamInternalBytes under a Bytes child element, whose place in the output is fixed by
 * the property order; a Stream whose bytes were never set holds null there.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"Bytes"})
public class Stream {

    @JacksonXmlProperty(localName = "Bytes")
    protected StreamInternalBytes bytes;

    public StreamInternalBytes getBytes() {
        return bytes;
    }

    public void setBytes(StreamInternalBytes value) {
        this.bytes = value;
    }

}
