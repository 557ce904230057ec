package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.freeUdpPort
import ch.dorlavo.speedtest.library.measurement.startUdpDaemon
import ch.dorlavo.speedtest.library.measurement.stop
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IrttMeasurementTest {
    companion object {
        /**
         * Picked when the companion initialises, before start uses it; the port is free at that
         * moment but not reserved.
         */
        private val port = freeUdpPort()
        private lateinit var server: Process

        @JvmStatic
        @BeforeAll
        fun start() {
            // -b lists two bind addresses, so one server serves both the IPv4 and the IPv6 test.
            server = startUdpDaemon(port, "irtt", "server", "-b", "127.0.0.1:$port,[::1]:$port")
        }

        @JvmStatic
        @AfterAll
        fun stopAll() = server.stop()
    }

    /**
     * By default the SystemInfo describes this machine; a test can pass another to change which
     * executable is sought.
     */
    private fun config(dir: Path, targetIp: InetAddress? = null, systemInfo: SystemInfo? = GetSystemInfo.collect(false)) =
        IrttMeasurementConfig(dir, "localhost", Duration.ofMillis(100), Duration.ofSeconds(1),
            targetIp = targetIp, port = port, systemInfo = systemInfo)

    private fun measure(dir: Path, targetIp: InetAddress? = null): IrttResultData {
        val measurement = IrttMeasurement(config(dir, targetIp)).apply { prepareMeasurement(); runMeasurement() }
        return measurement.getCurrentResult() ?: throw AssertionError("no IRTT result")
    }

    @Test
    fun `irtt server on loopback gives the statistics`(@TempDir dir: Path) {
        val data = measure(dir)

        // Preparation leaves an executable named irtt in the given directory.
        assertTrue(Files.isExecutable(dir.resolve("irtt")))
        // At least five packets sent and every one of them received.
        assertTrue(data.packetsSent!! >= 5 && data.packetsReceived == data.packetsSent, data.toString())
        assertEquals(0.0, data.packetLossPercent)
        // rtt.n must equal the received count, the minimum must be positive, and the maximum must
        // not be below the mean.
        assertTrue(data.rtt!!.n == data.packetsReceived && data.rtt!!.min!! > 0 && data.rtt!!.max!! >= data.rtt!!.mean!!)
        assertNotNull(data.ipdvRoundTrip)
    }

    @Test
    fun `an IPv6 target reaches irtt`(@TempDir dir: Path) {
        // targetIp takes the place of the name and forces the IPv6 loopback.
        val data = measure(dir, InetAddress.getByName("::1"))
        assertTrue(data.packetsReceived!! > 0, data.toString())
    }

    @Test
    fun `no executable for the system fails the preparation`(@TempDir dir: Path) {
        // no irtt.exe on this machine's PATH
        val windows = config(dir, systemInfo = SystemInfoWindows("Windows 10", "10.0", "amd64", false))
        // Preparation itself must throw, before anything runs.
        assertThrows(PerformanceException::class.java) { IrttMeasurement(windows).prepareMeasurement() }
    }
}
