/*
 * Holds four optional JSON sections, each a string-keyed map of DslInfo, DslLineInfo, EthInfo or
 * GponInfo; unknown keys are dropped and missing sections stay null.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class IntfDataMIBs(
    val dsl: Map<String, DslInfo>?,
    val dslline: Map<String, DslLineInfo>?,
    val eth: Map<String, EthInfo>?,
    val gpon: Map<String, GponInfo>?
)
