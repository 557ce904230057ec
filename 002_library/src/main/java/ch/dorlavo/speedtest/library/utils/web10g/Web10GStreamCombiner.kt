/*
 * Merges several Web10G result sets into one, combining each field's values per timestamp across
 * all streams. Both combine overloads run the same path: reject null entries, build a combiner,
 * and call calculateSum only if checkCompatibility passes. Any failure gives an empty Optional,
 * never a partial result.
 */
package ch.dorlavo.speedtest.library.utils.web10g

import ch.dorlavo.speedtest.library.data.web10g.Web10GField
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory
import java.util.Optional

class Web10GStreamCombiner(
    private val results: Collection<Web10GResults>
) {

    /**
     * Empty input is incompatible. Otherwise every result must report equal allFieldNames, and
     * each name must resolve to a field whose name matches it.
     */
    private fun checkCompatibility(): Boolean {
        if (results.isEmpty()) {
            return false
        }
        //check that all results have the same field names
        if (results.stream().map { it.allFieldNames }.distinct().count() > 1) {
            return false
        }

        //check that all fields are present in all results and match the dataFields names
        for (result: Web10GResults in results) {
            // toSet means a duplicated name is checked only once.
            for (fieldName: String in result.allFieldNames.toSet()) {
                val field: Web10GField = result.getDataField(fieldName) ?: run {
                    LOG.warn("Web10G Field $fieldName is not present in all results.")
                    return false
                }
                if (fieldName != field.name) {
                    LOG.warn("Web10G Field $fieldName does not match the field name in the results.")
                    return false
                }
            }

        }
        return true
    }


    private fun calculateSum(): Optional<Web10GResults> {
        //add the values together, the keys are the timestamps

        val result = Web10GResults()

        // The names come from the first result alone; the compatibility check has already required
        // every result to report the same ones.
        for (fieldName: String in results.first().allFieldNames.toSet()) {

            val combinedField = Web10GField(fieldName)

            for (streamResult: Web10GResults in results) {
                // If any stream lacks the field, the whole sum is abandoned rather than returned
                // with that field incomplete.
                val streamField: Web10GField = streamResult.getDataField(fieldName) ?: return Optional.empty()
                // The first stream to supply a timestamp stores it with put; later streams with
                // the same timestamp go through add.
                for ((timeStamp, value) in streamField.values) {
                    if (combinedField.values.containsKey(timeStamp)) {
                        combinedField.add(timeStamp, value)
                    } else {
                        combinedField.put(timeStamp, value)
                    }
                }
            }
            result.addField(fieldName, combinedField)
        }
        return Optional.of(result)
    }


    companion object {
        private val LOG: SpeedtestLogger = SpeedtestLoggerFactory.getLogger(Web10GResults::class.java)

        /**
         * Delegates to the collection overload, so both entry points share the null and
         * compatibility checks.
         */
        fun combine(vararg results: Web10GResults): Optional<Web10GResults> {
            return combine(results.toList())
        }

        fun combine(results: Collection<Web10GResults?>): Optional<Web10GResults> {
            // This check must run before the cast below, which does not itself reject null
            // elements.
            if (results.contains(null)) {
                LOG.warn("Null Web10G Results detected. Cannot combine.")
                return Optional.empty()
            }
            val combiner = Web10GStreamCombiner(results.toList() as List<Web10GResults>)
            if (!combiner.checkCompatibility()) {
                LOG.warn("Incompatible Web10G Results. Not all fields are present.")
                return Optional.empty()
            }
            return combiner.calculateSum()
        }


    }


}
