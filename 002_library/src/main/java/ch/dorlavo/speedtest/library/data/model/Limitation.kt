/*
 * Models one limitation for Jackson. Code and level are written as XML attributes and the
 * description as an element. Metadata can appear as a wrapped list of entries for XML or as a
 * "metadata" map. NON_NULL drops whichever metadata form is null, so only the form that was set
 * gets written.
 */
package ch.dorlavo.speedtest.library.data.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * A Limitation built with only metadataList or only metadataMap writes just that one, because null
 * fields are skipped.
 */
@JsonPropertyOrder("description", "metadataList")
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Limitation(
    @field:JacksonXmlProperty(isAttribute = true, localName = "Code")
    val code: String,
    @field:JacksonXmlProperty(isAttribute = true, localName = "Level")
    val level: String,
    @field:JacksonXmlProperty(localName = "Description")
    val description: String,
    @field:JacksonXmlElementWrapper(localName = "Metadata")
    @field:JacksonXmlProperty(localName = "Entry")
    val metadataList: List<LimitationMetadata>? = null,
    @field:JsonProperty("metadata")
    val metadataMap: Map<String, Any?>? = null,
)
