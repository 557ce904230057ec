/*
 * Holds a smaller, renamed set of the device fields that are parsed into DeviceInfo, and is built
 * from a DeviceInfo by from.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

data class DeviceData(
    val manufacturer: String?,
    val model: String?,
    val serialNumber: String?,
    val hardwareVersion: String?,
    val softwareVersion: String?,
    val macAddress: String?,
    val upTimeSeconds: Long?
) {
    companion object {
        /**
         * Copies each field unchanged, so a null in DeviceInfo stays null here; ManufacturerOUI,
         * Description, ProductClass, AdditionalSoftwareVersion and DeviceStatus are left out.
         */
        fun from(info: DeviceInfo) = DeviceData(
            manufacturer    = info.manufacturer,
            model           = info.modelName,
            serialNumber    = info.serialNumber,
            hardwareVersion = info.hardwareVersion,
            softwareVersion = info.softwareVersion,
            macAddress      = info.baseMAC,
            upTimeSeconds   = info.upTime
        )
    }
}
