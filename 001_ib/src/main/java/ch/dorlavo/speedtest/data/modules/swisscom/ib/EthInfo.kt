/*
 * Binds Ethernet JSON through Jackson; EthData.from keeps only the maximum supported bit rate and
 * drops the power-saving status.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are skipped and absent keys become null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EthInfo(
    @JsonProperty("MaxBitRateSupported") val maxBitRateSupported: Int?,
    @JsonProperty("PowerSavingStatus")   val powerSavingStatus: String?
)
