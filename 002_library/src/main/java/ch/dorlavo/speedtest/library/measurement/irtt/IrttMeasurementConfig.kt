/*
 * Holds the settings of an IRTT measurement and default values for its timing. validate() throws
 * PerformanceException on an empty hostname or when both IPv4 and IPv6 are forced, and returns a
 * copy in which a too-small interval or duration is replaced by the default.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import java.net.InetAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

internal val defaultIrttMeasurementConfig = IrttMeasurementConfig(
    irttCommandDirectory = Paths.get(System.getProperty("user.home"), ".dorlavo", "performance"),
    targetHostname = "irtt-target.example",
    interval = Duration.ofMillis(100),
    duration = Duration.ofSeconds(1)
)

data class IrttMeasurementConfig(
    val irttCommandDirectory: Path,
    val targetHostname: String,
    val interval: Duration,
    val duration: Duration,
    val targetIp: InetAddress? = null,
    val forceIPv4: Boolean = false,
    val forceIPv6: Boolean = false,
    val port: Int? = null,
    val systemInfo: SystemInfo? = null
) {
    @Throws(PerformanceException::class)
    fun validate(): IrttMeasurementConfig {
        // Reassigned to copies, so corrections add up and the receiver stays unchanged.
        var update = this

        if (targetHostname.isEmpty())
            throw PerformanceException("Illegal configuration: The target Hostname must not be null or empty!")

        if (forceIPv4 && forceIPv6)
            throw PerformanceException("Illegal configuration: Can't force both the usage of IPv4 and IPv6!")

        // An interval of 500 microseconds truncates to 0 ms and becomes 100 ms.
        if (interval.toMillis() < 1)
            update = update.copy(interval = defaultIrttMeasurementConfig.interval)

        // 999 ms becomes one second, while 1000 ms is kept.
        if (duration.toMillis() < 1000)
            update = update.copy(duration = defaultIrttMeasurementConfig.duration)

        return update
    }
}
