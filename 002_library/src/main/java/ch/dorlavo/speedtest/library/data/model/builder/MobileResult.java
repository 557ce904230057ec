/*
 * Turns TCP download, upload, round-trip and first-connect results, the measurement configuration
 * and a device description into a PerformanceMobile model, and writes or reads that model as XML.
 * The constructor only stores its inputs. createMobileResultModel builds the whole tree and caches
 * it, so getMobileResultModel returns null until it has run. Several values are written as
 * ###NAME### placeholder strings rather than measured data. The static methods are independent of
 * any instance: writers prepend a fixed XML declaration and DOCTYPE before Jackson output, and
 * readers use a mapper that resolves two interface-typed fields to concrete classes.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import ch.dorlavo.speedtest.library.data.model.AccessInfo;
import ch.dorlavo.speedtest.library.data.model.AccessInfoClient;
import ch.dorlavo.speedtest.library.data.model.Download;
import ch.dorlavo.speedtest.library.data.model.FirstConnectTime;
import ch.dorlavo.speedtest.library.data.model.Location;
import ch.dorlavo.speedtest.library.data.model.ResponseTime;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.StreamBytes;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.mobile.Log;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.Mobile;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.data.model.mobile.Sim;
import ch.dorlavo.speedtest.library.data.model.mobile.UploadMobile;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import net.iharder.Base64;
import ch.dorlavo.speedtest.library.data.utils.DorlavoHash;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.Jackson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.dataformat.xml.XmlMapper;

public class MobileResult {
    /**
     * These four constants make up the two header lines that writeXml emits before the serialized
     * model.
     */
    private static final String XML_DECLARATION_VERSION = "1.0";
    private static final String XML_DECLARATION_ENCODING = "UTF-8";
    private static final String XML_DOCTYPE_NAME = "PerformanceMobile";
    private static final String XML_DOCTYPE_REF = "http://performance.example/services/HSI-PAB-Mobile-Test.dtd";

    private final MeasurementConfiguration config;

    /**
     * Any of these four results may be null; each section of the model then gets zero or empty
     * values instead.
     */
    private final TcpDownloadResult downloadResult;
    private final TcpUploadResult uploadResult;
    private final TcpRttResult rttResult;
    private final TcpFirstConnectResult fctResult;
    /**
     * Never null-checked, so it must be non-null for createMobileResultModel to run.
     */
    private final MobileDescription mobileDescription;

    /**
     * May be null, which leaves the log empty.
     */
    private final List<LogEntry> mobileIntervalLogEntries;

    /**
     * Null until createMobileResultModel runs, and replaced on every later call.
     */
    private PerformanceMobile mobileResultModel;

    public MobileResult(MeasurementConfiguration config,
            TcpDownloadResult downloadResult,
            TcpUploadResult uploadResult,
            TcpRttResult rttResult,
            TcpFirstConnectResult fctResult,
            MobileDescription mobileDescription,
            List<LogEntry> mobileIntervalLogEntries) {

        this.config = config;
        this.downloadResult = downloadResult;
        this.uploadResult = uploadResult;
        this.rttResult = rttResult;
        this.fctResult = fctResult;
        this.mobileDescription = mobileDescription;
        this.mobileIntervalLogEntries = mobileIntervalLogEntries;
    }

    /**
     * Returns the model from the most recent createMobileResultModel call, or null if it has not
     * been called.
     */
    public PerformanceMobile getMobileResultModel() {
        return mobileResultModel;
    }

    /**
     * Each call builds a fresh tree and overwrites the cached model. The hash covers the
     * configuration and the download, upload and round-trip results, but not the first-connect
     * result or the device description.
     */
    public PerformanceMobile createMobileResultModel() {

        mobileResultModel = new PerformanceMobile();
        mobileResultModel.setHash(DorlavoHash.getHashString(true, this.config, this.downloadResult, this.uploadResult, this.rttResult));

        UserData userData = new UserData();
        userData.setUserID(config.getUserId());
        userData.setConnectionType(this.mobileDescription.getConnectionType());
        mobileResultModel.setUserData(userData);

        UserInstallation userInstallation = new UserInstallation();
        // Version and revision are joined with one space, so "2.1" and "r7" become "2.1 r7".
        userInstallation.setAppletVersion(this.mobileDescription.getAppVersion() + " " + this.mobileDescription.getAppRevision());
        userInstallation.setOs("AndroidOS " + this.mobileDescription.getAndroidVersion());
        mobileResultModel.setUserInstallation(userInstallation);

        TestResult testResult = new TestResult();
        testResult.setTestID(config.getTestId());
        testResult.setSeriesID(config.getTestSeriesId());
        // Only in schedule mode, as "loop,loops,duration", so loop 2 of 5 with duration 60 gives
        // "2,5,60". Otherwise the schedule info is left unset.
        if (this.mobileDescription.isScheduleMode()) {
            testResult.setScheduleInfo(this.mobileDescription.getCurrentLoop() + "," +
                    this.mobileDescription.getNumberOfLoops() + "," +
                    this.mobileDescription.getSchedulerDuration());
        }
        testResult.setTestServer(config.getReferenceServer());
        // The client time is taken when the model is built, not when the measurement ran.
        testResult.setClientTime(System.currentTimeMillis());
        testResult.setServerTime("###SERVER_TIME###");
        testResult.setPublicIP("###SERVER_PUBLICIP###");
        testResult.setDomain("###SERVER_CLIENTNAME###");

        Download download = new Download();

        if (this.downloadResult != null) {
        	// When a download result is present, its start time must be non-null, and so must both
        	// download locations, because createLocation has no null check.
        	download.setTestStartTime(this.downloadResult.getTestStartTime().toString());
            
            download.setValid((this.downloadResult.isValid()) ? 1 : 0);
            download.setLimited((this.downloadResult.isLimited()) ? 1 : 0);
            download.setTestport(this.config.getTestPort());
            download.setHttpGetResponseTime(this.downloadResult.getHttpGetTime());
            // The duration is scaled by 1000, so 10 becomes 10000. The interval below is scaled
            // the same way, but the stream buckets use the unscaled import interval.
            download.setDuration(this.downloadResult.getTestDuration() * 1000L);
            
            download.setInitWaitTime(this.downloadResult.getInitWaitTime());
            download.setMaxPauseTime(this.downloadResult.getMaxPauseTime());
            
            download.setInterval(this.config.getImportInterval() * 1000L);
            download.setMin(this.downloadResult.getDataRateMin());
            download.setAvg(this.downloadResult.getDataRateAvg());
            download.setMax(this.downloadResult.getDataRateMax());
            
            download.setStartLocation(createLocation(this.mobileDescription.getDownloadLocationStart()));
            download.setEndLocation(createLocation(this.mobileDescription.getDownloadLocationEnd()));
            // The byte string stays empty for an invalid result, while the total bytes are still
            // copied.
            download.setBytes(createByteString(this.downloadResult.isValid(), this.downloadResult.getDownloadByteToTimeMap().entrySet()));
            download.setBytesTotal(this.downloadResult.getAllTransferredBytes());
            download.setNumberOfStreams(this.config.getNumberOfParallelDownloadStreams());
            // Only valid streams get an entry, so the list can be shorter than the configured
            // stream count.
            this.addDownloadStreamByteElements(download, this.downloadResult, this.config);
        } else {
            // Without a result, numeric fields are zeroed. The start time, HTTP GET time, wait and
            // pause times and stream count are left unset.
            download.setValid(0);
            download.setLimited(0);
            download.setTestport(0);
            download.setDuration(0L);
            download.setInterval(0L);
            download.setMin(0L);
            download.setAvg(0L);
            download.setMax(0L);
            download.setStartLocation(null);
            download.setEndLocation(null);
            download.setBytes("");
            download.setBytesTotal(0L);
            download.getStreamBytes();
        }

        testResult.setDownload(download);


        UploadMobile uploadMobile = new UploadMobile();
        if(this.uploadResult != null) {
        	uploadMobile.setTestStartTime(this.uploadResult.getTestStartTime().toString());
            
            uploadMobile.setValid((this.uploadResult.isValid()) ? 1 : 0);
            uploadMobile.setLimited((this.uploadResult.isLimited()) ? 1 : 0);
            uploadMobile.setTestport(this.config.getTestPort());
            uploadMobile.setDuration(this.uploadResult.getTestDuration() * 1000L);
            
            uploadMobile.setInitWaitTime(this.uploadResult.getInitWaitTime());
            uploadMobile.setMaxPauseTime(this.uploadResult.getMaxPauseTime());
            
            uploadMobile.setInterval(this.config.getImportInterval() * 1000L);
            // The server-side rates go into min, avg and max, and the client-side rates go into
            // the client fields below. Download has only one set of rates.
            uploadMobile.setMin(this.uploadResult.getDataRateMinServer());
            uploadMobile.setAvg(this.uploadResult.getDataRateAvgServer());
            uploadMobile.setMax(this.uploadResult.getDataRateMaxServer());
            
            uploadMobile.setClientMin(this.uploadResult.getDataRateMin());
            uploadMobile.setClientAvg(this.uploadResult.getDataRateAvg());
            uploadMobile.setClientMax(this.uploadResult.getDataRateMax());
            
            uploadMobile.setStartLocation(createLocation(this.mobileDescription.getUploadLocationStart()));
            uploadMobile.setEndLocation(createLocation(this.mobileDescription.getUploadLocationEnd()));
            uploadMobile.setBytes(createByteString(this.uploadResult.isValid(), this.uploadResult.getUploadByteToTimeMap().entrySet()));
            uploadMobile.setBytesTotal(this.uploadResult.getAllTransferredBytes());
            uploadMobile.setNumberOfStreams(this.config.getNumberOfParallelUploadStreams());
            this.addUploadStreamByteElements(uploadMobile, this.uploadResult, this.config);
        } else {
            uploadMobile.setValid(0);
            uploadMobile.setLimited(0);
            uploadMobile.setTestport(0);
            uploadMobile.setDuration(0L);
            uploadMobile.setInterval(0L);
            uploadMobile.setMin(0L);
            uploadMobile.setAvg(0L);
            uploadMobile.setMax(0L);
            uploadMobile.setStartLocation(null);
            uploadMobile.setEndLocation(null);
            uploadMobile.setBytes("");
            uploadMobile.setBytesTotal(0L);
            uploadMobile.getStreamBytes();
        }

        testResult.setUpload(uploadMobile);

        ResponseTime rtt = new ResponseTime();
        if (this.rttResult != null) {
            rtt.setTestStartTime(this.rttResult.getTestStartTime().toString());
            rtt.setValid((this.rttResult.isValid()) ? 1 : 0);
            rtt.setLimited((this.rttResult.isLimited()) ? 1 : 0);
            // The port comes from the round-trip result itself, not from the configuration as it
            // does for download and upload.
            rtt.setTestport(this.rttResult.getTestPort());
            rtt.setDuration(this.rttResult.getTestDuration() * 1000L);
            // Integer division truncates, so 23456 becomes 23.
            rtt.setMin(this.rttResult.getRttMin() / 1000L);
            rtt.setAvg(this.rttResult.getRttAvg() / 1000L);
            rtt.setMax(this.rttResult.getRttMax() / 1000L);
            rtt.setStartLocation(createLocation(this.mobileDescription.getRttLocationStart()));
            rtt.setEndLocation(createLocation(this.mobileDescription.getRttLocationEnd()));
        } else {
            // Limited, duration and start time stay unset here, unlike the download and upload
            // fallbacks.
            rtt.setValid(0);
            rtt.setTestport(0);
            rtt.setMin(0L);
            rtt.setAvg(0L);
            rtt.setMax(0L);
            rtt.setStartLocation(null);
            rtt.setEndLocation(null);
        }


        testResult.setResponseTime(rtt);


        FirstConnectTime fct = new FirstConnectTime();
        if (this.fctResult != null) {
            fct.setTestStartTime(this.fctResult.getTestStartTime().toString());
            // Marked valid whenever a result exists, with no validity check on it.
            fct.setValid(1);
            fct.setFCT(this.fctResult.getFirstConnectTime());
            fct.setStartLocation(createLocation(this.mobileDescription.getFctLocationStart()));
            fct.setEndLocation(createLocation(this.mobileDescription.getFctLocationEnd()));
        } else {
        	fct.setTestStartTime("");
            fct.setValid(0);
            fct.setFCT(0L);
            fct.setStartLocation(null);
            fct.setEndLocation(null);
        }

        testResult.setFirstConnectTime(fct);
        mobileResultModel.setTestResult(testResult);

        TCPParameter tcpParameter = new TCPParameter();
        if (this.config.getRemoteValues() != null) {
            // Both local IP fields come from the same IPv4 value, and each falls back to "" when
            // it is null.
            if (this.config.getRemoteValues().getLocalIp4() != null) {
                tcpParameter.setLocalIP(this.config.getRemoteValues().getLocalIp4());
            } else {
                tcpParameter.setLocalIP("");
            }
            if (this.config.getRemoteValues().getLocalIp4() != null) {
                tcpParameter.setLocalIP80(this.config.getRemoteValues().getLocalIp4());
            } else {
                tcpParameter.setLocalIP80("");
            }
            // The flag is inverted: 0 when the remote side reports a Web100 error, 1 otherwise.
            tcpParameter.setWeb100Output((this.config.getRemoteValues().isWeb100Error()) ? 0 : 1);

            tcpParameter.setMss(this.config.getRemoteValues().getTcpMss());
            tcpParameter.setRwin(this.config.getRemoteValues().getTcpRwinResv());
            tcpParameter.setWscale(this.config.getRemoteValues().getTcpWscaleResv());
            tcpParameter.setTimestamps(this.config.getRemoteValues().getRemoteTimestamp());
            tcpParameter.setSack(this.config.getRemoteValues().getTcpSack());

        } else {
            // Without remote values, every TCP parameter is zero or empty.
            tcpParameter.setLocalIP("");
            tcpParameter.setLocalIP80("");
            tcpParameter.setWeb100Output(0);

            tcpParameter.setMss(0);
            tcpParameter.setRwin(0);
            tcpParameter.setWscale(0);
            tcpParameter.setTimestamps(0L);
            tcpParameter.setSack(0);
        }

        mobileResultModel.setTcpParameter(tcpParameter);

        Mobile mobile = new Mobile();
        // A missing UUID becomes "n/a" and missing cell IDs become "". The other device fields are
        // copied as they are, null included.
        mobile.setUUID(this.mobileDescription.getUuid() == null ? "n/a" : this.mobileDescription.getUuid());
        mobile.setPlatform(this.mobileDescription.getPlatform());
        mobile.setModel(this.mobileDescription.getModel());
        mobile.setManufacturer(this.mobileDescription.getManufacturer());
        mobile.setLocation(this.mobileDescription.getLocation());
        mobile.setNetwork(this.mobileDescription.getNetwork());
        mobile.setMNC(this.mobileDescription.getMnc());
        mobile.setMCC(this.mobileDescription.getMcc());
        mobile.setNetworkCountryISO(this.mobileDescription.getCountyIso());
        mobile.setNetworkSpecial("");
        mobile.setLAC(this.mobileDescription.getLac());
        mobile.setCellIDs((this.mobileDescription.getCellIds() == null) ? "" : this.mobileDescription.getCellIds());
        mobile.setLocationPath(this.mobileDescription.getLocationPath());


        Sim sim = new Sim();
        sim.setOperator(this.mobileDescription.getSimOperator());
        sim.setMNC(this.mobileDescription.getSimMnc());
        sim.setMCC(this.mobileDescription.getSimMcc());
        sim.setCountryISO(this.mobileDescription.getSimCountyIso());


        mobile.setSim(sim);

        Log log = new Log();

        // The entries are added through the list returned by getLogEntry, so the Log object needs
        // no setter call.
        List<LogEntry> logEntries = log.getLogEntry();
        if (this.mobileIntervalLogEntries != null) {
            logEntries.addAll(this.mobileIntervalLogEntries);
        }

        mobile.setLog(log);

        mobileResultModel.setMobile(mobile);


        // One placeholder per configured stream is added, independent of how many streams were
        // valid. For example, 3 download streams give ###SERVER_DOWNLOADFILE0### through
        // ###SERVER_DOWNLOADFILE2###.
        this.addServerDataDownloadElements(mobileResultModel, config);
        this.addServerDataUploadElements(mobileResultModel, config);
        mobileResultModel.setJavaConsoleOutput("");

        AccessInfoClient accessInfoClient = new AccessInfoClient();
        accessInfoClient.setValue("###SERVER_ACCESSINFO###");
        mobileResultModel.setAccessInfo(accessInfoClient);
        return mobileResultModel;
    }

    /**
     * Returns "time latitude longitude altitude" separated by single spaces, or "" for a null
     * location.
     */
    private String createLocationString(DoubleLocation location) {
        StringBuilder sb = new StringBuilder();

        if (location != null) {
            sb.append(location.getTime() + " ");
            sb.append(location.getLatitude() + " ");
            sb.append(location.getLongitude() + " ");
            sb.append(location.getAltitude());
        }
        return sb.toString();
    }

    /**
     * Dereferences the location directly, so a null argument throws NullPointerException.
     */
    private Location createLocation(DoubleLocation location) {
        Location result = new Location();
        // The cast drops the fractional part of the time, truncating toward zero.
        result.setTimestamp((long) location.getTime());
        result.setLatitude(location.getLatitude());
        result.setLongitude(location.getLongitude());
        result.setAltitude(location.getAltitude());
        return result;
    }


    /**
     * Keys are ignored. The values are joined with commas in the set's iteration order, so values
     * 100, 250, 80 give "100,250,80". An empty set or an invalid result gives "".
     */
    private String createByteString(boolean valid, Set<Map.Entry<Long, Long>> entrySet) {
        StringBuilder sb = new StringBuilder();
        if (valid) {
            for (Map.Entry<Long, Long> byteEntry : entrySet) {
                sb.append(byteEntry.getValue());
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Each valid stream's own map is bucketed by BuilderUtils using the unscaled import interval.
     * Invalid streams are skipped without a placeholder.
     */
    private void addDownloadStreamByteElements(Download download, TcpDownloadResult downloadResult, MeasurementConfiguration config) {
        List<StreamBytes> streamBytes = download.getStreamBytes();

        for (TcpDownloadStreamResult streamResult : downloadResult.getStreamResults()) {
            if (streamResult.isValid()) {
                StreamBytes sb = new StreamBytes();
                sb.setValue(BuilderUtils.createStreamBytesString(streamResult.getDownloadByteToTimeMap().entrySet(), config.getImportInterval()));
                streamBytes.add(sb);
            }
        }
    }

    private void addUploadStreamByteElements(UploadMobile uploadMobile, TcpUploadResult uploadResult, MeasurementConfiguration config) {
        List<StreamBytes> streamBytes = uploadMobile.getStreamBytes();

        for (TcpUploadStreamResult streamResult : uploadResult.getStreamResults()) {
            if (streamResult.isValid()) {
                StreamBytes sb = new StreamBytes();
                sb.setValue(BuilderUtils.createStreamBytesString(streamResult.getUploadByteToTimeMap().entrySet(), config.getImportInterval()));
                streamBytes.add(sb);
            }
        }
    }

    /**
     * The index in each placeholder starts at 0 and runs to the configured stream count minus one.
     */
    private void addServerDataDownloadElements(PerformanceMobile mobileResultModel, MeasurementConfiguration config) {
        List<ServerDataDownload> serverDataDownload = mobileResultModel.getServerDataDownload();
        for (int i = 0; i < config.getNumberOfParallelDownloadStreams(); i++) {
            ServerDataDownload sdd = new ServerDataDownload();
            sdd.setValue("###SERVER_DOWNLOADFILE" + i + "###");
            serverDataDownload.add(sdd);
        }
    }

    private void addServerDataUploadElements(PerformanceMobile mobileResultModel, MeasurementConfiguration config) {
        List<ServerDataUpload> serverDataUpload = mobileResultModel.getServerDataUpload();
        for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++) {
            ServerDataUpload sdu = new ServerDataUpload();
            sdu.setValue("###SERVER_UPLOADFILE" + i + "###");
            serverDataUpload.add(sdu);
        }
    }
    
    /**
     * The writer is flushed but not closed, so the caller keeps ownership of it. The declaration
     * always claims UTF-8, so the writer should encode as UTF-8.
     */
    public static void storeMobileResultAsXml(
    		PerformanceMobile mobileResultModel, 
    		Writer target) throws Exception {
        
        writeXml(target, mobileResultModel);
    }
    
    public static void storeMobileResultAsXml(
            PerformanceMobile mobileResultModel,
            Base64.OutputStream target) throws Exception {
        
    	// Closing the UTF-8 wrapper also closes the Base64 stream, which lets it finish its
    	// output.
    	try (OutputStreamWriter osw = new OutputStreamWriter(target, StandardCharsets.UTF_8)) {
    		writeXml(osw, mobileResultModel);
    	}
    }

    public static void storeMobileResultAsXml(
            final PerformanceMobile mobileResultModel,
            final File target) throws Exception {

    	// The file is written as UTF-8 to match the declared encoding, and it is closed even when
    	// writing fails.
    	try (Writer writer = new FileWriter(target, StandardCharsets.UTF_8)) {
    		storeMobileResultAsXml(mobileResultModel, writer);
    	}
    }

    /**
     * Each read builds a new mapper with the abstract-type mappings, so a model written by this
     * class reads back as UploadMobile and AccessInfoClient.
     */
    public static PerformanceMobile readMobileResultFromXml(Reader source) throws Exception {
        return createReadMapper().readValue(source, PerformanceMobile.class);
    }
    
    public static PerformanceMobile readMobileResultFromXml(InputStream source) throws Exception {
        return createReadMapper().readValue(source, PerformanceMobile.class);
    }

    public static PerformanceMobile readMobileResultFromXml(File source) throws Exception {
        return createReadMapper().readValue(source, PerformanceMobile.class);
    }

    public static void writeXml(Writer writer, Object model) throws IOException {

        final String xmlDeclaration = String.format("<?xml version=\"%s\" encoding=\"%s\"?>",
        		XML_DECLARATION_VERSION, XML_DECLARATION_ENCODING);
        // The separator is read from the system property, falling back to "\n".
        final String newLine = System.getProperty("line.separator", "\n");
        final String xmlDoctype = String.format("<!DOCTYPE %s SYSTEM \"%s\">",
        		XML_DOCTYPE_NAME, XML_DOCTYPE_REF);
        
        writer.write(xmlDeclaration);
        writer.write(newLine);
        writer.write(xmlDoctype);
        writer.write(newLine);
        // The header is flushed before Jackson writes, so it precedes the serialized model in the
        // output.
        writer.flush();
        
        // With AUTO_CLOSE_TARGET disabled, Jackson leaves the writer open, so the final flush and
        // closing stay with the caller.
        createObjectMapper().writer().without(StreamWriteFeature.AUTO_CLOSE_TARGET).writeValue(writer, model);

        writer.flush();
    }
    
    public static XmlMapper createObjectMapper() {
        return Jackson.xmlMapper();
    }

    /**
     * The model's interface-typed fields are read as the classes this builder writes into them.
     */
    private static XmlMapper createReadMapper() {
        // rebuild() derives a new builder, so the mappings are added to a new mapper rather than
        // to the one returned by createObjectMapper.
        return createObjectMapper().rebuild().addModule(new SimpleModule()
                .addAbstractTypeMapping(Upload.class, UploadMobile.class)
                .addAbstractTypeMapping(AccessInfo.class, AccessInfoClient.class)).build();
    }
}
