/*
 * Exercises the reachability helpers and the combined check against loopback listeners: a shared
 * socket on port 80, one on a free test port, and a port number with no listener. Names ending in
 * .invalid never resolve, so they produce DNS failures. check() builds a configuration in which
 * everything resolves to loopback except the public host, so each test can break one part and read
 * which status ReachabilityCheck reports.
 */
package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.reachability.Reachability.Result
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck.Configuration
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck.IPCheckConfiguration
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck.IPCheckStatus
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck.Status
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket

class ReachabilityTest {

    companion object {
        // port 80 (dorlavo host, server, IP check) and a test port, accepting on every address
        private lateinit var http: ServerSocket
        private lateinit var test: ServerSocket
        private var closedPort = 0

        @BeforeAll @JvmStatic fun start() {
            http = ServerSocket(80)
            test = ServerSocket(0)
            // Binding port 0 and closing the socket at once yields a port number with no listener,
            // which is used for refused connections.
            closedPort = ServerSocket(0).use { it.localPort }
        }

        @AfterAll @JvmStatic fun stop() {
            http.close()
            test.close()
        }
    }

    private val unknown = "nosuchhost.invalid"

    /**
     * The public host and the public ICMP name never resolve, so the public part of every check
     * fails and only the dorlavo side can succeed.
     */
    private fun check(host: String? = "localhost", ports: String = "${test.localPort}", dorlavo: String = "localhost", icmpDorlavo: String? = null) =
        ReachabilityCheck.execute(Configuration(
            dorlavoHost = dorlavo, server = Server(hostname = host, testPorts = ports), useTls = false,
            publicHost = unknown, icmpPublicString = unknown, icmpDorlavo = InetAddress.getByName("localhost"),
            icmpDorlavoString = icmpDorlavo, dorlavoAddress = InetAddress.getByName("127.0.0.1")))

    @Test
    fun `reachability of names, addresses, ports and ping`() {
        assertEquals(Result.SUCCESS, Reachability.urlIsReachable("localhost", test.localPort))
        assertEquals(Result.IP_CONNECTIVITY_FAILED, Reachability.urlIsReachable("localhost", closedPort))
        assertEquals(Result.DNS_RESOLUTION_FAILED, Reachability.urlIsReachable(unknown))
        // With no port given, the address check reaches ::1 through the port 80 socket, which
        // accepts on every address.
        assertEquals(Result.SUCCESS, Reachability.addressIsReachable(InetAddress.getByName("::1")))
        assertEquals(Result.IP_CONNECTIVITY_FAILED, Reachability.addressIsReachable(InetAddress.getByName("::1"), closedPort))
        assertEquals(Result.SUCCESS, Reachability.urlIsResolvable("localhost").first)
        assertEquals(Result.DNS_RESOLUTION_FAILED to emptyList<InetAddress>(), Reachability.urlIsResolvable(unknown))
        assertEquals(Result.SUCCESS, Reachability.serverIsReachable(Server(hostname = "localhost")))
        // A server without a hostname, like one without test ports, is a configuration error
        // rather than a failed connection.
        assertEquals(Result.INVALID_CONFIGURATION, Reachability.serverIsReachable(Server()))
        assertEquals(Result.SUCCESS, Reachability.randomServerTestPortIsReachable(Server(hostname = "localhost", testPorts = "${test.localPort}")))
        assertEquals(Result.INVALID_CONFIGURATION, Reachability.randomServerTestPortIsReachable(Server(hostname = "localhost")))
        assertEquals(Result.SUCCESS, Reachability.hostIsIcmpReachable("127.0.0.1"))
        // An unresolvable name is reported as an ICMP failure, not a DNS one.
        assertEquals(Result.ICMP_CONNECTIVITY_FAILED, Reachability.hostIsIcmpReachable(unknown))
        // ping refuses a broadcast address and prints nothing on stdout
        assertEquals(Result.ICMP_CONNECTIVITY_FAILED, Reachability.hostIsIcmpReachable("127.255.255.255"))
    }

    @Test
    fun `execute names the failing part`() {
        assertEquals(Status.SUCCESS, check())
        // Only the test port refuses the connection, so the failure is put on the ports.
        assertEquals(Status.NO_IP_REFSYSTEM_PORTS, check(ports = "$closedPort"))
        // The server name fails to resolve while the dorlavo name still does, which gives a
        // partial DNS failure.
        assertEquals(Status.PARTIAL_DNS_DORLAVO, check(host = unknown))
        // nothing resolves: the ping to the dorlavo address (given as an InetAddress) still answers
        assertEquals(Status.NO_DNS_INTERNET_OK_PUB_UNREACHABLE, check(host = unknown, dorlavo = unknown))
        // nor does ping answer: the dorlavo address (given as an InetAddress only) still connects on port 80
        assertEquals(Status.NO_DNS_INTERNET_OK_PUB_UNREACHABLE, check(host = unknown, dorlavo = unknown, icmpDorlavo = unknown))
        // A missing hostname or an empty port list is rejected as configuration.
        assertEquals(Status.INVALID_CONFIGURATION, check(host = null))
        assertEquals(Status.INVALID_CONFIGURATION, check(ports = ""))
    }

    @Test
    fun `IP check tells which address family connects`() {
        val v4 = InetAddress.getByName("127.0.0.1")
        // The IPv4 address is passed first and a name fourth. Both families connect here; only
        // IPv4 connects when the name does not resolve; neither connects when the address is null
        // and both names fail.
        assertEquals(IPCheckStatus.BOTH_OK, ReachabilityCheck.executeIPCheck(IPCheckConfiguration(v4, null, null, "::1", false)))
        assertEquals(IPCheckStatus.IPV4_OK, ReachabilityCheck.executeIPCheck(IPCheckConfiguration(v4, null, null, unknown, false)))
        assertEquals(IPCheckStatus.BOTH_NOK, ReachabilityCheck.executeIPCheck(IPCheckConfiguration(null, unknown, null, unknown, false)))
    }
}
