/*
 * Holds client address details that Jackson reads from JSON; every field is nullable and defaults
 * to null, so missing keys leave it null.
 */
package ch.dorlavo.speedtest.library.data.services

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientAddressInfo(
    val externalIp: String? = null,
    val externalHostname: String? = null,
    @JsonProperty("as")
    val autonomousSystem: String? = null,
    val isSme: Boolean? = null,
    val ispName: String? = null,
    val ispDomain: String? = null,
    val leo: Boolean? = null,
    val vpn: Boolean? = null,
    val vpnRange: String? = null)
