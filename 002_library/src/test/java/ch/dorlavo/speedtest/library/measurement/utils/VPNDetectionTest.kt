/*
 * Checks VPN detection against a plugin registered in the global PluginRegistry. On Linux the OS
 * check classifies IPv4 and IPv6 itself and never consults the plugin, while on an OS it does not
 * handle, the plugin's answer is returned. The asked counter records how often the plugin ran, and
 * the registry entry is cleared after every test so it does not leak into others.
 */
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Result
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.ResultType
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Results
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.NetworkInterface

class VPNDetectionTest {

    private var asked = 0

    @AfterEach
    fun clear() {
        PluginRegistry[PluginKey.VPNDetection] = null
    }

    private fun register() {
        PluginRegistry[PluginKey.VPNDetection] = object : VPNDetectionService {
            // The plugin always reports VPN_UP in the unclassified slot and counts each call.
            override fun check() = Results(unclassified = Result(ResultType.VPN_UP, "plugin")).also { asked++ }
        }
    }

    @Test
    fun `ip classifies IPv4 and IPv6 on Linux and the plugin is not asked`() {
        register()
        val results = VPNDetection.check()
        assertEquals(listOf(ResultType.UNKNOWN, 0), listOf(results.unclassified.type, asked))
        // without a point-to-point or VPN-named interface that is up, ip shows no VPN
        if (NetworkInterface.getNetworkInterfaces().toList()
                .none { it.isUp && (it.isPointToPoint || Regex("tun|tap|vpn|ppp|wg").containsMatchIn(it.name)) }) {
            assertEquals(listOf(ResultType.NO_VPN, ResultType.NO_VPN), listOf(results.ipv4.type, results.ipv6.type))
        }
    }

    @Test
    fun `the plugin answers when the OS check knows nothing`() {
        val osName = System.getProperty("os.name")
        fun checkOnUnknownOs() = try {
            // Setting os.name changes it for the whole JVM, so the finally block restores it even
            // if the check throws.
            System.setProperty("os.name", "SunOS")
            VPNDetection.check()
        } finally {
            System.setProperty("os.name", osName)
        }
        register()
        assertEquals(ResultType.VPN_UP, checkOnUnknownOs().unclassified.type)
        assertEquals(1, asked)
        clear()
        // With neither an OS check nor a plugin, every field keeps its default value.
        assertEquals(Results(), checkOnUnknownOs())
    }
}
