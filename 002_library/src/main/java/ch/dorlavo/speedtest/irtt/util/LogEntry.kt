/*
 * Levels are ordered TRACE to FATAL by ordinal, and the level may be null.
 */
package ch.dorlavo.speedtest.irtt.util

/**
 * A message of the IRTT tool, handed to its log entry consumer.
 */
data class LogEntry(val level: Level?, val message: String, val throwable: Throwable? = null) {
    enum class Level { TRACE, DEBUG, INFO, WARN, ERROR, FATAL }
}
