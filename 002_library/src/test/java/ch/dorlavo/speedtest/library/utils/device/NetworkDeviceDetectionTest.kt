/*
 * Runs router detection over a fixed hosts table and checks that only a name resolving to a local
 * IPv4 address yields a device.
 */
package ch.dorlavo.speedtest.library.utils.device

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NetworkDeviceDetectionTest {

    @Test
    fun `a router name resolving to a local IPv4 address is detected, others are not`() {
        // stubs/test-hosts: fritz.box -> 127.0.0.5, speedport.ip -> ::1 only, the other names do not resolve
        val detected = NetworkDeviceDetection().detectedNetworkDeviceList.associateBy { it.deviceUrl }
        assertEquals("127.0.0.5", detected["fritz.box"]?.deviceIpv4Address?.hostAddress)
        // associateBy holds only detected devices, so a name with only an IPv6 address, or with
        // none, gives null.
        assertEquals(listOf(null, null), listOf(detected["speedport.ip"], detected["tplinklogin.net"]))
    }
}
