/*
 * Measures one download stream. prepareDownloadMeasurementThread builds the HTTP GET request, from
 * a custom template or from configuration values, and opens a plain or TLS socket. run sends the
 * request, waits up to five seconds for the first response, then reads until the expected duration
 * has passed, recording received bytes against elapsed milliseconds. The live counters
 * currentBytes and currentDataRate are updated here and read and reset by the owning measurement
 * under this object's lock. dieHard lets another thread end the loop. The finally block in run
 * builds the stream result and destroys the socket.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

public class TcpDownloadMeasurementThread extends Thread {

    private TcpDownloadStreamResult streamResult;
    private TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
    private String httpRequest;
    private long expectedDuration;
    private long currentDataRate;
    /**
     * Time of the last getCurrentDataRate call; run uses it as the start of the interval for the
     * next rate value.
     */
    private volatile long currentDataRateLastFetched;
    private long currentBytes;
    /**
     * Offsets the test id sent to the server, so each stream uses its own id.
     */
    private final int streamNumber;

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadMeasurementThread.class.getName());
    private static final int INIT_TIMEOUT = 5000; // if the server does not respond after the HTTP Get in INIT_TIMEOUT ms, we stop
    /**
     * Short read timeout during the test, so the loop checks the elapsed time and the aborted flag
     * at least every 500 ms even when no data arrives.
     */
    private static final int MEASUREMENT_READ_TIMEOUT = 500;

    // received bytes after which the read buffer is enlarged
    private static final long SPEED_BYTE_LIMIT = 280000L;

    /**
     * Set by dieHard from another thread; the read loop checks it after each read or read timeout.
     */
    private boolean aborted = false;

    public TcpDownloadMeasurementThread(final int streamNumber, final boolean isHttps) {
        this.streamNumber = streamNumber;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(isHttps);
    }

    /**
     * Returns false only when the socket cannot be created; run must not start unless this
     * returned true, because it uses the socket streams.
     */
    public boolean prepareDownloadMeasurementThread(MeasurementConfiguration config) {

        LOGGER.debug("prepareDownloadMeasurementThread");
        expectedDuration = config.getDownloadDuration();

        if (config.getCustomRemoteMeasurementRequest() != null && !config.getCustomRemoteMeasurementRequest().isEmpty()) {

            httpRequest = config.getCustomRemoteMeasurementRequest();

            httpRequest = httpRequest.replace("[[SERVER:PORT]]", config.getReferenceServer() + ":" + config.getTestPort());
            // Test id example: test id 5 on stream 2 gives 5 + 2000000 + 200000 = 2200005.
            httpRequest = httpRequest.replace("[[TEST_ID]]", String.valueOf(config.getTestId() + 2000000 + 100000 * streamNumber));


        } else {

            // Duration values are sent in whole seconds by integer division, e.g. 10500 ms becomes
            // 10.
            StringBuilder request = new StringBuilder();
            request.append("GET /");
            request.append(config.getCgiPath());
            request.append(config.getDownloadFilename());
            request.append("?");
            request.append("testuserid");
            request.append("=");
            request.append(config.getUserId());
            request.append("&");
            request.append("mss");
            request.append("=");
            request.append(config.getRemoteValues().getTcpMss());
            request.append("&");
            request.append("logtraffic");
            request.append("=");
            request.append(config.getDownloadDuration() / 1000);
            request.append("&");
            request.append("duration");
            request.append("=");
            request.append(config.getDownloadDuration() / 1000);
            request.append("&");
            request.append("seriesid");
            request.append("=");
            request.append(config.getTestSeriesId());
            request.append("&");
            request.append("testid");
            request.append("=");
            request.append(config.getTestId() + 2000000 + 100000 * streamNumber);
            request.append(" ");
            request.append("HTTP/1.1");
            request.append("\r\n");
            request.append("Host");
            request.append(":");
            request.append(" ");
            request.append(config.getReferenceServer());
            request.append(":");
            request.append(config.getTestPort());
            request.append("\r\n");
            // The empty line appended after this header ends the request headers.
            request.append("Connection: Close");
            request.append("\r\n");
            request.append("\r\n");

            httpRequest = request.toString();
        }


        LOGGER.debug("Download request: " + httpRequest);


        if (config.isHttps()) {
            if (!tcpMeasurementNetworkUtils.createMeasurementSslSocket(config, streamNumber, MeasurementType.DOWNLOAD)) {
                return false;
            }
        } else if (!tcpMeasurementNetworkUtils.createMeasurementSocket(config, streamNumber, MeasurementType.DOWNLOAD)) {
            return false;
        }
        return true;
    }

    public void run() {

        Date testStartTime = new Date();
        long startTime = 0;
        long startHttpGetTime = 0;
        long httpGetTime = 0;
        long currentTime = 0;
        long lastTime = 0;
        long realDuration = 0;
        long downloadTransferredBytes = 0;
        // Starts with 2920 bytes; enlarged once to 29200 bytes for fast streams.
        byte[] buffer = new byte[1460 * 2];
        int bufferFactor = 1;

        long tmpAvailable = 0;

        int pendingBytes = 0;
        long tmpBytesReceived = 0;
        long tmpLastTime = 0;


        SortedMap<Long, Long> downloadByteToTimeMap = new TreeMap<Long, Long>();

        DataOutputStream outputStream = tcpMeasurementNetworkUtils.getOutputStream();
        DataInputStream inputStream = tcpMeasurementNetworkUtils.getInputStream();

        LOGGER.debug("Start Download (Port: " + tcpMeasurementNetworkUtils.getSocket().getPort() + ") Thread Number " + streamNumber + " at " + testStartTime.getTime());


        startHttpGetTime = System.currentTimeMillis();

        try {
            // ISO-8859-1 encodes each request character as exactly one byte.
            outputStream.write(httpRequest.getBytes(StandardCharsets.ISO_8859_1));
            outputStream.flush();

            // If no data arrives within INIT_TIMEOUT, tmpAvailable stays 0 and the read loop is
            // skipped, so the stream reports no bytes and a real duration of 0.
            tcpMeasurementNetworkUtils.getSocket().setSoTimeout(INIT_TIMEOUT);

            try {
                // Bytes from this first read are not counted in the transferred total.
                tmpAvailable = inputStream.read(buffer);
            } catch (SocketTimeoutException e) {
                LOGGER.warn("TCP Download Thread " + streamNumber + " Timeout: " + "Could not get initial response from server.");
            }

            tcpMeasurementNetworkUtils.getSocket().setSoTimeout(MEASUREMENT_READ_TIMEOUT);
            // Covers sending the request and receiving the first response data.
            httpGetTime = System.currentTimeMillis() - startHttpGetTime;

            LOGGER.debug("Measured GET Time: " + httpGetTime + " ms");

            // The start time is taken when run began, not after the first response, so the GET
            // wait is part of the duration; e.g. with a 300 ms wait and 10000 ms expected, about
            // 9700 ms are read.
            startTime = testStartTime.getTime();
            currentTime = startTime;
            lastTime = startTime;
            currentDataRateLastFetched = startTime;

            if (tmpAvailable > 0) {
                while (currentTime - startTime < expectedDuration && !this.isInterrupted()) {

                    currentTime = System.currentTimeMillis();
                    if (inputStream == null) {
                        tcpMeasurementNetworkUtils.destroySocket();
                        throw new PerformanceException(new NullPointerException("Input Stream is null"));
                    }
                    int read;
                    try {
                        // End of stream adds nothing, so bytes still pending from earlier reads
                        // are recorded below before the loop ends.
                        read = inputStream.read(buffer);
                        pendingBytes += Math.max(read, 0);
                    } catch (SocketTimeoutException e) {
                        // On a read timeout the loop checks the elapsed time again, or leaves it
                        // if dieHard was called.
                        currentTime = System.currentTimeMillis();
                        if (aborted) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    if (pendingBytes > 0) {
                        // The read count in pendingBytes is not reset on continue, so bytes from
                        // reads within 10 ms of the last recorded one are added to the next entry
                        // in the map.
                        if (read != -1 && currentTime <= (lastTime + 10)) // Accumulate reads arriving within 10 ms
                        {
                            continue;
                        }

                        downloadTransferredBytes += pendingBytes;
                        // Keyed by milliseconds since the start, valued by the bytes gathered
                        // since the previous entry.
                        downloadByteToTimeMap.put(currentTime - startTime, (long) pendingBytes);

                        tmpBytesReceived += pendingBytes;
                        // Enlarges the buffer at most once: only if more than 280000 bytes were
                        // counted and over 100 ms have passed since the last rate update.
                        if (bufferFactor == 1 && (currentTime - tmpLastTime) > 100 && tmpBytesReceived > SPEED_BYTE_LIMIT) {
                            bufferFactor = 10;
                            tmpBytesReceived = 0;
                            buffer = new byte[1460 * 2 * bufferFactor];
                            LOGGER.debug("Set bufferFactor to " + bufferFactor);
                        }
                        synchronized (this) {
                            currentBytes += pendingBytes;
                        }
                        if ((currentTime - tmpLastTime) > 100) {
                            // Rate in bits per second since the owner last fetched it, or since
                            // the last update if that fetch lies in the future; e.g. 50000 bytes
                            // over 200 ms gives 1000 * 8 * 50000 / 200 = 2000000.
                            long divisor = (currentTime > currentDataRateLastFetched) ? currentTime - currentDataRateLastFetched : currentTime - tmpLastTime;
                            setCurrentDataRate((1000 * 8 * currentBytes) / divisor);
                            tmpLastTime = currentTime;
                        }
                        lastTime = currentTime;
                        currentTime = System.currentTimeMillis();


                        pendingBytes = 0;
                    } else if (read == 0) //There is nothing to read
                    {
                        // A zero-byte read records nothing and yields before trying again.
                        Thread.yield();
                    } else if (read == -1) // End of stream reached, stop measuring this stream
                    {
                        LOGGER.debug("Transfer of Stream " + streamNumber + " is over, we only measured " + (currentTime - startTime) + "ms of test duration " + expectedDuration + "ms ");
                        currentTime = System.currentTimeMillis();
                        break;
                    }
                    // Reached after bytes were recorded; ends the loop on abort or when this read
                    // hit end of stream.
                    if (aborted || read == -1) {
                        break;
                    }
                }
            }

            // Stays 0 when no first response arrived or an exception was thrown before this line.
            realDuration = currentTime - startTime;

        } catch (IOException e) {
            LOGGER.warn("Could not communicate with socket stream " + e.getLocalizedMessage(), e);
        } catch (PerformanceException e) {
            LOGGER.warn("Input/Output Stream died during test " + e.getLocalizedMessage(), e);
        } finally {
            // Built on every exit path, including exceptions; the local port is 0 when no socket
            // exists.
            streamResult = new TcpDownloadStreamResult(testStartTime, httpGetTime, expectedDuration, realDuration, downloadTransferredBytes, downloadByteToTimeMap, (tcpMeasurementNetworkUtils.getSocket() != null) ? tcpMeasurementNetworkUtils.getSocket().getLocalPort() : 0);
            tcpMeasurementNetworkUtils.destroySocket();
            LOGGER.debug("Finished Download Thread Number " + streamNumber);
        }
    }

    public TcpDownloadStreamResult getStreamResult() {
        return streamResult;
    }

    private synchronized void setCurrentDataRate(long currentDataRate) {
        this.currentDataRate = currentDataRate;
    }

    /**
     * Read-and-reset: returns the last rate, clears it and records the fetch time that bounds the
     * next rate interval.
     */
    public synchronized long getCurrentDataRate() {
        long tmpRate = currentDataRate;
        currentDataRateLastFetched = System.currentTimeMillis();
        currentDataRate = 0;
        return tmpRate;
    }

    /**
     * Read-and-reset, so each call returns only the bytes received since the previous call.
     */
    public synchronized long getCurrentBytes() {
        long tmpBytes = currentBytes;
        currentBytes = 0;
        return tmpBytes;
    }

    /**
     * Sets the flag the read loop checks within about one read timeout; with destroySocket the
     * socket is also torn down.
     */
    public void dieHard(boolean destroySocket) {
        this.aborted = true;
        if (destroySocket) {
            tcpMeasurementNetworkUtils.destroySocket();
        }
    }


}
