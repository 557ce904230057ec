/*
 * Carries DSL line status, sync rates, noise margins, attenuation and a profile string taken from
 * a DslLineInfo. Rates are held as Long, while margins and attenuation are held as Int.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

data class DslData(
    val status: String?,
    val downstreamSyncRate: Long?,
    val upstreamSyncRate: Long?,
    val downstreamNoiseMargin: Int?,
    val upstreamNoiseMargin: Int?,
    val downstreamAttenuation: Int?,
    val upstreamAttenuation: Int?,
    val profile: String?
) {
    companion object {
        /**
         * Each value is copied unchanged, so nulls pass through. The sync rates come from the
         * current-rate fields, and profile takes the allowedProfiles value as it is.
         */
        fun from(line: DslLineInfo) = DslData(
            status                 = line.status,
            downstreamSyncRate     = line.downstreamCurrRate,
            upstreamSyncRate       = line.upstreamCurrRate,
            downstreamNoiseMargin  = line.downstreamNoiseMargin,
            upstreamNoiseMargin    = line.upstreamNoiseMargin,
            downstreamAttenuation  = line.downstreamAttenuation,
            upstreamAttenuation    = line.upstreamAttenuation,
            profile                = line.allowedProfiles
        )
    }
}
