/*
 * Runs NtpMeasurement against a chronyd started for one test only, from a config file written to
 * the temporary directory. It then runs against an address with no server and against an
 * unresolvable name. Each measurement is prepared before it runs. A silent or unresolvable target
 * must produce an invalid result, not an exception.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

import ch.dorlavo.speedtest.library.measurement.startUdpDaemon
import ch.dorlavo.speedtest.library.measurement.stop
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NtpMeasurementTest {
    private fun measure(config: NtpMeasurementConfig) =
        NtpMeasurement(config).apply { prepareMeasurement(); runMeasurement() }.getResult()

    @Test
    fun `chrony on loopback gives response times, server time and lag`(@TempDir dir: Path) {
        // NtpMeasurementConfig names a server only, so chronyd serves port 123; -x leaves the clock alone
        val conf = Files.writeString(dir.resolve("chrony.conf"), "local stratum 8\nallow 127.0.0.1\nport 123\n" +
                "bindaddress 127.0.0.1\ncmdport 0\npidfile $dir/chronyd.pid\n")
        val chronyd = startUdpDaemon(123, "/usr/sbin/chronyd", "-x", "-d", "-f", conf.toString())
        // try/finally stops chronyd even when an assertion fails, which frees port 123.
        try {
            val result = measure(NtpMeasurementConfig("127.0.0.1", numChecks = 3, timeoutSec = 2))

            assertTrue(result.isValid, result.toString())
            assertEquals(3, result.responseTimesMs.size)
            assertTrue(result.responseTimesMs.all { it > 0.0 })
            assertEquals(3, result.metaData.size)
            // Server time must be within a minute of the local clock in milliseconds, and
            // networkLag must fall between 0 and 1000.
            assertTrue(result.metaData.all { abs(it.serverTime - System.currentTimeMillis()) < 60_000 && it.networkLag in 0..1000 })
        } finally {
            chronyd.stop()
        }
    }

    @Test
    fun `no server or an unknown name gives an invalid result`() {
        val silent = measure(NtpMeasurementConfig("127.0.0.2", timeoutSec = 1))
        assertFalse(silent.isValid)
        // Unlike the silent DNS case, nothing is timed at all: no response times and no metadata.
        assertTrue(silent.responseTimesMs.isEmpty() && silent.metaData.isEmpty())

        // No timeout is given here, so the config's default applies.
        assertFalse(measure(NtpMeasurementConfig("nosuch.test")).isValid)
    }
}
