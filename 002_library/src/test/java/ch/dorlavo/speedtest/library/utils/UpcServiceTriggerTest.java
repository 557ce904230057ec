/*
 * Starts a remote trace on the reference services, ends it, and reads back the access information
 * and signal-to-noise data it produced, then tries lookups that must fail. The id returned by the
 * start call names the trace in every later call, and the ids set on the configuration are part of
 * every request.
 */
package ch.dorlavo.speedtest.library.utils;

import static org.junit.jupiter.api.Assertions.*;

import ch.dorlavo.speedtest.library.data.model.UpcAccessInfo;
import ch.dorlavo.speedtest.library.data.model.UpcSNRInfo;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import ch.dorlavo.speedtest.stubs.ReferenceServicesStub;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The UPC trace is started and ended on the reference server (stand-in on 443) and its data read. */
class UpcServiceTriggerTest {

    @Test
    void triggeredTraceGivesAccessInfoAndSnr() throws Exception {
        ReferenceServicesStub stub = ReferenceServicesStub.start(443, 80, ReferenceServerStub.tlsContext(
                Path.of(System.getProperty("test.tls.keystore")), "changeit".toCharArray()));
        try {
            MeasurementConfiguration c = new MeasurementConfiguration();
            c.setReferenceServer("localhost");
            c.setUserId(42); c.setTestSeriesId(3); c.setTestId(7);
            // true starts the trace and false ends it, and both calls return the same id.
            String id = UpcServiceTrigger.triggerRemoteMeasurement(c, true);
            assertNotNull(id);
            // The 30 ms pause is what makes the reported duration at least 30.
            Thread.sleep(30);
            assertEquals(id, UpcServiceTrigger.triggerRemoteMeasurement(c, false));

            UpcAccessInfo access = UpcAccessInfo.fromRawData(UpcServiceTrigger.collectRemoteAccessInfo(c, id));
            assertTrue(access.isSuccess(), access.getRawData());
            assertEquals(id, access.getAccessId());
            assertEquals(3011, access.getPostalCode());
            assertEquals(1000000, access.getAccessProfileDownload());
            assertEquals("CMTS", access.getTopologyChain().get(1).getType());

            UpcSNRInfo snr = UpcSNRInfo.fromRawData(UpcServiceTrigger.collectRemoteSNR(c, id));
            assertTrue(snr.isSuccess(), snr.getRawData());
            assertTrue(snr.getDuration() >= 30, snr.getRawData());
            assertEquals(38.5, snr.getDownstreamChannel().get(0).getSnr());
            assertEquals("64QAM", snr.getUpstreamChannel().get(0).getModulation());

            // unknown id or user, no id, unreadable data
            assertNull(UpcServiceTrigger.collectRemoteSNR(c, "42-3-8"));
            assertNull(UpcServiceTrigger.collectRemoteAccessInfo(c, null));
            // Changing only the user id makes the start call return null.
            c.setUserId(99);
            assertNull(UpcServiceTrigger.triggerRemoteMeasurement(c, true));
            // Raw data that is not in the expected format parses to an unsuccessful result instead
            // of throwing.
            assertFalse(UpcSNRInfo.fromRawData("<html>").isSuccess());
        } finally {
            stub.stop();
        }
    }
}
