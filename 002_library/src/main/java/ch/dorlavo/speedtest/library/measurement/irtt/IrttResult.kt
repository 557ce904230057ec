/*
 * Wraps an IrttResultData as a Result of type IRTT_RESULT whose text form prefixes the type and
 * whose recalculation does nothing.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

class IrttResult(val resultData: IrttResultData) : Result() {
    override fun toString() = "[${resultType}] $resultData"
    override fun getResultType() = ResultType.IRTT_RESULT
    override fun recalculateResult() { }
}
