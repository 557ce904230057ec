/*
 * Maps the device JSON object for Jackson, with each property bound to its capitalized JSON key.
 * DeviceData.from then copies part of it into DeviceData.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are skipped instead of failing the parse. Every property is nullable, so a key
 * missing from the payload ends up as null and is never rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DeviceInfo(
    @JsonProperty("Manufacturer") val manufacturer: String?,
    @JsonProperty("ManufacturerOUI") val manufacturerOUI: String?,
    @JsonProperty("ModelName") val modelName: String?,
    @JsonProperty("Description") val description: String?,
    @JsonProperty("ProductClass") val productClass: String?,
    @JsonProperty("SerialNumber") val serialNumber: String?,
    @JsonProperty("HardwareVersion") val hardwareVersion: String?,
    @JsonProperty("SoftwareVersion") val softwareVersion: String?,
    @JsonProperty("AdditionalSoftwareVersion") val additionalSoftwareVersion: String?,
    @JsonProperty("UpTime") val upTime: Long?,
    @JsonProperty("DeviceStatus") val deviceStatus: String?,
    @JsonProperty("BaseMAC") val baseMAC: String?
)
