/*
 * Wraps an optional NMCStatus under the JSON key status and ignores any other keys.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class NMCGetResponse(
    val status: NMCStatus?
)
