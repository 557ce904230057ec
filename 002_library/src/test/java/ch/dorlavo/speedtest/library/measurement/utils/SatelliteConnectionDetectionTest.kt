/*
 * Checks satellite-link detection end to end on loopback, and through its pure classification of
 * two round-trip times given in nanoseconds.
 */
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection.Result
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket

class SatelliteConnectionDetectionTest {

    private val ms = 1_000_000L

    @Test
    fun `a loopback connection is not a satellite one`() {
        // A listener on port 80 stays open while the loopback check runs, and binding that port
        // needs the privilege to do so.
        ServerSocket(80).use {
            assertEquals(Result.NOT_DETECTED, SatelliteConnectionDetection.check("127.0.0.1", 3))
        }
        assertEquals(Result.UNKNOWN, SatelliteConnectionDetection.check("nosuchhost.invalid", 1))
    }

    @Test
    fun `satellite when TCP answers within 10 ms and ICMP takes 400 ms longer`() {
        // With a second value of 5 ms, it is within 10 ms and 600 − 5 = 595 ms exceeds 400 ms. A
        // second value of 11 ms breaks the first bound, and 300 − 5 = 295 ms breaks the second.
        assertEquals(Result.SATELLITE_GEO, SatelliteConnectionDetection.classifyRttResultsNs(600 * ms, 5 * ms))
        assertEquals(Result.NOT_DETECTED, SatelliteConnectionDetection.classifyRttResultsNs(600 * ms, 11 * ms))
        assertEquals(Result.NOT_DETECTED, SatelliteConnectionDetection.classifyRttResultsNs(300 * ms, 5 * ms))
    }
}
