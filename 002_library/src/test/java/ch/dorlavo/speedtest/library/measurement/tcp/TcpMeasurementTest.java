/*
 * Drives the TCP download, upload, response-time and first-connect measurements against a local
 * ReferenceServerStub or hand-written loopback servers. It also checks the per-stream Web10G
 * tables and result recalculation. Each config from the helper gets a new test id, two streams
 * each way and one duration for both directions. Each measurement is prepared before it runs, and
 * results are read afterwards. Several tests bind port 80 themselves, as does the stub, so the
 * tests cannot run at the same time.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.web10g.Web10GResults;
import ch.dorlavo.speedtest.library.utils.web10g.Web10GStreamCombiner;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TCP download, upload, response time and first connect, also over TLS, and the streams' Web10G tables, against the
 * reference server's stand-in on localhost (control port 80, test ports 8080/8081).
 */
class TcpMeasurementTest {

    /**
     * Test ports the stub serves; config copies them into a mutable list.
     */
    private static final List<Integer> PORTS = List.of(8080, 8081);
    /**
     * Incremented before use, so the first config gets test id 101 and every later one a new id.
     */
    private static final AtomicInteger TEST_ID = new AtomicInteger(100);

    /**
     * busy lists the test ports the stub treats as occupied. With tls, the stub gets a TLS context
     * built from the keystore at the path in the test.tls.keystore system property.
     */
    private static ReferenceServerStub stub(boolean tls, Integer... busy) throws Exception {
        return ReferenceServerStub.start(80, PORTS, Set.of(busy), !tls ? null
                : ReferenceServerStub.tlsContext(Path.of(System.getProperty("test.tls.keystore")), "changeit".toCharArray()));
    }

    /**
     * One duration for download and upload, two streams each way; https selects TLS toward the
     * stub.
     */
    private static MeasurementConfiguration config(int durationMs, boolean https) {
        MeasurementConfiguration c = new MeasurementConfiguration();
        c.setReferenceServer("localhost");
        c.setTestPortList(new ArrayList<>(PORTS));
        c.setUserId(7);
        c.setTestSeriesId(11);
        c.setTestId(TEST_ID.incrementAndGet());
        c.setDownloadDuration(durationMs);
        c.setUploadDuration(durationMs);
        c.setNumberOfParallelDownloadStreams(2);
        c.setNumberOfParallelUploadStreams(2);
        c.setHttps(https);
        return c;
    }

    @Test
    void downloadWithLiveListenersAndTheStreamsWeb10GTables() throws Exception {
        try (ReferenceServerStub ignored = stub(false)) {
            MeasurementConfiguration c = config(1000, false);
            TcpDownloadMeasurement m = new TcpDownloadMeasurement(c);
            List<Long> rates = new CopyOnWriteArrayList<>();
            List<Long> bytes = new CopyOnWriteArrayList<>();
            // Listeners collect live data-rate and byte reports into CopyOnWriteArrayLists, which
            // the test reads once the run is over.
            m.setDataRateListener(rates::add);
            m.setBytesListener(bytes::add);
            m.prepareMeasurement();
            m.runMeasurement();

            TcpDownloadResult r = m.getResult();
            assertTrue(r.isValid());
            // The public IP reported by the server during preparation is kept in the config's
            // remote values and must be a loopback address.
            assertTrue(InetAddress.getByName(c.getRemoteValues().getPublicIp()).isLoopbackAddress());
            assertEquals(2, r.getStreamResults().size());
            r.getStreamResults().forEach(s -> assertTrue(s.getDownloadTransferredBytes() > 0));
            assertTrue(r.getDataRateAvg() > 10_000_000L, "rate " + r.getDataRateAvg());
            // The average is total bytes times 8000 divided by test duration, in integer
            // arithmetic. For example, 2 500 000 bytes over 1000 gives 20 000 000 bit/s.
            assertEquals(r.getAllTransferredBytes() * 8000 / r.getTestDuration(), r.getDataRateAvg());
            assertTrue(rates.stream().anyMatch(v -> v > 0), "rates " + rates);
            long reported = bytes.stream().mapToLong(Long::longValue).sum();
            // The bytes listener may report less than the final total, but never more.
            assertTrue(reported > 0 && reported <= r.getAllTransferredBytes(), "bytes " + bytes);

            List<Web10GResults> tables = new ArrayList<>();
            // One Web10G table per download stream, looked up by stream index; true selects
            // download.
            for (int stream = 0; stream < 2; stream++) {
                tables.add(Web10GResults.retrieveUsingConfig(c, true, stream).orElseThrow());
            }
            // The tables' remote ports are the client's local stream ports, and the local port is
            // the test port.
            assertEquals(Set.copyOf(r.getLocalPortList()),
                    tables.stream().map(Web10GResults::getRemotePort).collect(Collectors.toSet()));
            assertEquals(c.getTestPort(), tables.get(0).getLocalPort());
            Web10GResults sum = Web10GStreamCombiner.Companion.combine(tables).orElseThrow();
            assertEquals(11, sum.getAsTable().size());
            // DataOctetsOut of the combined table is the plain sum of the two streams' final
            // values.
            assertEquals(tables.get(0).getFinalValue("DataOctetsOut").orElseThrow()
                            + tables.get(1).getFinalValue("DataOctetsOut").orElseThrow(),
                    sum.getFinalValue("DataOctetsOut").orElseThrow());
            // Only the download ran, so an upload lookup comes back empty.
            assertTrue(Web10GResults.retrieveUsingConfig(c, false, 0).isEmpty(), "no upload stream ran");
        }
    }

    @Test
    void uploadMergesTheServersResults() throws Exception {
        try (ReferenceServerStub ignored = stub(false)) {
            TcpUploadMeasurement m = new TcpUploadMeasurement(config(1000, false));
            m.prepareMeasurement();
            m.runMeasurement();

            TcpUploadResult r = m.getResult();
            // isAvailableServerResults means the server's own figures for the upload were obtained
            // and merged.
            assertTrue(r.isValid() && r.isAvailableServerResults());
            assertEquals(2, r.getStreamResults().size());
            assertTrue(r.getDataRateAvg() > 10_000_000L, "rate " + r.getDataRateAvg());
            String server = r.getAllTransferredBytesServer() + " B, " + r.getDataRateMinServer() + "-" + r.getDataRateMaxServer()
                    + " bit/s, client " + r.getAllTransferredBytes() + " B";
            // Server and client byte counts must differ by less than a fifth of the client's; for
            // example, 10 000 000 client bytes allow a gap below 2 000 000.
            assertTrue(Math.abs(r.getAllTransferredBytesServer() - r.getAllTransferredBytes()) < r.getAllTransferredBytes() / 5, server);
            assertTrue(r.getDataRateAvgServer() > 10_000_000L, server);
            assertTrue(0 < r.getDataRateMinServer() && r.getDataRateMinServer() <= r.getDataRateMaxServer(), server);
        }
    }

    @Test
    void downloadAndUploadOverTls() throws Exception {
        // One TLS stub serves both directions; each measurement gets its own config and test id.
        try (ReferenceServerStub ignored = stub(true)) {
            TcpDownloadMeasurement d = new TcpDownloadMeasurement(config(1000, true));
            d.prepareMeasurement();
            d.runMeasurement();
            assertTrue(d.getResult().isValid() && d.getResult().getAllTransferredBytes() > 0);

            TcpUploadMeasurement u = new TcpUploadMeasurement(config(1000, true));
            u.prepareMeasurement();
            u.runMeasurement();
            assertTrue(u.getResult().isValid() && u.getResult().isAvailableServerResults());
            assertTrue(u.getResult().getAllTransferredBytesServer() > 0);
        }
    }

    @Test
    void responseTimeAndFirstConnectTimes() throws Exception {
        try (ReferenceServerStub ignored = stub(false)) {
            MeasurementConfiguration c = config(1000, false);
            // 50 ms between response-time samples.
            c.setTcpRttIntervalMs(50);
            TcpResponseTimeMeasurement rtt = new TcpResponseTimeMeasurement(c);
            rtt.prepareMeasurement();
            rtt.runMeasurement();
            TcpRttResult r = rtt.getResult();
            assertTrue(r.isValid());
            // Response time is taken on the control port 80, not on a test port.
            assertEquals(80, r.getTestPort());
            // The default sample count gives five samples and four jitter values between
            // neighbours.
            assertEquals(5, r.getRttList().size());
            assertEquals(4, r.getJitterList().size());
            assertFalse(r.isPacketLoss());
            assertTrue(0 < r.getRttMin() && r.getRttMin() <= r.getRttAvg() && r.getRttAvg() <= r.getRttMax()
                    && r.getRttMax() < 1_000_000_000L, r.getRttList().toString());

            // First connect reuses the same config after the response-time run.
            TcpFirstConnectMeasurement fc = new TcpFirstConnectMeasurement(c);
            fc.prepareMeasurement();
            fc.runMeasurement();
            assertTrue(fc.getResult().getFirstConnectTime() > 0 && fc.getResult().getFirstConnectTime() < 5_000_000_000L);
        }
    }

    @Test
    void lostResponseTimeSamplesCountAsLost() throws Exception {
        // The socket listens but never accepts; the kernel still completes connects into its
        // backlog of 50, which the good first sample shows is enough.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        MeasurementConfiguration c = new MeasurementConfiguration();
        // runMeasurement is called without prepareMeasurement and uses only this server and port.
        c.setReferenceServer("127.0.0.1");
        c.setTestPort(server.getLocalPort());
        c.setNumberOfTcpResponseTimeTests(3);
        TcpResponseTimeMeasurement m = new TcpResponseTimeMeasurement(c);
        m.setListener((ping, result) -> close(server)); // gone after the first sample
        m.runMeasurement();

        TcpRttResult r = m.getResult();
        // Lost samples are stored as -1.
        assertEquals(List.of(-1L, -1L), r.getRttList().subList(1, 3));
        assertTrue(r.getRttList().get(0) > 0 && r.isValid() && r.isPacketLoss());
        assertEquals(2, r.getLostPackets());
        // Two lost of three gives 2.0 / 3, a fraction of one.
        assertEquals(2.0 / 3, r.getPacketLossInPercent(), 1e-9);
        // The average skips the -1 entries, so it equals the one good sample.
        assertEquals(r.getRttList().get(0), r.getRttAvg());
    }

    @Test
    void downloadWithoutDataIsInvalidAndThrows() throws Exception {
        try (ReferenceServerStub ignored = stub(false)) {
            MeasurementConfiguration c = config(1000, false);
            // the server answers an empty 404: the header arrives, no data follows it
            c.setCustomRemoteMeasurementRequest("GET /speedtest/none.php?testid=[[TEST_ID]] HTTP/1.1\r\nHost: [[SERVER:PORT]]\r\n\r\n");
            TcpDownloadMeasurement m = new TcpDownloadMeasurement(c);
            m.prepareMeasurement();
            // The run throws, yet the result is still built: invalid, with zero bytes.
            assertThrows(PerformanceException.class, m::runMeasurement);
            assertFalse(m.getResult().isValid());
            assertEquals(0, m.getResult().getAllTransferredBytes());
        }
    }

    @Test
    void busyTestPortMovesToTheNextAndAnExhaustedListFails() throws Exception {
        try (ReferenceServerStub ignored = stub(false, 8080)) {
            MeasurementConfiguration c = config(1000, false);
            c.setTestPortList(PORTS); // unmodifiable, so not shuffled: 8080 is tried first
            TcpDownloadMeasurement m = new TcpDownloadMeasurement(c);
            m.prepareMeasurement();
            // abortHard ends things right after preparation, by which point the test port has
            // already been chosen.
            m.abortHard(true);
            // 8080 is busy, so preparation moves on to 8081.
            assertEquals(8081, c.getTestPort());
        }
        try (ReferenceServerStub ignored = stub(false, 8080, 8081)) {
            // With both test ports busy, preparation has no port left and fails with the set-up
            // message, not the initialise one.
            PerformanceException e = assertThrows(PerformanceException.class,
                    () -> new TcpUploadMeasurement(config(1000, false)).prepareMeasurement());
            assertTrue(e.getMessage().startsWith("Could not set up measurement"), e.getMessage());
        }
    }

    @Test
    void failedInitialiseFailsTheMeasurement() throws Exception {
        PerformanceException e = assertThrows(PerformanceException.class,
                () -> new TcpDownloadMeasurement(config(1000, false)).prepareMeasurement()); // nothing on port 80
        assertTrue(e.getMessage().startsWith("Could not initialize"), e.getMessage());

        try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[2048]);
                    s.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException ignored) {
                    // the assertion below tells
                }
            });
            answer.start();
            MeasurementConfiguration c = config(1000, false);
            c.setReferenceServer("127.0.0.1");
            e = assertThrows(PerformanceException.class, () -> new TcpUploadMeasurement(c).prepareMeasurement());
            assertTrue(e.getMessage().startsWith("Could not initialize"), e.getMessage());
            // Waits up to five seconds for the server thread to finish.
            answer.join(5000);
        }
    }

    /** The initialise reply's body comes in a later segment; the port check's 200 carries "500" in its length. */
    @Test
    void initialiseBodyInALaterSegmentAndAPortCheckWithTheDigitsInAHeader() throws Exception {
        try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                String[][] replies = {{"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n",
                        "MSS:1448;Remote-IP:127.0.0.1;"}, {"HTTP/1.1 200 OK\r\nContent-Length: 500\r\n\r\n", "x".repeat(500)}};
                // Two connections are accepted one after the other: the first answers initialise,
                // the second the port check.
                for (String[] reply : replies) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().read(new byte[2048]);
                        s.getOutputStream().write(reply[0].getBytes(StandardCharsets.ISO_8859_1));
                        // The 200 ms pause between header and body makes the body come in a later
                        // read, which the client must wait for.
                        Thread.sleep(200);
                        s.getOutputStream().write(reply[1].getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException | InterruptedException ignored) {
                        // the assertions below tell
                    }
                }
            });
            answer.start();
            MeasurementConfiguration c = config(1000, false);
            c.setReferenceServer("127.0.0.1");
            // Port 80 is the only test port, so the port check also comes to this server.
            c.setTestPortList(List.of(80));
            TcpDownloadMeasurement m = new TcpDownloadMeasurement(c);
            m.prepareMeasurement();
            m.abortHard(true);
            // MSS and remote IP come only from the late body, so these values show it was read.
            assertEquals(1448, c.getRemoteValues().getTcpMss());
            assertEquals("127.0.0.1", c.getRemoteValues().getPublicIp());
            answer.join(5000);
        }
    }

    @Test
    void streamResultsRecalculatedWithAnEmptyByteMapKeepNothingOfTheOldOne() {
        // Bytes per time slot: 125 000 bytes at 100 ms make 125 000 × 8 / 0.1 s = 10 000 000
        // bit/s, the maximum. The 1000 ms up to the entry at 1100 is the longest pause, and 126
        // 250 is the sum of both entries.
        Map<Long, Long> bytes = Map.of(100L, 125_000L, 1100L, 1_250L);
        TcpDownloadStreamResult d = new TcpDownloadStreamResult(new Date(), 5, 1000, 1100, 126_250, new TreeMap<>(bytes), 50001);
        TcpUploadStreamResult u = new TcpUploadStreamResult(new Date(), 5, 1000, 1100, 126_250, new TreeMap<>(bytes), 50002);
        assertTrue(d.isValid() && u.isValid() && d.getDataRateMax() == 10_000_000L && u.getMaxPauseTime() == 1000);
        // An empty map followed by recalculation must reset validity, every rate and the pause to
        // zero rather than keep the old values.
        d.setDownloadByteToTimeMap(new TreeMap<>());
        d.recalculateResult();
        u.setUploadByteToTimeMap(new TreeMap<>());
        u.recalculateResult();
        assertEquals(List.of(false, 0L, 0L, 0L, 0L),
                List.of(d.isValid(), d.getDataRateMin(), d.getDataRateMax(), d.getDataRateAvg(), d.getMaxPauseTime()));
        assertEquals(List.of(false, 0L, 0L, 0L, 0L),
                List.of(u.isValid(), u.getDataRateMin(), u.getDataRateMax(), u.getDataRateAvg(), u.getMaxPauseTime()));
    }

    @Test
    void resultsWithoutStreamsPrintAsInvalid() {
        MeasurementConfiguration c = config(1000, false);
        Date t = new Date();
        // Empty and null stream lists must both print as invalid without throwing.
        List<Result> results = List.of(new TcpDownloadResult(t, 0, List.of(), c), new TcpDownloadResult(t, 0, null, c),
                new TcpUploadResult(t, 0, List.of(), c), new TcpUploadResult(t, 0, null, c));
        // The result type's name marks which of the four failed.
        results.forEach(r -> assertTrue(r.toString().contains(": invalid\n"), r.getResultType().name()));
    }

    /**
     * The server's samples of two streams, the second started 300 ms after the first, with samplesA and samplesB
     * cumulative samples (1000 and 500 bytes per 100 ms): min/max come from the 1 s windows over the merged 100 ms
     * slots, in bit/s; none when there are 10 samples or fewer.
     */
    @ParameterizedTest
    @CsvSource({"15, 12, 108000, 120000", "5, 5, 0, 0"})
    void serverResultsMergeIn100msSlots(int samplesA, int samplesB, long min, long max) throws Exception {
        MeasurementConfiguration c = config(300, false);
        c.setReferenceServer("127.0.0.1");
        c.setServerMeasurement(false);
        // The second stream's id is the test id plus 3 100 000; for example, 105 becomes 3 100
        // 105. The handler tells the streams apart by that suffix.
        String second = "testid=" + (c.getTestId() + 3_100_000);
        HttpServer results = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        // Serves the server's upload results as JSON: sample i at i × 100 ms holds i × 1000 bytes
        // for stream A or i × 500 for stream B, cumulative.
        results.createContext("/speedtest/getUploadApplet.php", ex -> {
            boolean b = ex.getRequestURI().getQuery().endsWith(second);
            int n = b ? samplesB : samplesA;
            String samples = IntStream.range(0, n).mapToObj(i -> "{\"time\":" + i * 100 + ",\"bytes\":" + i * (b ? 500 : 1000) + "}")
                    .collect(Collectors.joining(","));
            // bytesTotal is the last cumulative sample, (n − 1) times the step. B starts 300 ms
            // later, and the streams report max pauses 12 and 30 and averages 80 000 and 40 000.
            byte[] body = String.format("{\"timestamp\":%d,\"bytesTotal\":%d,\"maxPause\":%d,\"dataRateAvg\":%d,\"byteArray\":[%s]}",
                    1_700_000_000_000L + (b ? 300 : 0), (n - 1) * (b ? 500 : 1000), b ? 30 : 12, b ? 40_000 : 80_000, samples)
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        results.start();
        // The stub's control port is 8082 because the results server holds port 80.
        try (ReferenceServerStub ignored = ReferenceServerStub.start(8082, PORTS, Set.of(), null)) {
            TcpUploadMeasurement m = new TcpUploadMeasurement(c);
            m.prepareMeasurement();
            m.runMeasurement();
            TcpUploadResult r = m.getResult();
            assertTrue(r.isAvailableServerResults());
            // A alone moves 1000 bytes per 100 ms, 80 000 bit/s; B adds 500, 40 000 bit/s. A
            // window with both running throughout gives 120 000. The earliest window has B in only
            // 7 of its 10 slots: 10 000 + 3 500 bytes, 108 000 bit/s. With five samples each, both
            // values are 0.
            assertEquals(min, r.getDataRateMinServer());
            assertEquals(max, r.getDataRateMaxServer());
            // The average is 120 000 whatever the sample count: the two streams' dataRateAvg
            // values added, 80 000 + 40 000.
            assertEquals(120_000, r.getDataRateAvgServer());
            // The sum of both bytesTotal values; for example, 14 000 + 5 500 = 19 500 for 15 and
            // 12 samples.
            assertEquals((samplesA - 1) * 1000L + (samplesB - 1) * 500L, r.getAllTransferredBytesServer());
            // The larger of the two streams' pauses, 12 and 30.
            assertEquals(30, r.getMaxPauseTimeServer());
        } finally {
            results.stop(0);
        }
    }

    /**
     * Swallows the IOException so the listener lambda can call it.
     */
    private static void close(ServerSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // closed anyway
        }
    }
}
