package ch.dorlavo.speedtest.library.utils

/**
 * Supplies SpeedtestLogger instances, looked up by class or by name.
 */
interface SpeedtestLoggerService {
    fun getLogger(clazz: Class<*>): SpeedtestLogger
    fun getLogger(name: String): SpeedtestLogger
}
