/*
 * Compares NetworkInformationTask with what this Linux machine reports about itself: the gateway,
 * addresses and ARP entry come from /proc and java.net, so the first test needs Linux with ethtool
 * and lshw and a link that is up. The other tests feed fixed speeds, lshw JSON and resolvectl text
 * straight into the parsers and need no particular machine.
 */
package ch.dorlavo.speedtest.library.utils.network

import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.NetworkInterface

class NetworkInformationTaskTest {

    /** Interface and gateway of the lowest-metric IPv4 default route, read from /proc/net/route. */
    private fun defaultRoute() = File("/proc/net/route").readLines().drop(1)
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size > 6 && it[0] != "lo" && it[1] == "00000000" && it[2] != "00000000" }
        .minByOrNull { it[6].toInt() }
        ?.let { it[0] to it[2].chunked(2).reversed().joinToString(".") { b -> b.toInt(16).toString() } }

    @Test
    fun `the task fills the interface information from this machine`() {
        // No run call follows, so every expectation below relies on the constructor finishing the
        // analysis, which isAnalyseFinished confirms at the end.
        val task = NetworkInformationTask("localhost")
        val ii = task.interfaceInformation
        val route = defaultRoute()
        // /proc/net/route holds the gateway as little-endian hex: defaultRoute splits 0100A8C0
        // into 01 00 A8 C0 and reverses it to 192.168.0.1. With no default route both sides are
        // null.
        assertEquals(route?.second, ii.defaultGatewayIpv4)
        if (route != null) {
            val nif = NetworkInterface.getByName(route.first)
            assertEquals(route.first, ii.interfaceName)
            assertTrue(nif.inetAddresses.toList().any { it.hostAddress == ii.ipv4Address })
            // Upper-case hex pairs joined by colons, such as AA:BB:CC:00:11:22; null when the
            // interface has no hardware address.
            assertEquals(nif.hardwareAddress?.joinToString(":") { "%02X".format(it) }, ii.macAddress)
            assertEquals("yes", ii.linkState) // ethtool
            val arp = File("/proc/net/arp").readLines().map { it.split(Regex("\\s+")) }.firstOrNull { it[0] == route.second }
            // The fourth column of /proc/net/arp is the hardware address; a gateway absent from
            // the ARP cache gives null on both sides.
            assertEquals(arp?.get(3), ii.defaultGatewayMac)
            val adapter = ii.networkAdapterList.single { it.name == route.first } // lshw
            assertTrue(adapter.isConnected && adapter.isUp)
        }
        assertNotEquals(VPNDetection.ResultType.UNKNOWN, ii.vpn.ipv4.type)
        if (OsCommandTask.findUnixCommand("resolvectl").isEmpty) {
            assertEquals("google.com", ii.dnsTestServer)
            assertNull(ii.dnsServerIpAddress) // nslookup is not installed
        }
        assertFalse(ii.hasWlan())
        assertTrue(task.isAnalyseFinished)
        assertFalse(NetworkInformation.NI002 in ii.info)
    }

    @Test
    fun `limitations follow the link speed and the shaping speeds, also when none are given`() {
        // A fresh task per call; the link speed is set before prepareInformation so that the
        // limitation list is built with it.
        fun codes(down: Long?, up: Long?) = NetworkInformationTask(down, up, "localhost").run {
            interfaceInformation.setValue("speed", "100")
            prepareInformation()
            interfaceInformation.limit.map { it.code }
        }
        // Without shaping speeds the codes must include NLE01005, and with 1_000_000_000 both ways
        // they must include NLE01105.
        assertTrue(NetworkLimitationCode.NLE01005 in codes(null, null))
        assertTrue(NetworkLimitationCode.NLE01105 in codes(1_000_000_000, 1_000_000_000))
    }

    @Test
    fun `a WLAN whose BSSID has no connected state prints it as not connected`() {
        val wlan = WlanInformation("home").apply { bssidList.add(BssidInformation().apply { setConnectedToBssid(null) }) }
        assertTrue("Is connected?             no" in wlan.toString())
    }

    /**
     * Reaches parseNetworkAdapter; the MAC set first is what each adapter's serial is compared
     * with to decide whether it is connected.
     */
    private class Linux : InterfaceInformationTaskLinux(false, false) {
        fun adapters(json: String) = InterfaceInformation("x").also {
            it.setValue("macAddress", "AA:BB:CC:DD:EE:FF")
            parseNetworkAdapter(json, it)
        }.networkAdapterList
    }

    @Test
    fun `lshw adapters get type, name, state from ip and connected by MAC`() {
        val (eth, wlan) = Linux().adapters(
            """[{"logicalname":"lo","serial":"aa:bb:cc:dd:ee:ff","description":"Ethernet interface",
                 "configuration":{"driver":"e1000e"},"capabilities":{"ethernet":true}},
                {"logicalname":"wlnosuch0","serial":"11:22:33:44:55:66","product":"AX200","description":"Wireless",
                 "configuration":{"wireless":"IEEE 802.11"},"capabilities":{"wireless":"Wireless-LAN"}}]"""
        )
        // The serial equals the preset MAC apart from case, so lo counts as connected; with no
        // product its name comes from description.
        assertEquals(listOf(NetworkAdapterType.ETHERNET, "Ethernet interface", "e1000e", true, true),
            listOf(eth.type, eth.deviceName, eth.deviceDriver, eth.isUp, eth.isConnected))
        // No machine has wlnosuch0, so it is neither up nor connected; a product, when present,
        // names the adapter.
        assertEquals(listOf(NetworkAdapterType.WLAN, "AX200", false, false),
            listOf(wlan.type, wlan.deviceName, wlan.isUp, wlan.isConnected))
        assertEquals(1, Linux().adapters("""{"logicalname":"lo","configuration":{},"capabilities":{}}""").size)
    }

    @Test
    fun `resolvectl output gives the DNS server of the global or default-route block, and its name`() {
        val link = listOf("Global", "       Protocols: +LLMNR -mDNS", "", "Link 2 (eth0)", "    Current Scopes: DNS",
            "         Protocols: +DefaultRoute +LLMNR", "Current DNS Server: 192.0.2.53", "       DNS Servers: 192.0.2.53")
        assertEquals("192.0.2.53", InterfaceInformationTaskLinux.getCurrentDNSServer(link))
        // A Current DNS Server in the Global block wins over the link's.
        assertEquals("192.0.2.9", InterfaceInformationTaskLinux.getCurrentDNSServer(
            listOf("Global", "Current DNS Server: 192.0.2.9") + link))
        // With no +DefaultRoute anywhere no block qualifies, so the result is null.
        assertNull(InterfaceInformationTaskLinux.getCurrentDNSServer(link.map { it.replace("+DefaultRoute", "") }))
        assertEquals("dns.example", InterfaceInformationTaskLinux.getCurrentDNSServerName(
            listOf("192.0.2.53: dns.example                      -- link: eth0", "", "-- Information acquired via protocol DNS"),
            "192.0.2.53"))
    }
}
