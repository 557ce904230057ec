/*
 * Pings the IPv4 and IPv6 loopback addresses through both IcmpMeasurement entry points,
 * runMeasurement and runMeasurementRaw. The target is given either as a name in referenceServer or
 * as a resolved address in referenceServerIp. Every run must yield three replies, their TTLs and
 * jitter, with nothing lost. Unresolvable, malformed or missing targets must throw
 * PerformanceException.
 */
package ch.dorlavo.speedtest.library.measurement.icmp

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress

class IcmpMeasurementTest {

    /**
     * Three pings 20 ms apart per run. An argument left null leaves its field null, and the last
     * failure case relies on both being null.
     */
    private fun measurement(server: String? = null, ip: String? = null) = IcmpMeasurement(MeasurementConfiguration().apply {
        referenceServer = server
        referenceServerIp = ip?.let { InetAddress.getByName(it) }
        numberOfIcmpResponseTimeTests = 3
        icmpRttIntervalMs = 20
    })

    @Test
    fun `pings 127_0_0_1 and IPv6 loopback through runMeasurement and runMeasurementRaw`() {
        val runs = listOf(
            measurement(server = "127.0.0.1").apply { runMeasurement() },
            measurement(ip = "::1").apply { runMeasurement() },
            measurement(server = "127.0.0.1").apply { runMeasurementRaw() },
            measurement(server = "::1").apply { runMeasurementRaw() },
        )
        for (r in runs.map { it.result }) {
            assertTrue(r.isValid, "$r")
            assertEquals(3, r.icmpList.size)
            assertTrue(r.icmpList.all { it > 0 }, "${r.icmpList}")
            // Loopback replies carry TTL 64, the local stack's default.
            assertEquals(listOf(64L, 64L, 64L), r.ttlList)
            // One jitter value per neighbouring pair of pings, so three pings give two.
            assertEquals(2, r.jitterList.size)
            assertTrue(r.jitterList.all { it >= 0 })
            assertFalse(r.isPacketLoss)
            assertEquals(0, r.lostPackets)
        }
    }

    @Test
    fun `an unresolvable name, a target with a space and no target at all fail`() {
        assertThrows<PerformanceException> { measurement(server = "nosuchhost.invalid").runMeasurement() }
        // The raw path must reject a target that contains a space.
        assertThrows<PerformanceException> { measurement(server = "127.0.0.1 -c 9").runMeasurementRaw() }
        assertThrows<PerformanceException> { measurement().runMeasurementRaw() }
    }
}
