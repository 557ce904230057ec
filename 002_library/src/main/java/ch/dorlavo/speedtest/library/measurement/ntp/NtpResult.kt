/*
 * Outcome of an NTP measurement: a validity flag, plus one round-trip time and one metadata entry
 * for each answered query. toString renders these as a text block.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

class NtpResult : Result() {
    var isValid: Boolean = false
    var responseTimesMs: MutableList<Double> = ArrayList()
    var metaData: MutableList<NtpMetaData> = ArrayList()


    override fun recalculateResult() {
        // there is nothing to recalculate
    }

    override fun getResultType(): ResultType = ResultType.NTP_RESULT

    /**
     * Shows only the network lag of each metadata entry, not the server time.
     */
    override fun toString(): String {
        return """
        --------------------------------------------------------------------------------
        NTP Result:
          isValid: ${isValid}
          responseTimesMs: ${responseTimesMs}
          metaData (Ntp Net Lag): ${metaData.map { it.networkLag }}
        --------------------------------------------------------------------------------
        """.trimIndent()
    }
}
