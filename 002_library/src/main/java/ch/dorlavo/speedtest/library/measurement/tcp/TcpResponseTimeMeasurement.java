/*
 * Measures TCP response time by timing repeated TCP connects to a reference server, taking each
 * connect duration as one round-trip value. The constructor fills unset configuration values with
 * defaults. runMeasurement resolves the target, makes one untimed pretest connect, then runs the
 * configured number of timed connects, each on a new socket. It records -1 for lost attempts and
 * derives jitter from neighbouring values. An optional Listener gets a snapshot after every
 * attempt, and the final TcpRttResult is stored for getResult and getCurrentResult, so those
 * should be called only after runMeasurement has returned.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.SocketFactory;

public class TcpResponseTimeMeasurement implements Measurement<Long> {

    /**
     * Default number of Tests.
     */
    private static final int NUMBER_OF_TESTS = 5;
    /**
     * Default port for testing.
     */
    private static final int DEFAULT_PORT = 80;

    /**
     * Time to wait between the measurements in Ms.
     */
    private static final int WAIT_BETWEEN_TESTS = 200;
    /**
     * Default connect timeout in Ms.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Maximum time to connect - done to limit the effect of package loss.
     */
    private static final long MAX_TCP_CONNECT_TIME = 1000000000L;

    /**
     * Logger for the Class.
     */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(
            TcpResponseTimeMeasurement.class.getName());
    /**
     * The result of the measurement.
     */
    private TcpRttResult tcpRttResult;
    /**
     * The Configuration for this measurement.
     */
    private MeasurementConfiguration config;

    /**
     * Optional callback for per-test progress; when null, runMeasurement sends no notifications.
     */
    private Listener listener;

    public interface Listener {
        /**
         * Receives the 1-based iteration number and a copy of the results so far; each call runs
         * on its own new thread, so calls may overlap or arrive out of order.
         */
        void notify(long measurement, TcpRttResult tcpRttResult);
    }

    /**
     * Create a object for the measurement.
     * @param config supplied measurement configuration.
     */
    public TcpResponseTimeMeasurement(MeasurementConfiguration config) {
        this.config = config;
        // Zero or negative values count as unset. The shared configuration object is changed in
        // place, so its owner also sees these defaults.
        if (this.config.getTestPort() <= 0) {
            LOGGER.debug("No test port set, set default port 80.");
            this.config.setTestPort(DEFAULT_PORT);
        }
        if (this.config.getNumberOfTcpResponseTimeTests() <= 0) {
            LOGGER.debug("No number of response time tests set, set default number of test to 5.");
            this.config.setNumberOfTcpResponseTimeTests(NUMBER_OF_TESTS);
        }
        if (this.config.getTcpRttConnectTimeoutMs() <= 0) {
            LOGGER.debug("No valid response time connect timeout set, set default to "
                    + CONNECTION_TIMEOUT + " ms.");
            this.config.setTcpRttConnectTimeoutMs(CONNECTION_TIMEOUT);
        }
        if (this.config.getTcpRttPacketLossTimeoutMs() <= 0) {
            LOGGER.debug("No valid response time packet loss timeout set, set default to "
                    + MAX_TCP_CONNECT_TIME / 1000000L + " ms.");
            // The check reads the millisecond getter but the default goes through the nanosecond
            // setter: 1,000,000,000 ns, which is the 1000 ms written to the log.
            this.config.setTcpRttPacketLossTimeoutNs(MAX_TCP_CONNECT_TIME);
        }
        if (this.config.getTcpRttIntervalMs() <= 0) {
            LOGGER.debug("No valid response time interval set, set default to "
                    + WAIT_BETWEEN_TESTS + " ms.");
            this.config.setTcpRttIntervalMs(WAIT_BETWEEN_TESTS);
        }
    }

    /**
     * No preparation needed.
     * @throws PerformanceException to be compatible with the interface.
     */
    public void prepareMeasurement() throws PerformanceException {
        //nothing to do
    }

    /**
     * Read at the end of every loop iteration, so it should be set before runMeasurement starts.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * RunMeasurement is for the TCP Response Time, which is exchanged via a socket. RTT = Connect
     * Time.
     *
     * @throws PerformanceException wrapped exceptions of IO Exceptions
     */
    public void runMeasurement()
            throws PerformanceException {
        LOGGER.debug("Start Response Time Measurement");
        Date testStartTime = new Date();
        // One entry per attempt that got a socket, either the connect time in ns or -1 for a lost
        // attempt; jitterList gets at most one entry per attempt after the first.
        List<Long> rttList = new ArrayList<>();
        List<Long> jitterList = new ArrayList<>();
        boolean packetLoss = false;
        long lostPackets = 0L;

        Socket socket = null;
        SocketFactory fac = SocketFactory.getDefault();
        try {
            socket = fac.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
            throw new PerformanceException(
                    "Could not create socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
        if (socket == null) {
            LOGGER.fatal("Could not create socket.");
            throw new PerformanceException("Could not create socket.");
        }
        // IP mode connects to the configured address without name resolution; every other type
        // resolves the host name through NetworkUtils, honouring the IPv4-only flag.
        MeasurementByType test = config.getMeasurementByType();
        InetSocketAddress addr = null;
        try {
            switch (test) {
                case IP:
                    addr = new InetSocketAddress(config.getReferenceServerIp(), config.getTestPort());
                    break;
                default:
                    addr = NetworkUtils.getSocketAddress(config.getReferenceServer(),
                            config.getTestPort(), config.isForceIpv4());
                    break;
            }
        } catch (UnknownHostException e) {
            LOGGER.fatal("Could not resolve reference system " + e.getLocalizedMessage(), e);
            throw new PerformanceException(
                    "Could not resolve reference system " + e.getLocalizedMessage(),
                    e.fillInStackTrace());
        }
        if (addr == null) {
            throw new PerformanceException("Could not resolve reference system, addr is null " +
                    config.getReferenceServer());
        }

        // Taken after address resolution, so the reported duration covers the pretest, the waits
        // and all timed connects, but not resolution.
        long startTime = System.currentTimeMillis();

        LOGGER.debug("Response Time Measurement - Pretest");
        // A failure here aborts the whole measurement, while failures inside the loop only mark
        // single attempts as lost. The socket is closed afterwards and cannot be reconnected,
        // which is why the loop creates a fresh one each time.
        try {
            // unmeasured pretest connection
            socket.connect(addr, config.getTcpRttConnectTimeoutMs());
            socket.close();
        } catch (IOException e) {
            LOGGER.fatal("Could not connect to socket. Skip RTT Measurement", e);
            throw new PerformanceException(
                    "Could not connect to socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
        LOGGER.debug(
                "Response Time Measurement - Run " + config.getNumberOfTcpResponseTimeTests()
                        + " Tests");
        for (int i = 0; i < config.getNumberOfTcpResponseTimeTests(); i++) {
            try {
                // The wait also comes before the first timed test, so N tests take at least N
                // times the interval. After an interrupt the flag is restored, so the next sleep
                // throws at once and the remaining waits are skipped.
                Thread.sleep(config.getTcpRttIntervalMs());
            } catch (InterruptedException e) {
                LOGGER.warn("Could not Sleep between RTT Tests.", e);
                Thread.currentThread().interrupt();
            }
            socket = null;
            // a new socket is needed for every connect
            try {
                socket = fac.createSocket();
            } catch (IOException e) {
                LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
                // A socket creation failure skips the attempt without adding to rttList, so it
                // counts neither as an RTT value nor as a lost packet.
                continue;
            }
            if (socket == null) {
                LOGGER.fatal("Could not create socket.");
                continue;
            }
            // Tells a failed connect apart from a failed close: if close throws after a successful
            // connect, the value already added is kept and nothing is counted as lost.
            boolean connected = false;
            try {
                long timeBeforeConnect = System.nanoTime();
                socket.connect(addr, config.getTcpRttConnectTimeoutMs());
                long connectTime = System.nanoTime()
                        - timeBeforeConnect;
                connected = true;
                // A connect time above the packet loss timeout includes a TCP retransmission,
                // so it is recorded as a lost packet instead of an RTT value.
                if (connectTime > config.getTcpRttPacketLossTimeoutNs()) {
                    LOGGER.debug(
                            "Response Time Measurement - Run " + i + " with " + connectTime + " ns");
                    LOGGER.debug(
                            "We skip the value because this connect time includes a TCP timeout.");
                    // With the default threshold, a connect taking 1.2 s (1,200,000,000 ns) is
                    // stored as -1 instead of its time.
                    rttList.add(-1L);
                    packetLoss = true;
                    lostPackets++;
                } else {
                    LOGGER.debug(
                            "Response Time Measurement - Run " + i + " with " + connectTime + " ns");
                    rttList.add(connectTime);
                }
                socket.close();
            } catch (IOException e) {
                LOGGER.fatal("Could not connect to socket. Skip result ...");
                if (!connected) {
                    rttList.add(-1L);
                    packetLoss = true;
                    lostPackets++;
                }
            }
            // look for the last value which is not lost
            int size = rttList.size();
            // The first value gets no jitter. If the newest value is valid, the loop walks back to
            // the closest non-lost value. Example: rttList [10, -1, 14] gives size 3, so get(1) is
            // -1 and the loop goes on, get(0) is 10, and the jitter is |14 - 10| = 4. If every
            // earlier value is lost, or the newest is lost, -1 is added.
            if (size > 1) {
                long current = rttList.get(size - 1);
                if (current >= 0) {
                    int index = 2;
                    long last;
                    do {
                        last = rttList.get(size - index++);
                    } while (size - index >= 0 && last < 0L);
                    if (last < 0L) {
                        jitterList.add(-1L);
                    } else {
                        long jitter = Math.abs(current - last);
                        jitterList.add(jitter);
                    }
                } else {
                    jitterList.add(-1L);
                }
            }
            if (listener != null) {
                // Counts loop iterations, including attempts skipped because no socket could be
                // created.
                int ping = i + 1;
                long testDuration = System.currentTimeMillis() - startTime;
                // The lists keep growing on this thread, so the listener thread gets copies; the
                // counters are copied into effectively final locals so the lambda can capture
                // them.
                List<Long> rtt = new ArrayList<>(rttList);
                List<Long> jitter = new ArrayList<>(jitterList);
                boolean pl = packetLoss;
                long lost = lostPackets;
                String address = addr.getAddress().toString();
                Runnable threaded =
                        () -> listener.notify(ping, new TcpRttResult(testStartTime, testDuration,
                                config.getTestPort(), rtt, jitter, ping, pl, lost, address));
                Thread notification = new Thread(threaded);
                notification.start();
            }
        }

        long testDuration = System.currentTimeMillis() - startTime;

        // The test count passed here is the configured number, which can exceed rttList.size()
        // when socket creation failed.
        tcpRttResult =
                new TcpRttResult(testStartTime, testDuration,
                        config.getTestPort(), rttList, jitterList,
                        config.getNumberOfTcpResponseTimeTests(),
                        packetLoss, lostPackets, addr.getAddress().toString());
        LOGGER.debug("END of Response Time Measurement");
    }


    /**
     * Return the Tcp Response Time measured.
     * @return Tcp RTT Times
     */
    public TcpRttResult getResult() {
        // Null until runMeasurement has completed without throwing.
        return tcpRttResult;
    }

    /**
     * No notification needed.
     */
    public void notifyListener() {
        // nothing to do
    }

    @Override
    public Long getCurrentResult() {
        // Dereferences the stored result, so this also requires a finished runMeasurement.
        return tcpRttResult.getRttAvg();
    }



}
