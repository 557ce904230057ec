/*
 * Holds the figures of one IRTT run: packet counts, loss, duplicate and late percentages, and
 * IrttResultStats for round-trip time, one-way delays and IPDV. Every field is nullable, so any of
 * them may be absent.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

data class IrttResultData (
        val packetsSent: Long?,
        val packetsReceived: Long?,
        val serverPacketsReceived: Long?,
        val packetLossPercent: Double?,
        val upstreamLossPercent: Double?,
        val downstreamLossPercent: Double?,
        val duplicatePercent: Double?,
        val latePacketsPercent: Double?,
        val rtt: IrttResultStats?,
        val sendDelay: IrttResultStats?,
        val receiveDelay: IrttResultStats?,
        val ipdvRoundTrip: IrttResultStats?,
        val ipdvSend: IrttResultStats?,
        val ipdvReceive: IrttResultStats?
)
