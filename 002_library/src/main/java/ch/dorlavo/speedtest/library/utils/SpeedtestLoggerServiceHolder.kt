package ch.dorlavo.speedtest.library.utils

import java.util.Optional

object SpeedtestLoggerServiceHolder {
    // Backed by the shared instance kept in SpeedtestLoggerService's companion
    @JvmStatic
    var instance: SpeedtestLoggerService?
        get() = SpeedtestLoggerService.instance
        set(value) {
            // Writes through to the companion, so assigning null also clears
            // SpeedtestLoggerService.instance.
            SpeedtestLoggerService.instance = value
        }
    @JvmStatic
    fun optional(): Optional<SpeedtestLoggerService> = Optional.ofNullable(instance)
}
