/*
 * Server host, query count and per-query timeout in seconds for NtpMeasurement.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

data class NtpMeasurementConfig(
        val ntpServer: String,
        val numChecks: Int = 1,
        val timeoutSec: Int = 10
)
