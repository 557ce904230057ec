/*
 * Provides extension helpers for getting loggers from an owner object or a name, logging at each
 * log4j level, converting between epoch milliseconds, Date and java.time values, and picking a
 * random collection element. Each message overload wraps its already-built message in a lambda and
 * hands it to the matching lambda overload. The lambda overload chooses the log4j call with or
 * without a throwable. The date conversions pass through LocalDateTime in the JVM's default zone,
 * so their results change when that zone changes.
 */
package ch.dorlavo.speedtest.library.utils

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import kotlin.random.Random
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier

/**
 * Log/Trace Functions
 */

fun Any.createSpeedtestLogger(): SpeedtestLogger = SpeedtestLoggerFactory.getLogger(javaClass)

/**
 * The getter calls createSpeedtestLogger on every read and keeps no copy here.
 */
val Any.newSpeedtestLogger: SpeedtestLogger
    get() = createSpeedtestLogger()

fun String.namedSpeedtestLogger(): SpeedtestLogger = SpeedtestLoggerFactory.getLogger(this)

/**
 * A String names the logger; any other owner gives the logger of its class.
 */
@JvmName("createSpeedtestLoggerFor")
fun createSpeedtestLogger(owner: Any): SpeedtestLogger =
    if (owner is String) owner.namedSpeedtestLogger() else owner.createSpeedtestLogger()


/**
 * Unlike the speedtest variant, which uses javaClass, this names the logger by the Kotlin
 * qualified class name.
 */
fun Any.createLogger(): Logger = LogManager.getLogger(this::class.qualifiedName)

val Any.newLogger: Logger
    get() = createLogger()

fun String.namedLogger(): Logger = LogManager.getLogger(this)

@JvmName("createLoggerFor")
fun createLogger(owner: Any): Logger = if (owner is String) owner.namedLogger() else owner.createLogger()

/**
 * Wrapping sup in a log4j Supplier means the message is built only if the level is enabled, so
 * costly messages cost nothing when tracing is off.
 */
fun Logger.traceLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) trace(Supplier { sup() }, t)
    else trace(Supplier { sup() })
}

fun Logger.debugLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) debug(Supplier { sup() }, t)
    else debug(Supplier { sup() })
}


fun Logger.infoLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) info(Supplier { sup() }, t)
    else info(Supplier { sup() })
}

fun Logger.warnLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) warn(Supplier { sup() }, t)
    else warn(Supplier { sup() })
}


fun Logger.errorLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) error(Supplier { sup() }, t)
    else error(Supplier { sup() })
}


fun Logger.fatalLog(t: Throwable? = null, sup: () -> Any) {
    if(t != null) fatal(Supplier { sup() }, t)
    else fatal(Supplier { sup() })
}

/**
 * The message is evaluated before the call, so this form gives no laziness; use the lambda
 * overload for expensive text.
 */
fun Logger.traceLog(message: Any, t: Throwable? = null) {
    traceLog(t) { message }
}

fun Logger.debugLog(message: Any, t: Throwable? = null) {
    debugLog(t) { message }
}


fun Logger.infoLog(message: Any, t: Throwable? = null) {
    infoLog(t) { message }
}

fun Logger.warnLog(message: Any, t: Throwable? = null) {
    warnLog(t) { message }
}


fun Logger.errorLog(message: Any, t: Throwable? = null) {
    errorLog(t) { message }
}


fun Logger.fatalLog(message: Any, t: Throwable? = null) {
    fatalLog(t) { message }
}


/**
 * Date and Time Functions
 */

fun Long.toLocalDateTime(): LocalDateTime {
    // The millis are read as an instant and shown as wall-clock time in the default zone, e.g. 0L
    // in a UTC+1 zone gives 1970-01-01T01:00.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
}

fun Long.toDate() : Date {
    return Date(this)
}

fun LocalDateTime.toEpochMillis() : Long {
    // In a daylight-saving overlap atZone takes the earlier offset, and in a gap it shifts the
    // time forward, so a round trip may not give back the same LocalDateTime.
    return this.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

fun Date.toLocalDateTime(): LocalDateTime? {
    return LocalDateTime.ofInstant(this.toInstant(), ZoneId.systemDefault())
}

fun Date.toLocalDate(): LocalDate? {
    return this.toLocalDateTime()?.toLocalDate()
}

fun Date.toLocalTime() : LocalTime? {
    return this.toLocalDateTime()?.toLocalTime()
}

fun LocalDateTime.toDate() : Date? {
    return Date.from(this.atZone(ZoneId.systemDefault()).toInstant())
}

/**
 * The date becomes local midnight in the default zone before conversion.
 */
fun LocalDate.toDate() : Date? {
    return this.atStartOfDay().toDate()
}

fun LocalTime.toDate() : Date? {
    // Only the time part matters; the date is a fixed placeholder that fits into a Date
    return this.atDate(LocalDate.of(1970, 1, 1)).toDate()
}


/**
 * General Functions
 */

@JvmOverloads
fun <T> getRandomCollectionEntry(list: Collection<T>, random: Random? = null) : T?  {
    // An empty collection yields null from the given generator too, so the fallback below runs and
    // also returns null.
    if(random != null) list.randomOrNull(random)?.also { return it }
    return list.randomOrNull(Random)
}
