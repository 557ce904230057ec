/*
 * Checks ScInternetBox's three entry points against InternetBoxStub. Each successful load must
 * return exactly the device, DSL, GPON and Ethernet values the shared helper checks, and each
 * failure must either throw PerformanceDataException or give null. One plain-HTTP stub on port 80
 * serves the whole class. The HTTPS test starts and stops its own stub on port 443, and the
 * failure test switches the shared stub to an error status and back.
 */
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import ch.dorlavo.speedtest.data.shared.PerformanceDataException
import ch.dorlavo.speedtest.stubs.InternetBoxStub
import ch.dorlavo.speedtest.stubs.ReferenceServerStub
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.nio.file.Path

class ScInternetBoxTest {

    companion object {
        // The gateway entry points always use port 80.
        private lateinit var stub: InternetBoxStub

        @JvmStatic @BeforeAll fun start() { stub = InternetBoxStub.start(80, null) }

        @JvmStatic @AfterAll fun stop() = stub.stop()
    }

    /**
     * The ?. chains turn a null result into a failing assertEquals on the first line rather than a
     * NullPointerException.
     */
    private fun assertStandInData(data: InternetBoxData?) {
        assertEquals("Internet-Box stand-in", data?.device?.model)
        assertEquals("02:00:00:00:00:01", data?.device?.macAddress)
        assertEquals(DslData("Up", 100000, 20000, 71, 62, 128, 45, "35b"), data?.dsl)
        assertEquals(GponData("XGS-PON", "O5_Operation", 7, 8500000, 8000000, 10000000, 10000000,
            -18000, 2500, 45, 3300), data?.gpon)
        assertEquals(1000, data?.eth?.maxBitRate)
    }

    @Test
    fun readsRouterThroughGatewayIp() = assertStandInData(ScInternetBox.loadUsingDefaultGatewayIP("127.0.0.1"))

    @Test
    fun baseUrlIsTrimmedOfSpacesAndTrailingSlash() =
        assertStandInData(ScInternetBox.loadUsingBaseUrl(" http://127.0.0.1:80/ "))

    /**
     * Nothing listens on 443 outside the HTTPS test, so the default-name attempt fails and the
     * data can only come from the given gateway address on the class stub's port 80.
     */
    @Test
    fun fallsBackToGatewayWhenDefaultNameFails() =
        assertStandInData(ScInternetBox.loadUsingDefaultDNSWithFallback("127.0.0.1"))

    @Test
    fun readsRouterByDefaultNameOverHttps() {
        // stubs/test-hosts maps internetbox.swisscom.ch to 127.0.0.1; nothing answers on 127.0.0.2
        val tls = InternetBoxStub.start(443, ReferenceServerStub.tlsContext(
            Path.of(System.getProperty("test.tls.keystore")), "changeit".toCharArray()))
        try {
            assertStandInData(ScInternetBox.loadUsingDefaultDNSWithFallback("127.0.0.2"))
            // useSSL = true sends the gateway call to the port 443 stub over TLS instead of the
            // plain stub on port 80.
            assertStandInData(ScInternetBox.loadUsingDefaultGatewayIP(InetAddress.getByName("127.0.0.1"), useSSL = true))
        } finally {
            tls.stop()
        }
    }

    @Test
    fun failuresThrowOrGiveNull() {
        stub.setFailStatus(500)
        try {
            assertThrows(PerformanceDataException::class.java) { ScInternetBox.loadUsingBaseUrl("http://127.0.0.1") }
        } finally {
            // The class stub is shared, so resetting it in finally keeps the 500 status from
            // reaching the other tests.
            stub.setFailStatus(0)
        }
        // Nothing is expected on port 1, and that connection failure must also surface as
        // PerformanceDataException.
        assertThrows(PerformanceDataException::class.java) { ScInternetBox.loadUsingBaseUrl("http://127.0.0.1:1") }
        // A name in the reserved .invalid domain never resolves, and the gateway entry point
        // answers that with null instead of an exception.
        assertNull(ScInternetBox.loadUsingDefaultGatewayIP("no-such-router.invalid"))
    }
}
