/*
 * Exercises WirelineResult and MobileResult from measurement results to XML and back. Live TCP
 * runs against ReferenceServerStub, or hand-made results, are turned into the applet and mobile
 * models. roundTrip then writes each model through every store overload, reads it back through
 * every read overload and expects identical XML. The tests also check chosen elements, the hash
 * length, which missing inputs throw PerformanceException, and the defaults written when results
 * are absent.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import static org.junit.jupiter.api.Assertions.*;

import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.model.AccessInfoServer;
import ch.dorlavo.speedtest.library.data.model.LocalAccessInfo;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileSubscriptionInfo;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.data.model.wireline.PerformanceApplet;
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription;
import ch.dorlavo.speedtest.library.data.tcp.*;
import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.utils.network.BssidInformation;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;
import ch.dorlavo.speedtest.library.utils.network.WlanInformation;
import ch.dorlavo.speedtest.stubs.ReferenceServerStub;
import java.io.*;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.*;
import net.iharder.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wireline and mobile result models from measurement results, written as XML (Writer, File, Base64) and read back. */
class ResultXmlTest {

    /**
     * One fixed time, in ms since the epoch, used as the Date argument of every hand-made result.
     */
    static final Date T0 = new Date(1_700_000_000_000L);
    /**
     * JUnit injects a fresh temporary directory for each test method, so the result.xml files of
     * different tests never meet.
     */
    @TempDir Path dir;

    /**
     * Throwing functional interfaces let method references to the store and read overloads, which
     * declare checked exceptions, be passed around; java.util.function types can't throw them.
     */
    interface Store<M, T> { void store(M model, T target) throws Exception; }
    interface Read<M, S> { M read(S source) throws Exception; }

    static MeasurementConfiguration config() {
        MeasurementConfiguration c = new MeasurementConfiguration();
        c.setUserId(42); c.setTestId(7); c.setTestSeriesId(3); c.setReferenceServer("localhost"); c.setTestPort(8080);
        c.setNumberOfParallelDownloadStreams(2); c.setNumberOfParallelUploadStreams(2);
        // Test port 8080 is the one the first test's ReferenceServerStub is started with, and the
        // two parallel streams each way set how many stream entries the wireline test expects.
        c.getRemoteValues().setLocalIp4("127.0.0.1");
        return c;
    }

    /**
     * Keys run from 100 to 1000 in steps of 100, each mapped to bytes + key, e.g. slots(10_000)
     * maps 100 to 10_100 and 1000 to 11_000, so the values grow with the key.
     */
    static SortedMap<Long, Long> slots(long bytes) {
        SortedMap<Long, Long> m = new TreeMap<>();
        for (long t = 100; t <= 1000; t += 100) m.put(t, bytes + t);
        return m;
    }

    /**
     * Two fixed streams built from slots(10_000) and slots(9_000); only the mobile test uses this,
     * so no live download runs there.
     */
    static TcpDownloadResult download(MeasurementConfiguration c) {
        return new TcpDownloadResult(T0, 5, List.of(new TcpDownloadStreamResult(T0, 3, 1000, 1000, 101_000, slots(10_000), 50001),
                new TcpDownloadStreamResult(T0, 4, 1000, 1000, 91_000, slots(9_000), 50002)), c);
    }

    static TcpUploadResult upload(MeasurementConfiguration c) {
        TcpUploadResult u = new TcpUploadResult(T0, 5, List.of(new TcpUploadStreamResult(T0, 5, 1000, 1000, 51_000, slots(5_000), 50003),
                new TcpUploadStreamResult(T0, 6, 1000, 1000, 41_000, slots(4_000), 50004)), c);
        // The server-side rates, byte total and pause are filled in by hand, so the mobile model
        // has server values to write beside the client ones.
        u.setDataRateAvgServer(700_000); u.setDataRateMinServer(600_000); u.setDataRateMaxServer(800_000);
        u.setAllTransferredBytesServer(92_000); u.setMaxPauseTimeServer(100);
        return u;
    }

    static TcpRttResult rtt() {
        return new TcpRttResult(T0, 500, 8080, List.of(1200L, 1500L, 900L), List.of(300L, 600L), 3, false, 0, "127.0.0.1");
    }

    /** Writes the model all three ways, reads each back and expects the same XML again. */
    static <M> String roundTrip(M model, Store<M, Writer> toWriter, Store<M, File> toFile, Store<M, Base64.OutputStream> toBase64,
            Read<M, Reader> fromReader, Read<M, File> fromFile, Read<M, InputStream> fromStream, Path dir) throws Exception {
        // The Writer output is the reference text, and every read-back model must reproduce it.
        StringWriter w = new StringWriter();
        toWriter.store(model, w);
        String xml = w.toString();
        File f = dir.resolve("result.xml").toFile();
        toFile.store(model, f);
        ByteArrayOutputStream b64 = new ByteArrayOutputStream();
        // Base64.OutputStream in ENCODE mode turns the written XML bytes into Base64 text
        // collected in b64.
        toBase64.store(model, new Base64.OutputStream(b64, Base64.ENCODE));
        // The three sources are the Writer text, the file, and the Base64 text decoded back to raw
        // bytes. Rewriting each read model through the Writer overload must give xml exactly, so
        // any field lost or altered on reading fails here.
        for (M back : List.of(fromReader.read(new StringReader(xml)), fromFile.read(f),
                fromStream.read(new ByteArrayInputStream(Base64.decode(b64.toString("US-ASCII")))))) {
            StringWriter again = new StringWriter();
            toWriter.store(back, again);
            assertEquals(xml, again.toString());
        }
        return xml;
    }

    static String wirelineRoundTrip(PerformanceApplet m, Path dir) throws Exception {
        // The Store and Read parameter types pick the overloads: Writer, File and
        // Base64.OutputStream for storing, and Reader, File and InputStream for reading.
        return roundTrip(m, WirelineResult::storeAppletResultAsXml, WirelineResult::storeAppletResultAsXml, WirelineResult::storeAppletResultAsXml,
                WirelineResult::readAppletResultFromXml, WirelineResult::readAppletResultFromXml, WirelineResult::readAppletResultFromXml, dir);
    }

    static String mobileRoundTrip(PerformanceMobile m, Path dir) throws Exception {
        return roundTrip(m, MobileResult::storeMobileResultAsXml, MobileResult::storeMobileResultAsXml, MobileResult::storeMobileResultAsXml,
                MobileResult::readMobileResultFromXml, MobileResult::readMobileResultFromXml, MobileResult::readMobileResultFromXml, dir);
    }

    @Test
    void wirelineResultIsWrittenHashedAndReadBack() throws Exception {
        // Download, upload and response time measured against the reference server's stand-in
        MeasurementConfiguration c = config();
        c.setTestPortList(new ArrayList<>(List.of(8080)));
        c.setDownloadDuration(1000);
        c.setUploadDuration(1000);
        TcpDownloadMeasurement dm = new TcpDownloadMeasurement(c);
        TcpUploadMeasurement um = new TcpUploadMeasurement(c);
        TcpResponseTimeMeasurement rm = new TcpResponseTimeMeasurement(c);
        // try-with-resources closes the stub right after the three runs, so the model is built
        // afterwards only from stored results.
        try (ReferenceServerStub ignored = ReferenceServerStub.start(80, List.of(8080), Set.of(), null)) {
            for (Measurement<?> m : List.of(dm, um, rm)) {
                // Each measurement is prepared and then run before the next one starts: download,
                // then upload, then response time.
                m.prepareMeasurement();
                m.runMeasurement();
            }
        }
        TcpDownloadResult d = dm.getResult();
        TcpUploadResult u = um.getResult();
        TcpRttResult r = rm.getResult();
        // All three live results must be usable, and the upload must carry server figures, before
        // any XML check; otherwise those checks would fail for the wrong reason.
        assertTrue(d.isValid() && u.isAvailableServerResults() && r.isValid());
        // The same IcmpResult fills both ICMP arguments of WirelineResult below.
        IcmpResult icmp = new IcmpResult(T0, List.of(800L, 1100L), List.of(64L, 64L), List.of(300L), List.of(true, true), 2, false, 0);
        InetAddress lo = InetAddress.getLoopbackAddress();
        DnsResult dns = new DnsResult(T0, 2500, 700, "localhost", "127.0.0.1", lo, "localhost", lo);
        TraceHopData hop = new TraceHopData();
        hop.setHop(1); hop.setHopIp("127.0.0.1"); hop.setHopHostName("localhost"); hop.setIcmpTimes(List.of(90L, 120L));
        WirelineDescription wd = new WirelineDescription();
        wd.setConnectionType("DSL"); wd.setOs("Linux"); wd.setProxy(0);

        // The arguments are, in order: configuration, download, upload, RTT, two ICMP results,
        // DNS, traceroute, first connect, description and interface.
        WirelineResult result = new WirelineResult(c, d, u, r, icmp, icmp, dns, new TraceRouteResult(T0, List.of(hop)),
                new TcpFirstConnectResult(1500, T0, "127.0.0.1"), wd, new InterfaceInformation("lo"));
        LocalAccessInfo local = new LocalAccessInfo();
        local.setConnectionType("FTTH");
        // The LocalAccessInfo is set after construction, and its FTTH must still appear in the XML
        // even though the description says DSL.
        result.setLocalAccessInfo(local);
        PerformanceApplet model = result.createAppletResultModel();
        String xml = wirelineRoundTrip(model, dir);

        assertEquals(20, Base64.decode(model.getHash()).length); // SHA-1
        // The Hash attribute carries the same Base64 text that getHash returns.
        assertTrue(xml.contains("Hash=\"" + model.getHash() + "\""), xml);
        // BytesTotal and MaxPauseClient must equal the live results' own values.
        assertTrue(xml.contains("<BytesTotal>" + d.getAllTransferredBytes() + "</BytesTotal>"), xml);
        assertTrue(xml.contains("<MaxPauseClient>" + u.getMaxPauseTime() + "</MaxPauseClient>"), xml);
        assertTrue(xml.contains("<HopIp>127.0.0.1</HopIp>") && xml.contains("<DnsTime1st>2</DnsTime1st>"), xml);
        assertTrue(xml.contains("<ConnectionType>FTTH</ConnectionType>"), xml);
        // Two download stream entries are expected, one for each parallel download stream set in
        // config().
        assertEquals(2, model.getTestResult().getDownload().getStream().size());
    }

    @Test
    void wirelineWithoutResultsAndWithScannedAccessPoints() throws Exception {
        WirelineDescription wd = new WirelineDescription();
        // Either the constructor or createAppletResultModel throws PerformanceException when the
        // configuration (first case) or the description (second case) is null.
        assertThrows(PerformanceException.class, () -> new WirelineResult(null, null, null, null, null, null, null, null, null, wd, null).createAppletResultModel());
        assertThrows(PerformanceException.class, () -> new WirelineResult(config(), null, null, null, null, null, null, null, null, null, null).createAppletResultModel());

        InterfaceInformation ii = new InterfaceInformation("wlan0");
        ii.setValue("wlanMac", "02:00:00:00:00:01");
        WlanInformation wlan = new WlanInformation("home");
        // The first BSSID gets the channel text "11,7" and the second gets none.
        for (String channel : new String[] {"11,7", null}) {
            BssidInformation b = new BssidInformation();
            b.setBssid("02:00:00:00:00:0" + (channel == null ? 3 : 2));
            b.setChannel(channel);
            wlan.getBssidList().add(b);
        }
        ii.addWlanInfo(wlan);
        PerformanceApplet model = new WirelineResult(config(), null, null, null, null, null, null, null, null, wd, ii).createAppletResultModel();
        // Only the number before the comma becomes the channel, so "11,7" gives 11; a null channel
        // stays null, and the access points keep the order of the BSSID list.
        assertEquals(11, model.getWifiInformation().getAccessPoints().get(0).getChannel());
        assertNull(model.getWifiInformation().getAccessPoints().get(1).getChannel());
        // With no download result, MaxPause defaults to the text "0", while MaxPauseTime and
        // DnsTime stay null.
        assertEquals("0", model.getTestResult().getDownload().getMaxPause());
        assertNull(model.getTestResult().getDownload().getMaxPauseTime());
        assertNull(model.getTestResult().getDnsTime());
        String xml = wirelineRoundTrip(model, dir);
        // A null traceroute leaves out the whole Traceroute element.
        assertFalse(xml.contains("<Traceroute>"), xml);
        // An empty numeric element reads as null
        assertNull(WirelineResult.readAppletResultFromXml(new StringReader(xml.replace("</ClientTime>",
                "</ClientTime><ClientRetryTime></ClientRetryTime>"))).getTestResult().getClientRetryTime());

        // A MobileSubscriptionInfo with nothing set still writes its element once it is placed in
        // the access info.
        AccessInfoServer server = new AccessInfoServer();
        server.setMobileSubscriptionInfo(new MobileSubscriptionInfo());
        model.setAccessInfo(server);
        StringWriter w = new StringWriter();
        WirelineResult.storeAppletResultAsXml(model, w);
        assertTrue(w.toString().contains("<MobileSubscriptionInfo>"), w.toString());
    }

    @Test
    void mobileResultIsWrittenAndReadBack() throws Exception {
        MeasurementConfiguration c = config();
        MobileDescription md = new MobileDescription();
        md.setConnectionType("LTE"); md.setAppVersion("2.1"); md.setAppRevision("57"); md.setUuid("u-1");
        // setScheduleMode is the Java name of the Kotlin property isScheduleMode.
        md.setScheduleMode(true); md.setCurrentLoop(2); md.setNumberOfLoops(5); md.setSchedulerDuration(60);
        // The fractional time checks that the written Timestamp drops the fraction:
        // 1_700_000_000_123.9 becomes 1700000000123, not 1700000000124.
        DoubleLocation a = new DoubleLocation(1_700_000_000_123.9, 46.95, 7.44, 540), b = new DoubleLocation(1_700_000_001_000.0, 46.96, 7.45, 541);
        // The same pair a and b serves as start and end for all four phases.
        md.setDownloadLocationStart(a); md.setDownloadLocationEnd(b); md.setUploadLocationStart(a); md.setUploadLocationEnd(b);
        md.setRttLocationStart(a); md.setRttLocationEnd(b); md.setFctLocationStart(a); md.setFctLocationEnd(b);
        // This is the mobile model's LogEntry, not the IRTT one.
        LogEntry e = new LogEntry();
        e.setLogId(1); e.setPhase("download"); e.setRTT(30);

        // Built from the hand-made download, upload and RTT results, so no server runs in this
        // test.
        PerformanceMobile model = new MobileResult(c, download(c), upload(c), rtt(), new TcpFirstConnectResult(1500, T0, "127.0.0.1"),
                md, List.of(e)).createMobileResultModel();
        String xml = mobileRoundTrip(model, dir);

        assertEquals(16, Base64.decode(model.getHash()).length); // MD5
        // ScheduleInfo joins currentLoop, numberOfLoops and schedulerDuration with commas: 2, 5
        // and 60 give "2,5,60".
        assertTrue(xml.contains("<ScheduleInfo>2,5,60</ScheduleInfo>") && xml.contains("<Timestamp>1700000000123</Timestamp>"), xml);
        assertTrue(xml.contains("<Phase>download</Phase>") && xml.contains("<ClientAvg>"), xml);

        // With every result null, the model still builds and round-trips, and with no first
        // connect result FCT is written as 0.
        PerformanceMobile empty = new MobileResult(c, null, null, null, null, new MobileDescription(), null).createMobileResultModel();
        assertTrue(mobileRoundTrip(empty, dir).contains("<FCT>0</FCT>"));
    }
}
