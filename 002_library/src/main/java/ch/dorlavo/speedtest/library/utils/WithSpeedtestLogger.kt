package ch.dorlavo.speedtest.library.utils

/**
 * Lazily creates, on first use, one shared SpeedtestLogger through createSpeedtestLogger.
 */
object WithSpeedtestLogger {
    val logger: SpeedtestLogger by lazy {
        createSpeedtestLogger(WithSpeedtestLogger)
    }
}
