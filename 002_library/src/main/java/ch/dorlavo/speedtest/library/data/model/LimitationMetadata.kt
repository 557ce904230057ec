/*
 * Holds one metadata entry: the key is written as the Key attribute and the value, which may be
 * null, as the element's text.
 */
package ch.dorlavo.speedtest.library.data.model

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty
import tools.jackson.dataformat.xml.annotation.JacksonXmlText

data class LimitationMetadata(
    @field:JacksonXmlProperty(isAttribute = true, localName = "Key") val key: String,
    @field:JacksonXmlText val value: Any? = null,
)
