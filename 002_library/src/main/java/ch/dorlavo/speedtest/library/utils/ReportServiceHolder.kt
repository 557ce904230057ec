package ch.dorlavo.speedtest.library.utils

import java.util.Optional

object ReportServiceHolder {
    // Backed by the plugin kept in PluginRegistry under PluginKey.Report
    @JvmStatic
    var instance: ReportService?
        get() = PluginRegistry[PluginKey.Report]
        set(value) {
            PluginRegistry[PluginKey.Report] = value
        }
    /**
     * Empty when no instance is set; reflects the instance at call time.
     */
    @JvmStatic
    fun optional(): Optional<ReportService> = Optional.ofNullable(instance)
}
