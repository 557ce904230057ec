/*
 * Holds one snapshot of GPON link status, copied field by field from a GponInfo by the companion
 * factory.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

/**
 * Every property is nullable, so a value missing from the source stays null instead of turning
 * into zero.
 */
data class GponData(
    val ponMode: String?,
    val onuState: String?,
    val onuId: Int?,
    val downstreamSyncRate: Long?,
    val upstreamSyncRate: Long?,
    val downstreamMaxRate: Long?,
    val upstreamMaxRate: Long?,
    val signalRxPower: Int?,
    val signalTxPower: Int?,
    val temperature: Int?,
    val voltage: Int?
) {
    companion object {
        fun from(info: GponInfo): GponData {
            // The info's current rates become the sync rates; all other fields keep their names
            // and values unchanged.
            return GponData(
                ponMode = info.ponMode,
                onuState = info.onuState,
                onuId = info.onuId,
                downstreamSyncRate = info.downstreamCurrRate,
                upstreamSyncRate = info.upstreamCurrRate,
                downstreamMaxRate = info.downstreamMaxRate,
                upstreamMaxRate = info.upstreamMaxRate,
                signalRxPower = info.signalRxPower,
                signalTxPower = info.signalTxPower,
                temperature = info.temperature,
                voltage = info.voltage
            )
        }
    }
}
