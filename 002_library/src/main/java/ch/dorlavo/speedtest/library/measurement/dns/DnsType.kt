/*
 * Record types a DNS measurement can query, mapped to dnsjava type codes.
 */
package ch.dorlavo.speedtest.library.measurement.dns

enum class DnsType {
    A,
    AAAA,
    TXT,
    ANY,
}
