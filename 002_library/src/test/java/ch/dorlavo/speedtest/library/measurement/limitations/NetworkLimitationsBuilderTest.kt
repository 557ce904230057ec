/*
 * Feeds NetworkLimitationsBuilder interface values, shaping speeds, reference-server data and VPN
 * state, and compares the codes it derives, in order. The codes helper creates an
 * InterfaceInformation for nosuch0, so only the values set here count. It then applies further
 * builder calls before reading limitations. The VPN test builds its own chain, adding server
 * information with a forced-IPv4 flag.
 */
package ch.dorlavo.speedtest.library.measurement.limitations

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode.*
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NetworkLimitationsBuilderTest {

    /**
     * Each pair becomes a setValue key and value; build then runs on the builder after the
     * interface is attached, for example to add shaping speeds.
     */
    private fun codes(vararg values: Pair<String, String>, build: NetworkLimitationsBuilder.() -> Unit = {}) =
        NetworkLimitationsBuilder.analyse()
            .withInterfaceInformation(InterfaceInformation("nosuch0").apply { values.forEach { setValue(it.first, it.second) } })
            .apply(build).limitations.map { it.code }

    @Test
    fun `link speed codes, the limited variant only with shaping speeds (bps) at or above the link (Mbps)`() {
        // A 10 Mbit/s link alone gives NLE01006; 123 is not a recognised speed and yields nothing.
        assertEquals(listOf(NLE01006), codes("speed" to "10"))
        // Shaping is in bit/s, the link in Mbit/s: 10 000 000 bit/s equals the 10 Mbit/s link,
        // which gives the limited variant NLE01106.
        assertEquals(listOf(NLE01106), codes("speed" to "10") { withShapingSpeeds(5_000_000L, 10_000_000L) })
        // 50 000 000 and 10 000 000 bit/s are both below 100 Mbit/s, so the plain NLE01005 stays.
        assertEquals(listOf(NLE01005), codes("speed" to "100") { withShapingSpeeds(50_000_000L, 10_000_000L) })
        // At 1000 Mbit/s the plain code stays even with both shaping speeds above the link.
        assertEquals(listOf(NLE01004), codes("speed" to "1000") { withShapingSpeeds(2_000_000_000L, 2_000_000_000L) })
        assertEquals(emptyList<Any>(), codes("speed" to "123"))
    }

    @Test
    fun `a WLAN measurement gets rate and signal codes instead of link codes`() {
        // The two MAC values match once case is ignored, and the WLAN codes below show the
        // interface is treated as WLAN.
        val wlan = arrayOf("macAddress" to "AA:BB:CC:DD:EE:FF", "wlanMac" to "aa:bb:cc:dd:ee:ff", "speed" to "10",
            "wlanResv" to "54", "wlanSignalPegel" to "50")
        // Rate 54 and signal 50 with shaping at 100 Mbit/s give these three codes in this order;
        // no link-speed code for speed 10 appears.
        assertEquals(listOf(NLE02004, NLE02001, NLE02003), codes(*wlan) { withShapingSpeeds(100_000_000L, 10_000_000L) })
        assertEquals(listOf(NLE02003), codes(*wlan, "wlanSignalPegel" to "51"))
        // Rate 866 and signal 80 clear every WLAN code, even with the same shaping speeds.
        assertEquals(emptyList<Any>(), codes(*wlan, "wlanResv" to "866", "wlanSignalPegel" to "80") {
            withShapingSpeeds(100_000_000L, 10_000_000L)
        })
    }

    @Test
    fun `reference server outside the ISP and slower than the shaping`() {
        // The external host's domain lies outside the listed ISP domain and the server figure is
        // 100 against shaping speeds of 1000 and 100, which gives both codes.
        assertEquals(listOf(NLE04001, NLE04002), codes {
            withRefServerData("ref.example", 100, listOf("isp.example"))
            withExternalHostname("host.other.example")
            withShapingSpeeds(1000L, 100L)
        })
        // A server figure of 1000 and a bare IPv4 address as external hostname together clear both
        // codes.
        assertEquals(emptyList<Any>(), codes {
            withRefServerData("ref.example", 1000, listOf("isp.example"))
            withExternalHostname("192.0.2.7")
            withShapingSpeeds(1000L, 100L)
        })
    }

    @Test
    fun `a VPN carrying the server's address family is a limitation, IPv6 not when IPv4 is forced`() {
        val vpn = VPNDetection.Result(VPNDetection.ResultType.VPN_CONNECTION, "tun0")
        // The server offers both families; forceIPv4 and the address given to IpAddressUtils
        // decide which family the measurement uses.
        fun vpnCodes(results: VPNDetection.Results, server: String, forceIPv4: Boolean) = NetworkLimitationsBuilder.analyse()
            .withInterfaceInformation(InterfaceInformation("nosuch0").apply { setVpn(results) })
            .withAdditionalServerInformation(Server(isIpv4 = true, isIpv6 = true), forceIPv4, IpAddressUtils(server))
            .limitations.map { it.code }
        // A VPN on IPv4 with IPv4 forced carries the measurement, so NLE06001 is given.
        assertEquals(listOf(NLE06001), vpnCodes(VPNDetection.Results(ipv4 = vpn), "127.0.0.1", true))
        assertEquals(listOf(NLE06001), vpnCodes(VPNDetection.Results(ipv6 = vpn), "::1", false))
        // The VPN is on IPv6, but forcing IPv4 keeps the measurement off it, so no code appears.
        assertEquals(emptyList<Any>(), vpnCodes(VPNDetection.Results(ipv6 = vpn), "::1", true))
    }
}
