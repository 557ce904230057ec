package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.startUdpDaemon
import ch.dorlavo.speedtest.library.measurement.stop
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import org.xbill.DNS.Type

class DnsMeasurementTest {
    companion object {
        private lateinit var dnsmasq: Process

        @JvmStatic
        @BeforeAll
        fun start() {
            // DnsMeasurementConfig names a server only, so dnsmasq listens on port 53, knows one name and asks no one
            dnsmasq = startUdpDaemon(53, "/usr/sbin/dnsmasq", "-k", "-C", "/dev/null", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--pid-file=", "--user=root",
                "--address=/dnstest.test/127.0.0.9", "--address=/dnstest.test/::9", "--txt-record=dnstest.test,hello")
        }

        @JvmStatic
        @AfterAll
        fun stopAll() = dnsmasq.stop()
    }

    /**
     * apply returns the measurement, so the chain prepares it, runs it and then takes its result.
     */
    private fun measure(config: DnsMeasurementConfig) =
        DnsMeasurementExt(config).apply { prepareMeasurement(); runMeasurement() }.getResult()

    @Test
    fun `system resolver times two lookups of a hosts-file name`() {
        // localhost is answered from the hosts file, so no DNS server takes part.
        val config = MeasurementConfiguration().apply { referenceServer = "localhost"; dnsResolveTarget = "localhost" }
        val result = DnsMeasurement(config).apply { prepareMeasurement(); runMeasurement() }.getResult()

        assertTrue(result.isValid && result.dnsTime1st > 0 && result.dnsTime2nd > 0)
        assertEquals("127.0.0.1", result.dnsResolveIp.hostAddress)
        assertNull(result.dnsServerAddress) // nslookup is not installed

        // IPv4 forced, but the reference server has only an IPv6 address
        val v6Only = MeasurementConfiguration().apply { referenceServer = "::1"; setForceIpv4(true) }
        // The failure is expected in prepareMeasurement already, before any lookup runs.
        assertThrows(PerformanceException::class.java) { DnsMeasurement(v6Only).prepareMeasurement() }
    }

    @ParameterizedTest
    @EnumSource(DnsType::class, names = ["A", "AAAA", "TXT"])
    fun `dnsmasq answers each record type`(type: DnsType) {
        // numChecks = 2 matches the two response times checked below.
        val result = measure(DnsMeasurementConfig("127.0.0.1", "dnstest.test", numChecks = 2, dnsType = type, timeoutSec = 2))

        assertTrue(result.isValid, result.toString())
        assertEquals("127.0.0.1", result.dnsServerIp)
        assertEquals(2, result.responseTimesMs.size)
        assertTrue(result.responseTimesMs.all { it > 0.0 })
        // metaData is a list of record lists; the first must hold exactly one record.
        val records = result.metaData.first()
        when (type) {
            DnsType.A -> assertEquals("127.0.0.9", records.single().address)
            // Java prints the answer ::9 in full uncompressed IPv6 form.
            DnsType.AAAA -> assertEquals("0:0:0:0:0:0:0:9", records.single().address)
            else -> assertTrue(records.single().type == Type.TXT && records.single().address == null)
        }
    }

    @Test
    fun `unknown name and silent server give timed but invalid results`() {
        // The single response time shows the default is one query. dnsmasq has no record for this
        // name and nowhere to ask, so the answer is timed but the result is invalid and has no
        // records.
        val unknown = measure(DnsMeasurementConfig("127.0.0.1", "nosuch.test", timeoutSec = 2))
        assertFalse(unknown.isValid)
        assertEquals(1, unknown.responseTimesMs.size)
        assertTrue(unknown.metaData.isEmpty())

        DatagramSocket(InetSocketAddress("127.0.0.2", 53)).use {
            val silent = measure(DnsMeasurementConfig("127.0.0.2", "dnstest.test", timeoutSec = 1))
            assertFalse(silent.isValid)
            assertTrue(silent.responseTimesMs.single() >= 900.0, silent.toString())
            assertTrue(silent.metaData.isEmpty())
        }
    }
}
