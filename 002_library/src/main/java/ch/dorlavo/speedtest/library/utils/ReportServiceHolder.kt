package ch.dorlavo.speedtest.library.utils

import java.util.Optional

object ReportServiceHolder {
    // Backed by the shared instance kept in ReportService's companion
    @JvmStatic
    var instance: ReportService?
        get() = ReportService.instance
        set(value) {
            ReportService.instance = value
        }
    /**
     * Empty when no instance is set; reflects the instance at call time.
     */
    @JvmStatic
    fun optional(): Optional<ReportService> = Optional.ofNullable(instance)
}
