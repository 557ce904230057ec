/*
 * Bundles nullable summary statistics (count, extremes, mean, median, spread) for one set of
 * samples.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

data class IrttResultStats(
        val total: Long?,
        val n: Long?,
        val min: Long?,
        val max: Long?,
        val mean: Long?,
        val median: Long?,
        val stddev: Long?,
        val variance: Long?
)
