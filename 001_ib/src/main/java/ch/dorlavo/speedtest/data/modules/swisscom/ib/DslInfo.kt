/*
 * Holds the AllowedProfiles value read from JSON by Jackson; unknown keys are skipped, and a
 * missing key leaves null.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class DslInfo(
    @JsonProperty("AllowedProfiles") val allowedProfiles: String?
)
