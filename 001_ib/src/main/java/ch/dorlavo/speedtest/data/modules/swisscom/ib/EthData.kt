package ch.dorlavo.speedtest.data.modules.swisscom.ib

/**
 * Ethernet data derived from an [EthInfo].
 */
data class EthData(
    val maxBitRate: Int?
) {
    companion object {
        /**
         * Keeps only maxBitRateSupported and drops powerSavingStatus; a null rate stays null.
         */
        fun from(info: EthInfo): EthData = EthData(info.maxBitRateSupported)
    }
}
