package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.Logger

/**
 * Lazily creates, on first use, one shared log4j Logger through createLogger.
 */
object WithLogger {
    val logger: Logger by lazy {
        createLogger(WithLogger)
    }
}
