/*
 * Maps one JSON object of DSL line readings onto typed fields through Jackson, with each field
 * bound to its exact key name.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored rather than failing the read, and every property is nullable, so an
 * absent key yields null instead of an error; the last-change value and the current rates are
 * Long, while noise margins and attenuations are Int.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DslLineInfo(
    @JsonProperty("Line_LastChange")            val lastChange: Long?,
    @JsonProperty("LineStatus")                 val status: String?,
    @JsonProperty("Line_UpstreamCurrRate")      val upstreamCurrRate: Long?,
    @JsonProperty("Line_DownstreamCurrRate")    val downstreamCurrRate: Long?,
    @JsonProperty("Line_UpstreamNoiseMargin")   val upstreamNoiseMargin: Int?,
    @JsonProperty("Line_DownstreamNoiseMargin") val downstreamNoiseMargin: Int?,
    @JsonProperty("Line_UpstreamAttenuation")   val upstreamAttenuation: Int?,
    @JsonProperty("Line_DownstreamAttenuation") val downstreamAttenuation: Int?,
    @JsonProperty("Line_AllowedProfiles")       val allowedProfiles: String?,
    @JsonProperty("Line_CO_Manufacturer")       val coManufacturer: String?,
    @JsonProperty("Line_FsmVectoring")          val fsmVectoring: String?
)
