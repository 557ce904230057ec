/*
 * Runs the traceroute measurement against the loopback address and checks both the hops it parses
 * and the command it launches. Each measurement is prepared before it is run, and its hop list is
 * read only afterwards.
 */
package ch.dorlavo.speedtest.library.measurement.traceroute

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class TraceRouteMeasurementTest {

    @Test
    fun `traces the route to 127_0_0_1 as one hop with three times`() {
        val m = TraceRouteMeasurement(MeasurementConfiguration().apply { referenceServer = "127.0.0.1" })
        m.prepareMeasurement()
        m.runMeasurement()
        val hops = m.result.traceHopList
        assertEquals(1, hops.size, "$hops")
        assertEquals(1L, hops[0].hop)
        assertEquals("127.0.0.1", hops[0].hopIp)
        assertEquals(3, hops[0].icmpTimes.size)
        assertTrue(hops[0].icmpTimes.all { it > 0 })
    }

    @Test
    fun `waits the measured round trip plus 100 ms per probe, in whole seconds`() {
        // the command the measurement runs is logged on stdout
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush sends each printed line to the buffer at once, and the finally block restores
        // the real stdout even if the measurement throws.
        System.setOut(PrintStream(out, true))
        try {
            TraceRouteMeasurement(MeasurementConfiguration().apply { referenceServer = "127.0.0.1" }, 250)
                .apply { prepareMeasurement(); runMeasurement() }
        } finally {
            System.setOut(stdout)
        }
        // With 250 passed as the round trip, 250 + 100 = 350 ms must come out as a wait of 1 whole
        // second, not 0. The \S* lets the executable carry any path.
        assertTrue(Regex("""executing process: \[\S*traceroute, -w, 1,""").containsMatchIn(out.toString()), out.toString())
    }
}
