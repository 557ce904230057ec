/*
 * Wraps an optional LocalAccessInfo, declared as an XML attribute named LocalAccessInfo, which is
 * null by default.
 */
package ch.dorlavo.speedtest.library.data.model

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonPropertyOrder("localAccessInfo")
data class LocalAccessInfoTest(
    @field:JacksonXmlProperty(isAttribute = true, localName = "LocalAccessInfo")
    val localAccessInfo: LocalAccessInfo? = null,
)
