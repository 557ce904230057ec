package ch.dorlavo.speedtest.library.measurement.dns

/**
 * Configuration for the DNS measurement extension.
 */
data class DnsMeasurementConfig(
    val dnsServer: String,
    val dnsQueryHostname: String,
    val numChecks: Int = 1,
    val dnsType: DnsType = DnsType.A,
    val timeoutSec: Long = 10
)
