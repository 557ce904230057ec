/*
 * Checks that the shared jsonMapper reads a ServerList and ignores the unknown keys "unknown" and
 * "extra". The JSON key serverThreashold lands in serverThreshold and the testPorts string becomes
 * a list of integers. findServer returns a server only when hostname, port and test ports all fit.
 */
package ch.dorlavo.speedtest.library.data.services

import ch.dorlavo.speedtest.library.utils.jsonMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import tools.jackson.module.kotlin.readValue

class ServerListTest {

    private val json = """
        {"clientAddressInfo": {"externalIp": "127.0.0.1", "as": "AS0", "vpn": false, "unknown": 1},
         "serverList": [
           {"name": "a", "hostname": "localhost", "port": 80, "testPorts": "8080,8081", "isDefault": true,
            "serverThreashold": 0.5, "extra": "ignored"},
           {"name": "b", "hostname": "localhost", "port": 80, "testPorts": "8080, 443,,x"}
         ]}
    """

    @Test
    fun `reads the server list and finds the server whose hostname, port and test ports all match`() {
        val list = jsonMapper().readValue<ServerList>(json)
        assertEquals("AS0", list.clientAddressInfo.autonomousSystem)
        assertEquals(true, list.serverList[0].isDefault)
        assertEquals(0.5, list.serverList[0].serverThreshold)
        assertEquals(listOf(8080, 8081), list.serverList[0].testPortList)
        // Only 8080 is kept from the second server's ports: " 443", the empty entry and "x" all
        // drop out.
        assertEquals(listOf(8080), list.serverList[1].testPortList)

        // assertSame demands the list element itself. Both servers share localhost:80, so only the
        // test-port string can pick b over a.
        assertSame(list.serverList[1], list.findServer("localhost", 80, "8080, 443,,x"))
        assertNull(list.findServer("localhost", 81, "8080,8081"))
        // A null test-port string matches nothing, even though hostname and port fit both servers.
        assertNull(list.findServer("localhost", 80, null))
    }
}
