/*
 * Checks that NetworkCardSpeeds picks its Linux variant on this machine and turns ethtool and
 * other link-mode strings into Mbps.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class NetworkCardSpeedsTest {

    @Test
    fun `supported speeds of this machine's interfaces come from ethtool`() {
        val speeds = NetworkCardSpeeds.getInstance()
        assertInstanceOf(NetworkCardSpeedsLinux::class.java, speeds)
        assertNull(speeds.getSupportedSpeedsInMbpsForName("lo")) // ethtool lists no link modes for lo
        // The first non-loopback interface with a route; on a host with none the test ends here
        // without checking one.
        val iface = File("/proc/net/route").readLines().drop(1).map { it.trim().split(Regex("\\s+"))[0] }
            .firstOrNull { it != "lo" } ?: return
        val list = speeds.getSupportedSpeedsInMbpsForName(iface)
        assertNotNull(list)
        // Null entries are allowed in the list, but every speed that was parsed must be positive.
        assertTrue(list!!.filterNotNull().all { it > 0 }, "$list")
    }

    @Test
    fun `speed strings of ethtool and the other OSes give Mbps`() {
        // Comma decimals count, so "1,5 Gbps" gives 1500; auto negotiation and none give 0, while
        // 10Gbase-T and unknown text give null.
        assertEquals(
            listOf(1000, 100, 2500, 1500, 0, 0, null, null),
            listOf("1000baseT", "100baseTX", "2500base-X", "1,5 Gbps", "Auto Negotiation", "none", "10Gbase-T", "Not reported")
                .map { NetworkCardSpeeds.guessSpeedMbpsFromString(it) }
        )
    }
}
