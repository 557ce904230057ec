package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.irtt.IrttTool
import ch.dorlavo.speedtest.irtt.util.LogEntry
import ch.dorlavo.speedtest.library.measurement.freeUdpPort
import ch.dorlavo.speedtest.library.measurement.startUdpDaemon
import ch.dorlavo.speedtest.library.measurement.stop
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IrttMeasurementTest {
    companion object {
        private val port = freeUdpPort()
        private lateinit var server: Process

        @JvmStatic
        @BeforeAll
        fun start() {
            server = startUdpDaemon(port, "irtt", "server", "-b", "127.0.0.1:$port,[::1]:$port")
        }

        @JvmStatic
        @AfterAll
        fun stopAll() = server.stop()
    }

    private fun measure(dir: Path, targetIp: InetAddress? = null): IrttResultData {
        val config = IrttMeasurementConfig(dir, "localhost", Duration.ofMillis(100), Duration.ofSeconds(1),
            targetIp = targetIp, port = port, systemInfo = GetSystemInfo.collect(false))
        val measurement = IrttMeasurement(config).apply { prepareMeasurement(); runMeasurement() }
        return measurement.getCurrentResult() ?: throw AssertionError("no IRTT result")
    }

    @Test
    fun `irtt server on loopback gives the statistics`(@TempDir dir: Path) {
        val data = measure(dir)

        assertTrue(Files.isExecutable(dir.resolve("irtt")))
        assertTrue(data.packetsSent!! >= 5 && data.packetsReceived == data.packetsSent, data.toString())
        assertEquals(0.0, data.packetLossPercent)
        assertTrue(data.rtt!!.n == data.packetsReceived && data.rtt!!.min!! > 0 && data.rtt!!.max!! >= data.rtt!!.mean!!)
        assertNotNull(data.ipdvRoundTrip)
    }

    @Test
    fun `an IPv6 target reaches irtt`(@TempDir dir: Path) {
        val data = measure(dir, InetAddress.getByName("::1"))
        assertTrue(data.packetsReceived!! > 0, data.toString())
    }

    @Test
    fun `a missing executable is reported through LogEntry`(@TempDir dir: Path) {
        val logs = mutableListOf<LogEntry>()
        // no irtt.exe on this machine's PATH
        val tool = IrttTool(dir, "windows", "x86_64").apply { logEntryConsumer = { logs += it } }

        assertFalse(tool.verifyOrExtract().isPresent)
        assertEquals(LogEntry.Level.ERROR, logs.single().level)
    }
}
