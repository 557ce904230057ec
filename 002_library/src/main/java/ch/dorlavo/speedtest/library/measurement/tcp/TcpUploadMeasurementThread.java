/*
 * Streams random bytes to a reference server over one TCP or TLS socket as an HTTP upload and
 * records how much was sent over time. prepareUploadMeasurementThread must succeed before start(),
 * because it builds the request, loads the random buffer and opens the socket that run() writes
 * to. While run() sends, it adds to a byte counter and a bit rate that other threads drain through
 * getCurrentBytes and getCurrentDataRate. dieHard stops the loop from outside, and the finished
 * TcpUploadStreamResult is read through getStreamResult.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.RandomData;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class TcpUploadMeasurementThread extends Thread {

    /**
     * Stays null until run() reaches its finally block, which sets it even when the stream fails.
     */
    private TcpUploadStreamResult streamResult;
    private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
    private String httpRequest;
    private byte[] uploadBuffer;
    private long expectedDuration;
    private long currentDataRate;
    /**
     * Written by threads calling getCurrentDataRate and read by the sending loop, which uses it as
     * the start of the current rate window.
     */
    private volatile long currentDataRateLastFetched;
    /**
     * Bytes sent since the last getCurrentBytes call, guarded by this object's monitor.
     */
    private long currentBytes;
    private final int streamNumber;
    private Boolean satConnection;
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadMeasurementThread.class.getName());
    /**
     * Bytes sent with 8000-byte writes before the loop switches to writes ten times larger.
     */
    private static final long SPEED_BYTE_LIMIT = 280000;
    private boolean aborted;

    public TcpUploadMeasurementThread(int streamNumber, boolean isHttps) {
        this.streamNumber = streamNumber;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(isHttps);
    }

    /**
     * Returns false when the socket cannot be created, and the thread should then not be started.
     */
    public boolean prepareUploadMeasurementThread(MeasurementConfiguration config) {
        this.expectedDuration = config.getUploadDuration();
        this.satConnection = config.isSatConnection();
        if(config.getCustomRemoteMeasurementRequest() != null && !config.getCustomRemoteMeasurementRequest().isEmpty()) {
            this.httpRequest = config.getCustomRemoteMeasurementRequest();
            // The custom request gets its placeholders filled with this stream's server, test id
            // and the remote TCP MSS as content length.
            this.httpRequest = this.httpRequest.replace("[[SERVER:PORT]]", config.getReferenceServer() + ":" + config.getTestPort());
            // Each stream gets its own id, for example test id 42 on stream 2 gives 42 + 3000000 +
            // 200000 = 3200042.
            this.httpRequest = this.httpRequest.replace("[[TEST_ID]]", String.valueOf(config.getTestId() + 3000000 + 100000 * this.streamNumber));
            this.httpRequest = this.httpRequest.replace("[[CONTENT_LENGTH]]", String.valueOf(config.getRemoteValues().getTcpMss()));
        } else {
            StringBuilder request = new StringBuilder();
            request.append("POST /");
            request.append(config.getCgiPath());
            request.append(config.getUploadFilename());
            request.append("?");
            request.append("testuserid");
            request.append("=");
            request.append(config.getUserId());
            request.append("&");
            request.append("logtraffic");
            request.append("=");
            request.append(config.getUploadDuration() / 1000);
            request.append("&");
            request.append("duration");
            request.append("=");
            request.append(config.getUploadDuration() / 1000);
            request.append("&");
            request.append("seriesid");
            request.append("=");
            request.append(config.getTestSeriesId());
            request.append("&");
            request.append("testid");
            request.append("=");
            request.append(config.getTestId() + 3000000 + 100000 * this.streamNumber);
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
            request.append("Content-Type");
            request.append(":");
            request.append("multipart/form-data; boundary=willnotoccur");
            request.append("\r\n");
            request.append("Content-Length");
            request.append(":");
            // The declared body length is far larger than a timed run sends, so the server keeps
            // reading until the socket closes.
            request.append(200000000000L);
            request.append("\r\n");
            request.append("\r\n");
            this.httpRequest = request.toString();
        }


        // Writes take random slices of this buffer, so the payload changes from write to write.
        this.uploadBuffer = RandomData.getRandomDataBytes();

        // configure measurement socket
        if(config.isHttps()) {
            if(!tcpMeasurementNetworkUtils.createMeasurementSslSocket(config, this.streamNumber, MeasurementType.UPLOAD)) {
                return false;
            }
        } else if (!tcpMeasurementNetworkUtils.createMeasurementSocket(config, this.streamNumber, MeasurementType.UPLOAD)) {
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        Random r = new Random();
        Date testStartTime = new Date();
        long startTime = 0;
        long currentTime = 0;
        long lastTime = 0;
        long initWaitTime = 0;
        long realDuration = 0;
        long transferredBytes;
        long uploadTransferredBytes = 0;
        long tmpBytesSend = 0;
        long bytesTowardSpeedLimit = 0;
        long tmpLastTime = 0;
        int bufferFactor = 1;
        int bufferLength = 8000;
        // nextInt needs a positive bound, so the buffer must be longer than one slice. Any start
        // below this limit keeps start plus slice length inside the buffer.
        int randomLimit = uploadBuffer.length - bufferLength;
        SortedMap<Long, Long> uploadByteToTimeMap = new TreeMap<>();

        DataOutputStream outputStream = tcpMeasurementNetworkUtils.getOutputStream();
        LOGGER.debug("Start Upload Thread Number " + this.streamNumber + " at " + testStartTime.getTime());
        LOGGER.debug("Send http request:\n" + this.httpRequest);

        try {
            startTime = testStartTime.getTime();
            this.currentDataRateLastFetched = startTime;
            // ISO-8859-1 maps each char to one byte, so the byte count matches the request length.
            byte[] httpRequestBytes = this.httpRequest.getBytes(StandardCharsets.ISO_8859_1);

            try {
                outputStream.write(httpRequestBytes);
                outputStream.flush();
            } catch(Exception e) {
                tcpMeasurementNetworkUtils.destroySocket();

                throw new PerformanceException(e);
            }

            // The request bytes are counted in the first sample.
            tmpBytesSend = httpRequestBytes.length;
            currentTime = System.currentTimeMillis();
            // Time between the recorded start and the request being flushed, reported separately
            // from the upload duration.
            initWaitTime = currentTime - startTime;
            lastTime = currentTime;

            // Stops on the configured duration or an interrupt. The aborted flag is only checked
            // after a sample.
            while (currentTime - startTime < this.expectedDuration && !isInterrupted()) {
                currentTime = System.currentTimeMillis();
                try {
                    int from = r.nextInt(randomLimit);
                    outputStream.write(Arrays.copyOfRange(this.uploadBuffer, from, from + bufferLength * bufferFactor));
                } catch(Exception e) {
                    // A failed write keeps the elapsed time so far. The exception then leaves
                    // through the outer catch, and finally still builds a result.
                    realDuration = currentTime - startTime;
                    tcpMeasurementNetworkUtils.destroySocket();

                    LOGGER.debug("Bytes send: " + uploadTransferredBytes);

                    throw new PerformanceException(e);
                }

                tmpBytesSend += bufferLength * bufferFactor;
                // sample the sent bytes at most every 10 ms
                if (currentTime > lastTime + 10) {
                    if (tmpBytesSend > 0) {
                        transferredBytes = tmpBytesSend;
                        uploadTransferredBytes += transferredBytes;
                        // Keys are milliseconds since start and values are the bytes sent since
                        // the previous sample. A sample taken in the same millisecond as an
                        // earlier key would replace that entry.
                        uploadByteToTimeMap.put(currentTime - startTime, transferredBytes);
                        bytesTowardSpeedLimit += transferredBytes;
                        // Switches at most once. After 280000 bytes have been counted and more
                        // than 100 ms have passed since the last rate update, each write grows
                        // from 8000 to 80000 bytes.
                        if (bufferFactor == 1 && currentTime - tmpLastTime > 100) {
                            if (bytesTowardSpeedLimit > SPEED_BYTE_LIMIT) {
                                bufferFactor = 10;
                                bytesTowardSpeedLimit = 0;
                                // Lowers the random start limit so the larger slice still fits in
                                // the buffer.
                                randomLimit = uploadBuffer.length - (bufferLength * bufferFactor);

                                LOGGER.debug("Set bufferFactor to " + bufferFactor);
                            }
                        }

                        synchronized (this) {
                            this.currentBytes += transferredBytes;
                        }

                        if (currentTime - tmpLastTime > 100) {
                            // Rate window is measured from the last external fetch of the rate. If
                            // that fetch time is not earlier than now, it falls back to the time
                            // since the last rate update.
                            long divisor = currentTime > currentDataRateLastFetched ? currentTime - currentDataRateLastFetched : currentTime - tmpLastTime;

                            // Bits per second, for example 500000 bytes over a 200 ms window gives
                            // 500000 * 8000 / 200 = 20,000,000. currentBytes is only cleared by
                            // getCurrentBytes, so the rate covers whatever has not yet been
                            // drained.
                            setCurrentDataRate((this.currentBytes * 1000 * 8) / (divisor));
                            tmpLastTime = currentTime;
                        }

                        lastTime = currentTime;
                        currentTime = System.currentTimeMillis();
                        tmpBytesSend = 0;
                    } else if (tmpBytesSend == -1) {
                        LOGGER.debug("Transfer of Stream " + this.streamNumber + " is over, we only measured " + (currentTime - startTime) + "of test duration " + this.expectedDuration);
                        currentTime = System.currentTimeMillis();

                        break;
                    }

                    if (this.aborted) {
                        break;
                    }
                }
            }

            realDuration = currentTime - startTime;
        } catch (PerformanceException e) {
            LOGGER.warn("Input/Output Stream died during test " + e.getLocalizedMessage(), e);
        } finally {
            LOGGER.debug("Finished Upload Thread Number " + this.streamNumber);
            // The local port is 0 when no socket exists. If the request write failed, both
            // durations stay 0.
            this.streamResult = new TcpUploadStreamResult(testStartTime, initWaitTime, this.expectedDuration, realDuration, uploadTransferredBytes, uploadByteToTimeMap, tcpMeasurementNetworkUtils.getSocket() != null ? tcpMeasurementNetworkUtils.getSocket().getLocalPort() : 0);
            tcpMeasurementNetworkUtils.destroySocket();
        }
    }

    public TcpUploadStreamResult getStreamResult() {
        return this.streamResult;
    }

    private synchronized void setCurrentDataRate(long currentDataRate) {
        this.currentDataRate = currentDataRate;
    }

    /**
     * Returns the last computed rate and resets it to zero. The fetch time starts a new window for
     * the next rate computed by the loop.
     */
    public synchronized long getCurrentDataRate() {
        long tmpRate = this.currentDataRate;
        this.currentDataRateLastFetched = System.currentTimeMillis();
        this.currentDataRate = 0;

        return tmpRate;
    }

    /**
     * Returns the bytes sent since the previous call and clears the counter, so each byte is
     * reported once.
     */
    public synchronized long getCurrentBytes() {
        long tmpBytes = this.currentBytes;
        this.currentBytes = 0;

        return tmpBytes;
    }

    /**
     * Destroying the socket makes a blocked write fail, which ends run() through the
     * PerformanceException path. Without that, the loop ends only at its next sample.
     */
    public void dieHard(boolean destroySocket) {
        this.aborted = true;
        if(destroySocket) {
            tcpMeasurementNetworkUtils.destroySocket();
        }
    }
}
