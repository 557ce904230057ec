/*
 * One DNS answer record; address is set only for A or AAAA.
 */
package ch.dorlavo.speedtest.library.measurement.dns

data class DnsMetaData(
    val hostname: String,
    val address: String?,
    val type: Int,
    val dClass: Int,
    val ttl: Long
)
