/*
 * Times DNS lookups of one configured hostname against one configured server using dnsjava.
 * prepareMeasurement must run first: it builds the resolver and Lookup and resets isValid, and
 * runMeasurement then repeats the lookup numChecks times. Each check appends its elapsed
 * milliseconds and its converted records to the single DnsResult that both getResult and
 * getCurrentResult return, so callers see it fill in place.
 */
package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.time.Duration
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

class DnsMeasurementExt(private val config: DnsMeasurementConfig) : Measurement<DnsResult> {
    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }
    /**
     * Both stay null when the matching config string is empty, which makes runMeasurement skip
     * every check.
     */
    private var lookup: Lookup? = null
    private var resolver: Resolver? = null
    private val result: DnsResult = DnsResult()
    override fun getResult(): DnsResult = result

    override fun prepareMeasurement() {
        if (config.dnsServer.isNotEmpty()) {
            val resolver: Resolver = SimpleResolver(config.dnsServer)
            resolver.timeout = Duration.ofSeconds(config.timeoutSec)
            this.resolver = resolver

            result.dnsServerIp = (this.resolver as? SimpleResolver)?.address?.address?.hostAddress
        }

        var domain = config.dnsQueryHostname
        if (domain.isNotEmpty()) {
            // A name without a trailing dot is relative, so dnsjava may try search-list suffixes
            // first; for example "example.com" becomes "example.com.".
            if (!domain.endsWith(".")) {
                logger.warn("Always use absolute dns queries otherwise multiple DNS packets will be generated.")
                domain = "$domain."
            }
            val lookup = Lookup(domain, config.dnsType.into())
            // Passing null keeps answers out of dnsjava's shared default cache.
            lookup.setCache(null)
            lookup.setResolver(this.resolver)
            this.lookup = lookup
        }

        result.isValid = false
    }

    override fun runMeasurement() {
        if (lookup == null || resolver == null) {
            logger.error("dns measurement configuration invalid. lookup or resolver is null")
            return
        }

        var valid = true
        // One failed check marks the whole result invalid; a numChecks of 0 runs nothing and
        // leaves valid true with no data.
        for (i in 0 until this.config.numChecks) {
            if (!internalMeasurement()) {
                valid = false;
            }
        }

        result.isValid = valid
    }

    private fun internalMeasurement(): Boolean {
        if (lookup == null) return false
        try {
            val startTs: Long = System.nanoTime()
            val records = lookup!!.run()
            val endTs: Long = System.nanoTime()

            // Converts nanoseconds to milliseconds, e.g. 12_500_000 ns gives 12.5; the time is
            // recorded even when the lookup returns no records.
            result.responseTimesMs.add((endTs - startTs) / 1_000_000.0)

            if (records != null) {
                // Only A and AAAA records carry an address; every other type keeps it null.
                val metaData = records.map {
                    var address: String? = null
                    when (it) {
                        is ARecord -> {
                            address = it.address.hostAddress
                        }

                        is AAAARecord -> {
                            address = it.address.hostAddress
                        }

                        else -> {
                            logger.info("addresss is not supported for ANY and TXT")
                        }
                    }

                    return@map DnsMetaData(
                        hostname = it.name.toString(),
                        address = address,
                        type = it.type,
                        dClass = it.dClass,
                        ttl = it.ttl
                    )
                }
                // Adds one list per successful check, so this list can be shorter than
                // responseTimesMs.
                result.metaData.add(metaData)
                return true
            }
            return false
        } catch (e: Exception) {
            logger.error("exception while running DNS measurement", e)
            return false
        }
    }

    override fun notifyListener() {
        return
    }

    override fun getCurrentResult(): DnsResult {
        return result
    }

    /**
     * Maps the library enum to dnsjava's numeric record type constants.
     */
    private fun DnsType.into(): Int {
        return when (this) {
            DnsType.A -> Type.A
            DnsType.AAAA -> Type.AAAA
            DnsType.TXT -> Type.TXT
            DnsType.ANY -> Type.ANY
        }
    }
}
