/*
 * Looks up the mobile subscription of two public IPs through the reference services started on
 * ports 443 and 80, reusing one lookup object for both. A known IP makes the request return true
 * and fills in the subscription data, while an unknown one returns false.
 */
package ch.dorlavo.speedtest.library.subscription.mobile;

import static org.junit.jupiter.api.Assertions.*;

import ch.dorlavo.speedtest.library.subscription.configuration.SubscriptionConfiguration;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import ch.dorlavo.speedtest.stubs.ReferenceServicesStub;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The subscription of a public IP is read from the reference server (stand-in on 80). */
class MobileSubscriptionTest {

    @Test
    void knownIpGivesSubscriptionAndUnknownGivesFalse() throws Exception {
        // The TLS context is built from the keystore named by the test.tls.keystore system
        // property, which the test run must set.
        ReferenceServicesStub stub = ReferenceServicesStub.start(443, 80, ReferenceServerStub.tlsContext(
                Path.of(System.getProperty("test.tls.keystore")), "changeit".toCharArray()));
        try {
            SubscriptionConfiguration config = new SubscriptionConfiguration();
            config.setReferenceServer("localhost");
            config.setPublicIp("198.51.100.18");
            MobileSubscriptionSwisscom lookup = new MobileSubscriptionSwisscom();
            assertTrue(lookup.requestMobileSubscription(config));
            assertEquals("NR", lookup.getMobileSubscriptionData().getRadioAccessTechnology());
            assertEquals("ROAMING", lookup.getMobileSubscriptionData().getRoamingStatus());
            assertEquals(2000, lookup.getMobileSubscriptionData().getMaximumBitRateDownload());

            config.setPublicIp("198.51.100.99");
            assertFalse(lookup.requestMobileSubscription(config));
        } finally {
            // Stopping in finally frees both ports even when an assertion fails.
            stub.stop();
        }
    }
}
