/*
 * Maps a JSON object onto four nullable status fields, ignoring unknown keys and leaving absent
 * ones null.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The explicit names are needed because the JSON keys start with capitals, and Jackson's default
 * case-sensitive matching would not bind them to these camel-case properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NMCStatus(
    @JsonProperty("ActiveWANInterface")
    val activeWANInterface: String?,

    @JsonProperty("ProvisioningState")
    val provisioningState: String?,

    @JsonProperty("IPv4AddressConflictDetection")
    val ipv4AddressConflictDetection: Boolean?,

    @JsonProperty("BootImage")
    val bootImage: String?
)
