/*
 * Mutable result of the DNS measurement, filled in place by DnsMeasurementExt and printed by
 * toString.
 */
package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

class DnsResult : Result() {
    var isValid: Boolean = false
    var responseTimesMs: MutableList<Double> = mutableListOf()
    var dnsServerIp: String? = null
    /**
     * Holds one record list per successful check.
     */
    var metaData: MutableList<List<DnsMetaData>> = mutableListOf()

    override fun getResultType(): ResultType {
        return ResultType.DNS_RESULT
    }

    /**
     * No-op: values are written directly during the measurement, so nothing is derived here.
     */
    override fun recalculateResult() {
        return
    }

    override fun toString(): String {
        // Each check's records become one string of "hostname -> address/ttl" entries joined with
        // commas.
        val metaData = this.metaData.map { records ->
            records.joinToString { it.hostname + " -> " + it.address + "/" + it.ttl }
        }

        return """
        --------------------------------------------------------------------------------
        DNS Ext Result:
          isValid: $isValid
          responseTimesMs: $responseTimesMs
          metaData: $metaData
        --------------------------------------------------------------------------------
        """.trimIndent()
    }
}
