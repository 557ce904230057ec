/*
 * Holds the settings and the running state of one speed test measurement: server script names and
 * path, stream counts, TCP and ICMP round-trip test counts, timeouts and intervals, durations,
 * ports, flags, and a nested MeasurementRemoteValues object. The constructor sets non-null
 * defaults for the boxed flags, the intervals and the remote values, while the other numeric
 * fields start at 0 and the object fields at null. Besides plain setters,
 * addControlTransferredBytes keeps a running byte total, and setTestPortList reorders the given
 * list in place. toString builds a fixed multi-line report that includes the remote values text,
 * so it needs testPortList and the Boolean flags to be non-null.
 */
package ch.dorlavo.speedtest.library.measurement.configuration;

import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class MeasurementConfiguration {
    /**
     * The six script file names here and cgiPath below have getters but no setters, so every
     * instance keeps these default values.
     */
    private String downloadFilename = "downloadtest.php";
    private String uploadFilename = "uploadtest.php";
    private String initializeServerFilename = "initialise.php";
    private String uploadResultFilename = "getupdresapplet.php";
    private String uploadAppletResultFilename = "getUploadApplet.php";
    private String mobileSubscriptionFilename = "getMobileSubscriptionInfo.php";

    private String cgiPath = "speedtest/";

    private String subscriptionIp;
    /**
     * These int settings have no initializer and are not set in the constructor, so they read 0
     * until their setters are called.
     */
    private int numberOfParallelDownloadStreams;
    private int numberOfParallelUploadStreams;
    private int numberOfTcpResponseTimeTests;
    private int tcpRttConnectTimeoutMs;
    private int tcpRttPacketLossTimeoutMs;
    private int tcpRttIntervalMs;
    private int numberOfIcmpResponseTimeTests;
    private int icmpRttConnectTimeoutMs;
    private int icmpRttIntervalMs;
    private int testPort;
    private int downloadDuration;
    private int uploadDuration;
    private Boolean satConnection;

    /**
     * Starts at 0 like the other unset ints and is shown as "Fixed Buffer Size" in toString.
     */
    private int fixSocketBufferSize;

    /**
     * softTimeout and hardTimeout have getters only, so they stay at 2000 and 8000 for every
     * instance.
     */
    private int softTimeout = 2000;
    private int hardTimeout = 8000;

    /**
     * Created in the constructor, so getRemoteValues is non-null unless setRemoteValues(null) is
     * called, and toString calls remoteValues.toString() without a null check.
     */
    private MeasurementRemoteValues remoteValues;

    private int testId;
    private int testSeriesId;
    /**
     * Set to 500 by the constructor.
     */
    private int measurementServiceUpdates;

    private long userId;

    // bandwidth consumed by control protocol
    private long controlTransferredBytes;

    /**
     * Set to 100 by the constructor.
     */
    private long importInterval;

    // custom remote measurement request, normally null
    private String customRemoteMeasurementRequest;

    private String referenceServer;
    private InetAddress referenceServerIp;
    private String optInterface;

    /**
     * Null until setTestPortList is called; toString calls toString() on it, so an unset list
     * makes toString throw NullPointerException.
     */
    private List<Integer> testPortList;

    private String clientIspDomain;

    /**
     * The constructor sets HOSTNAME.
     */
    private MeasurementByType measurementByType;

    /**
     * These boxed flags get non-null values in the constructor, but their setters accept null, and
     * toString unboxes https, forceIpv4, serverMeasurement and getUploadServerResults in
     * conditional expressions, which would then throw NullPointerException; satConnection is not
     * printed.
     */
    private Boolean serverMeasurement;
    private Boolean getUploadServerResults;
    private Boolean https;
    private Boolean forceIpv4;

    /**
     * A value of 0 for either trace route field is printed as "<default>" by toString instead of
     * the number.
     */
    private int traceRouteMaxHopCount = 0;
    private int traceRouteMeasurementsPerHop = 0;
    /**
     * Null is printed as "<default>" by toString.
     */
    private String dnsResolveTarget;

    /**
     * Only the fields listed here get values, apart from the field initializers above, so stream
     * counts, durations, ports and ids stay 0 and strings stay null.
     */
    public MeasurementConfiguration() {
        remoteValues = new MeasurementRemoteValues();
        serverMeasurement = true;
        getUploadServerResults = true;
        satConnection = false;
        https = false;
        forceIpv4 = false;
        importInterval = 100;
        measurementServiceUpdates = 500;

        measurementByType = MeasurementByType.HOSTNAME;
    }

    public boolean isValidConfig() {
        return true;
    }

    public int getNumberOfParallelDownloadStreams() {
        return numberOfParallelDownloadStreams;
    }

    public void setNumberOfParallelDownloadStreams(int numberOfParallelDownloadStreams) {
        this.numberOfParallelDownloadStreams = numberOfParallelDownloadStreams;
    }

    public int getNumberOfParallelUploadStreams() {
        return numberOfParallelUploadStreams;
    }

    public void setNumberOfParallelUploadStreams(int numberOfParallelUploadStreams) {
        this.numberOfParallelUploadStreams = numberOfParallelUploadStreams;
    }

    public int getNumberOfTcpResponseTimeTests() {
        return numberOfTcpResponseTimeTests;
    }

    public void setNumberOfTcpResponseTimeTests(int numberOfTcpResponseTimeTests) {
        this.numberOfTcpResponseTimeTests = numberOfTcpResponseTimeTests;
    }

    public int getTcpRttConnectTimeoutMs() {
        return tcpRttConnectTimeoutMs;
    }

    public void setTcpRttConnectTimeoutMs(int tcpRttConnectTimeoutMs) {
        this.tcpRttConnectTimeoutMs = tcpRttConnectTimeoutMs;
    }

    public int getTcpRttPacketLossTimeoutMs() {
        return tcpRttPacketLossTimeoutMs;
    }

    /**
     * Multiplies by a long literal so the product is computed in 64 bits: 3000 ms gives
     * 3,000,000,000 ns, which would overflow an int.
     */
    public long getTcpRttPacketLossTimeoutNs() {
        return tcpRttPacketLossTimeoutMs * 1000000L;
    }

    public void setTcpRttPacketLossTimeoutMs(int tcpRttPacketLossTimeoutMs) {
        this.tcpRttPacketLossTimeoutMs = tcpRttPacketLossTimeoutMs;
    }

    /**
     * The value is stored in whole milliseconds, so nanoseconds are truncated: 2,500,000 ns
     * becomes 2 ms, and any value below 1,000,000 ns, negatives included, becomes 0.
     */
    public void setTcpRttPacketLossTimeoutNs(long tcpRttPacketLossTimeoutNs) {
        if (tcpRttPacketLossTimeoutNs >= 1000000L)
            tcpRttPacketLossTimeoutMs = (int) (tcpRttPacketLossTimeoutNs / 1000000L);
        else
            tcpRttPacketLossTimeoutMs = 0;
    }

    public int getTcpRttIntervalMs() {
        return tcpRttIntervalMs;
    }

    public void setTcpRttIntervalMs(int tcpRttIntervalMs) {
        this.tcpRttIntervalMs = tcpRttIntervalMs;
    }

    public int getNumberOfIcmpResponseTimeTests() {
        return numberOfIcmpResponseTimeTests;
    }

    public void setNumberOfIcmpResponseTimeTests(int numberOfIcmpResponseTimeTests) {
        this.numberOfIcmpResponseTimeTests = numberOfIcmpResponseTimeTests;
    }

    public int getIcmpRttConnectTimeoutMs() {
        return icmpRttConnectTimeoutMs;
    }

    public void setIcmpRttConnectTimeoutMs(int icmpRttConnectTimeoutMs) {
        this.icmpRttConnectTimeoutMs = icmpRttConnectTimeoutMs;
    }

    public int getIcmpRttIntervalMs() {
        return icmpRttIntervalMs;
    }

    public void setIcmpRttIntervalMs(int icmpRttIntervalMs) {
        this.icmpRttIntervalMs = icmpRttIntervalMs;
    }

    public int getTestPort() {
        return testPort;
    }

    public void setTestPort(int testPort) {
        this.testPort = testPort;
    }

    public int getDownloadDuration() {
        return downloadDuration;
    }

    public void setDownloadDuration(int downloadDuration) {
        this.downloadDuration = downloadDuration;
    }

    public int getUploadDuration() {
        return uploadDuration;
    }

    public void setUploadDuration(int uploadDuration) {
        this.uploadDuration = uploadDuration;
    }

    public int getFixSocketBufferSize() {
        return fixSocketBufferSize;
    }

    public void setFixSocketBufferSize(int fixSocketBufferSize) {
        this.fixSocketBufferSize = fixSocketBufferSize;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public int getTestSeriesId() {
        return testSeriesId;
    }

    public void setTestSeriesId(int testSeriesId) { this.testSeriesId = testSeriesId; }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getReferenceServer() {
        return referenceServer;
    }

    public void setReferenceServer(String referenceServer) {
        this.referenceServer = referenceServer;
    }

    public List<Integer> getTestPortList() {
        return testPortList;
    }

    /**
     * The list is kept by reference and shuffled in place, so the caller's list is reordered too.
     * Lists that reject set, such as unmodifiable ones with two or more elements, make shuffle
     * throw UnsupportedOperationException, which is swallowed, so the order stays as given. A null
     * list makes shuffle throw NullPointerException, which is not caught.
     */
    public void setTestPortList(List<Integer> testPortList) {
        this.testPortList = testPortList;

        try {
            Collections.shuffle(this.testPortList);
        } catch (UnsupportedOperationException ignored) {
        }
    }

    public void setClientIspDomain(String clientIspDomain) {
        this.clientIspDomain = clientIspDomain;
    }

    public String getClientIspDomain() {
        return clientIspDomain;
    }

    public long getControlTransferredBytes() {
        return controlTransferredBytes;
    }

    public void setControlTransferredBytes(long controlTransferredBytes) {
        this.controlTransferredBytes = controlTransferredBytes;
    }

    /**
     * Adds to the running total rather than replacing it, so repeated calls accumulate; a negative
     * argument lowers the total.
     */
    public void addControlTransferredBytes(long controlTransferredBytes) {
        this.controlTransferredBytes += controlTransferredBytes;
    }

    public int getSoftTimeout() {
        return softTimeout;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public long getImportInterval() {
        return importInterval;
    }

    public void setImportInterval(long importInterval) {
        this.importInterval = importInterval;
    }

    public String getCgiPath() {
        return cgiPath;
    }

    public String getDownloadFilename() {
        return downloadFilename;
    }

    public String getInitializeServerFilename() {
        return initializeServerFilename;
    }

    public MeasurementRemoteValues getRemoteValues() {
        return remoteValues;
    }

    public void setRemoteValues(MeasurementRemoteValues remoteValues) {
        this.remoteValues = remoteValues;
    }

    public String getUploadFilename() {
        return uploadFilename;
    }

    /**
     * This getter and the next two return the String fields typed as Object, so callers must cast
     * to use them as strings.
     */
    public Object getUploadResultFilename() {
        return uploadResultFilename;
    }

    public Object getUploadAppletResultFilename() {
        return uploadAppletResultFilename;
    }

    public Object getMobileSubscriptionFilename() {
        return mobileSubscriptionFilename;
    }

    public String getSubscriptionIp() {
        return subscriptionIp;
    }

    public void setSubscriptionIp(String subscriptionIp) {
        this.subscriptionIp = subscriptionIp;
    }

    public InetAddress getReferenceServerIp() {
        return referenceServerIp;
    }

    public void setReferenceServerIp(InetAddress referenceServerIp) {
        this.referenceServerIp = referenceServerIp;
    }

    public String getOptInterface() {
        return optInterface;
    }

    public void setOptInterface(String optInterface) {
        this.optInterface = optInterface;
    }

    /**
     * Same field as getOptInterface, wrapped so that an unset interface comes back as an empty
     * Optional instead of null.
     */
    public Optional<String> getInterface() {
        return Optional.ofNullable(optInterface);
    }

    public MeasurementByType getMeasurementByType() {
        return measurementByType;
    }

    public void setMeasurementByType(MeasurementByType measurementByType) {
        this.measurementByType = measurementByType;
    }

    public String getCustomRemoteMeasurementRequest() {
        return customRemoteMeasurementRequest;
    }

    public void setCustomRemoteMeasurementRequest(String customRemoteMeasurementRequest) {
        this.customRemoteMeasurementRequest = customRemoteMeasurementRequest;
    }

    /**
     * The Boolean getters return the boxed field, which can be null after a setter call with null.
     */
    public Boolean isServerMeasurement() {
        return serverMeasurement;
    }

    public void setServerMeasurement(Boolean serverMeasurement) {
        this.serverMeasurement = serverMeasurement;
    }

    public Boolean isGetUploadServerResults() {
        return getUploadServerResults;
    }

    public void setGetUploadServerResults(Boolean getUploadServerResults) {
        this.getUploadServerResults = getUploadServerResults;
    }

    public Boolean isSatConnection() {
        return satConnection;
    }

    public void setSatConnection(Boolean satConnection) {
        this.satConnection = satConnection;
    }

    public Boolean isHttps() {
        return https;
    }

    public void setHttps(Boolean https) {
        this.https = https;
    }

    public Boolean isForceIpv4() {
        return forceIpv4;
    }

    public void setForceIpv4(Boolean forceIpv4) {
        this.forceIpv4 = forceIpv4;
    }

    public int getMeasurementServiceUpdates() {
        return measurementServiceUpdates;
    }

    public void setMeasurementServiceUpdates(int measurementServiceUpdates) {
        this.measurementServiceUpdates = measurementServiceUpdates;
    }

    public int getTraceRouteMaxHopCount() {
        return traceRouteMaxHopCount;
    }

    public void setTraceRouteMaxHopCount(int traceRouteMaxHopCount) {
        this.traceRouteMaxHopCount = traceRouteMaxHopCount;
    }

    public int getTraceRouteMeasurementsPerHop() {
        return traceRouteMeasurementsPerHop;
    }

    public void setTraceRouteMeasurementsPerHop(int traceRouteMeasurementsPerHop) {
        this.traceRouteMeasurementsPerHop = traceRouteMeasurementsPerHop;
    }

    public String getDnsResolveTarget() {
        return dnsResolveTarget;
    }

    public void setDnsResolveTarget(String dnsResolveTarget) {
        this.dnsResolveTarget = dnsResolveTarget;
    }

    /**
     * The "Test Duration" line shows downloadDuration only, and uploadDuration is not printed.
     * Boolean flags print as YES or NO, and zero or null trace route and DNS settings print as
     * "<default>".
     */
    public String toString() {
        String[] lines = new String[]{
            "--------------------------------------------------------------------------------",
            MeasurementConfiguration.class.getName() + ": ",
            "Test Port                        : " + getTestPort(),
            "Test Duration                    : " + downloadDuration,
            "Number Parallel Download Streams : " + numberOfParallelDownloadStreams,
            "Number Parallel Upload Streams   : " + numberOfParallelUploadStreams,
            "Number TCP RTT Tests             : " + numberOfTcpResponseTimeTests,
            "TCP RTT Connect Timeout (ms)     : " + tcpRttConnectTimeoutMs,
            "TCP RTT Packet Loss Timeout (ms) : " + tcpRttPacketLossTimeoutMs,
            "TCP RTT Interval (ms)            : " + tcpRttIntervalMs,
            "Number ICMP RTT Tests            : " + numberOfIcmpResponseTimeTests,
            "ICMP RTT Connect Timeout (ms)    : " + icmpRttConnectTimeoutMs,
            "ICMP RTT Interval (ms)           : " + icmpRttIntervalMs,
            "Fixed Buffer Size                : " + fixSocketBufferSize,
            "Test ID                          : " + testId,
            "Test Series ID                   : " + testSeriesId,
            "User ID                          : " + userId,
            "Control Transferred Bytes        : " + controlTransferredBytes,
            "Import Interval                  : " + importInterval,
            "Reference Server                 : " + referenceServer,
            "Is HTTPS                         : " + (https ? "YES" : "NO"),
            "Force IPv4                       : " + (forceIpv4 ? "YES" : "NO"),
            "Is Server Measurement            : " + (serverMeasurement ? "YES" : "NO"),
            "Get Upload Server Results        : " + (getUploadServerResults ? "YES" : "NO"),
            "Port List                        : " + testPortList.toString(),
            "Trace Route Max Hop Count        : " + (traceRouteMaxHopCount == 0 ? "<default>" : traceRouteMaxHopCount),
            "Trace Route Measurements Per Hop : " + (traceRouteMeasurementsPerHop == 0 ? "<default>" : traceRouteMeasurementsPerHop),
            "DNS Resolve Target               : " + (dnsResolveTarget == null ? "<default>" : dnsResolveTarget),
            "Remote Values                    : ",
            // the remote values text already ends with a line break
            remoteValues.toString() + "--------------------------------------------------------------------------------"
        };

        // Every entry, including the last one with the closing dashes, gets a trailing newline, so
        // the report always ends with a line break.
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines)
            stringBuilder.append(line).append("\n");

        return stringBuilder.toString();
    }

}
