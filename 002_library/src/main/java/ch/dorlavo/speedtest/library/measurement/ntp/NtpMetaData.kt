/*
 * Server transmit time in epoch milliseconds and the network delay from one NTP reply.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

data class NtpMetaData(
        val serverTime: Long,
        val networkLag: Long
)
