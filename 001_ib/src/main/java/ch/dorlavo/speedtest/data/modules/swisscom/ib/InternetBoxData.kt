/*
 * Builds an InternetBoxData from optional device info and interface MIBs, converting each present
 * part with its own from method; any missing input leaves that field null.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

data class InternetBoxData(
    val device: DeviceData?,
    val dsl: DslData?,
    val gpon: GponData?,
    val eth: EthData?
) {
    companion object {
        fun from(deviceInfo: DeviceInfo?, mibs: IntfDataMIBs?): InternetBoxData {
            val device = deviceInfo?.let { DeviceData.from(it) }
            // take the first entry of each map, if any
            val dsl = mibs?.dslline?.values?.firstOrNull()?.let { DslData.from(it) }
            // The map's iteration order decides which entry is first; a null or empty map gives
            // null.
            val gpon = mibs?.gpon?.values?.firstOrNull()?.let { GponData.from(it) }
            val eth = mibs?.eth?.values?.firstOrNull()?.let { EthData.from(it) }
            return InternetBoxData(device, dsl, gpon, eth)
        }
    }
}
