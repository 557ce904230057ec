package ch.dorlavo.speedtest.data.shared

/**
 * Thrown when performance data can't be retrieved or parsed.
 */
class PerformanceDataException(message: String?, cause: Throwable?) : Exception(message, cause)
