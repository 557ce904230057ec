package ch.dorlavo.speedtest.library.utils

import java.util.Optional

object SpeedtestLoggerServiceHolder {
    // Backed by the plugin kept in PluginRegistry under PluginKey.SpeedtestLogger
    @JvmStatic
    var instance: SpeedtestLoggerService?
        get() = PluginRegistry[PluginKey.SpeedtestLogger]
        set(value) {
            // Writes through to the registry, so assigning null also clears the plugin.
            PluginRegistry[PluginKey.SpeedtestLogger] = value
        }
    @JvmStatic
    fun optional(): Optional<SpeedtestLoggerService> = Optional.ofNullable(instance)
}
