/*
 * Builds a WLAN scan, asks GetGeoLocation for a position and compares the answer with what
 * GeoLocationStub serves over TLS on loopback port 443, using the key store named by the
 * test.tls.keystore system property. The finally block stops the server even when an assertion
 * fails, so the port is free for the next run.
 */
package ch.dorlavo.speedtest.library.utils.location;

import static org.junit.jupiter.api.Assertions.*;

import ch.dorlavo.speedtest.library.utils.network.BssidInformation;
import ch.dorlavo.speedtest.library.utils.network.WlanInformation;
import ch.dorlavo.speedtest.stubs.GeoLocationStub;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The access points of a WLAN scan are posted to the geolocation service (its stand-in on 443). */
class GetGeoLocationTest {

    static BssidInformation ap(String mac, String channel, boolean real) {
        BssidInformation b = new BssidInformation();
        b.setBssid(mac);
        b.setChannel(channel);
        b.setIsRealBSSID(real);
        return b;
    }

    @Test
    void locationFromKnownAccessPointsAndNullWhenNoneIsKnown() throws Exception {
        GeoLocationStub stub = GeoLocationStub.start(443, ReferenceServerStub.tlsContext(
                Path.of(System.getProperty("test.tls.keystore")), "changeit".toCharArray()));
        try {
            WlanInformation wlan = new WlanInformation("home");
            // known to the stand-in: :01 and :02 are sent; :03 is not real and its twin has no channel, both skipped
            wlan.getBssidList().addAll(List.of(ap("02:1a:11:00:00:01", "36,40", true), ap("02:1A:11:00:00:02", "6", true),
                    ap("02:1A:11:00:00:03", "11", false), ap("02:1A:11:00:00:03", null, true), ap("02:00:00:00:00:99", "1", true)));
            GeoLocation location = new GetGeoLocation(List.of(wlan)).getGeoLocation(true);
            // GeoLocationStub averages latitude, longitude and accuracy over the MACs it knows, so
            // the two hits give lat 46.9485 and lng 7.4484. The lower-case first MAC still matches
            // because the stub upper-cases both keys.
            assertEquals((46.9480 + 46.9490) / 2, location.getLocation().getLat(), 1e-6);
            assertEquals((7.4474 + 7.4494) / 2, location.getLocation().getLng(), 1e-6);
            assertEquals(40.0, location.getAccuracy(), 1e-6);

            WlanInformation unknown = new WlanInformation("cafe");
            unknown.getBssidList().add(ap("02:00:00:00:00:98", "1", true));
            // With no known MAC the stub answers 404, and getGeoLocation is expected to turn that
            // into null rather than throw.
            assertNull(new GetGeoLocation(List.of(unknown)).getGeoLocation(true));
        } finally {
            stub.stop();
        }
    }
}
