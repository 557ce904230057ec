package ch.dorlavo.speedtest.library.data.model

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * {@link Limitations} is a wrapper class with the "limitations" wrapper-property.
 * This class creates an intermediate
 *`limitationTest.limitations` object.
 */
@JsonPropertyOrder("limitations")
data class LimitationTest(
    @field:JacksonXmlProperty(isAttribute = true, localName = "Limitations")
    val limitations: Limitations? = null,
)
