/*
 * Holds GPON link readings, device identifiers and ONU rates that Jackson binds from a JSON
 * object, matching each key to the name in its JsonProperty annotation. Every property is
 * nullable, so a key missing from the payload leaves that property null instead of needing a value
 * in the constructor.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keys with no matching property are skipped instead of making Jackson throw during
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GponInfo(
    // GPON-related
    @JsonProperty("MaxBitRateSupported") val maxBitRateSupported: Int?,
    @JsonProperty("SignalRxPower") val signalRxPower: Int?,
    @JsonProperty("SignalTxPower") val signalTxPower: Int?,
    @JsonProperty("Temperature") val temperature: Int?,
    @JsonProperty("Voltage") val voltage: Int?,
    @JsonProperty("Bias") val bias: Int?,
    @JsonProperty("PonMode") val ponMode: String?,
    // Device-related
    @JsonProperty("SerialNumber") val serialNumber: String?,
    @JsonProperty("HardwareVersion") val hardwareVersion: String?,
    @JsonProperty("EquipmentId") val equipmentId: String?,
    @JsonProperty("VendorId") val vendorId: String?,
    @JsonProperty("ONTSoftwareVersion0") val ontSoftwareVersion0: String?,
    @JsonProperty("ONTSoftwareVersion1") val ontSoftwareVersion1: String?,
    @JsonProperty("ONTSoftwareVersionActive") val ontSoftwareVersionActive: Int?,
    // ONU status and rates
    @JsonProperty("OnuState") val onuState: String?,
    @JsonProperty("OnuId") val onuId: Int?,
    @JsonProperty("DownstreamMaxRate") val downstreamMaxRate: Long?,
    @JsonProperty("UpstreamMaxRate") val upstreamMaxRate: Long?,
    @JsonProperty("DownstreamCurrRate") val downstreamCurrRate: Long?,
    @JsonProperty("UpstreamCurrRate") val upstreamCurrRate: Long?,
    @JsonProperty("WanMode") val wanMode: String?,
)
