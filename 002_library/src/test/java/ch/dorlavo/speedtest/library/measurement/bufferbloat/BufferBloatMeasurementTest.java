/*
 * Runs a full bufferbloat measurement once per ping type against a local ReferenceServerStub,
 * recording every phase the listener reports. It then checks each phase's raw ping list and its
 * statistics. The listener is set before prepareMeasurement and runFullMeasurement, and all
 * results are read afterwards.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult;
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Bufferbloat measured idle, under download and under upload, with TCP or ICMP pings, against the reference server's stand-in. */
class BufferBloatMeasurementTest {

    @ParameterizedTest
    @EnumSource(BufferBloatConfiguration.Type.class)
    void threePhasesOfPings(BufferBloatConfiguration.Type type) throws Exception {
        // Control port 80, test ports 8080 and 8081, no busy ports and no TLS context;
        // try-with-resources closes the stub after the assertions.
        try (ReferenceServerStub ignored = ReferenceServerStub.start(80, List.of(8080, 8081), Set.of(), null)) {
            BufferBloatMeasurement m = new BufferBloatMeasurement(BufferBloatConfiguration.Builder.create()
                    .usingReferenceServer("localhost", new ArrayList<>(List.of(8080, 8081)))
                    .userId(7L).seriesId(1).testId(900).numberOfStreams(2, 2)
                    .numberOfPings(4).pingInterval(100).pingType(type).build());
            // CopyOnWriteArrayList lets notifyPhase add from whichever thread calls it while the
            // test thread reads the list afterwards.
            List<BufferBloatPhase> phases = new CopyOnWriteArrayList<>();
            m.setListener(new BufferBloatListener() {
                @Override
                public void notifyPhase(BufferBloatPhase phase) {
                    phases.add(phase);
                }
            });
            assertTrue(m.prepareMeasurement());
            m.runFullMeasurement();

            // Phases must arrive once each and in this order: INIT, idle, loaded by download,
            // loaded by upload.
            assertEquals(List.of(BufferBloatPhase.INIT, BufferBloatPhase.UNSATURATED,
                    BufferBloatPhase.SATURATED_DOWNLOAD, BufferBloatPhase.SATURATED_UPLOAD), phases);
            BufferBloatResult r = m.getCombinedResult();
            for (BufferBloatPhaseResult p : List.of(r.getUnsaturated(), r.getSaturatedDownload(), r.getSaturatedUpload())) {
                // The raw result's class follows the parameter: TCP gives a TcpRttResult, ICMP an
                // IcmpResult.
                List<Long> pings = type == BufferBloatConfiguration.Type.TCP
                        ? ((TcpRttResult) p.getRawResult()).getRttList() : ((IcmpResult) p.getRawResult()).getIcmpList();
                assertEquals(4, pings.size());
                // Loopback timings vary, so only orderings are checked. The median is positive and
                // not above max, the mean is not above max, and the 25th, 75th and 99th
                // percentiles never decrease.
                assertTrue(p.getMedian() > 0 && p.getMedian() <= p.getMax() && p.getMean() <= p.getMax(), p.toString());
                assertTrue(p.getPercentile25() <= p.getPercentile75() && p.getPercentile75() <= p.getPercentile99(), p.toString());
            }
            // Both saturation directions must actually have moved bytes.
            assertTrue(m.getDownloadResults().getAllTransferredBytes() > 0);
            assertTrue(m.getUploadResults().getAllTransferredBytes() > 0);
        }
    }
}
