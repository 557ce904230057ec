package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.SocketFactory;

/**
 * Measures a single TCP connect to the reference server on port 80. The time comes from
 * System.nanoTime, so it is in nanoseconds.
 */
public class TcpFirstConnectMeasurement implements Measurement<Long> {
    /**
     * The Configuration for this measurement.
     */
    private MeasurementConfiguration config;
    /**
     * Logger for the class.
     */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(
            TcpFirstConnectMeasurement.class.getName());
    /**
     * Default connection timeout in mili seconds.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * The result of the measurement.
     */
    private TcpFirstConnectResult tcpFirstConnectResult;

    /**
     * Create a first connect measurement object.
     *
     * @param config supplied configuration.
     */
    public TcpFirstConnectMeasurement(MeasurementConfiguration config) {
        this.config = config;
        // This changes the given configuration in place. Its test port is always set to 80,
        // whatever the caller had set.
        this.config.setTestPort(80);
    }

    /**
     * No preparation needed.
     *
     * @throws PerformanceException to be compatible with the interface.
     */
    public void prepareMeasurement() throws PerformanceException {
        // nothing to do
    }

    /**
     * Run the first connect measurement. The first connect measurement is only executed once.
     *
     * @throws PerformanceException wrapped exceptions of IO Exceptions, Network Exceptions
     */
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start First Connect Measurement");
        Date testStartTime = new Date();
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
        InetSocketAddress addr = null;
        long connectTime = 0L;
        try {
            // If resolution fails, the run ends before a result is stored, so any earlier result
            // is left unchanged.
            addr = NetworkUtils.getSocketAddress(config.getReferenceServer(),
                    config.getTestPort(), config.isForceIpv4());
        } catch (UnknownHostException e) {
            LOGGER.fatal("Could resolve reference system " + e.getLocalizedMessage(), e);
            throw new PerformanceException(
                    "Could resolve reference system " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
        try {
            // Only the connect itself is timed. If it does not complete within 5000 ms, it throws
            // IOException.
            long beforeConnect = System.nanoTime();
            socket.connect(addr, CONNECTION_TIMEOUT);
            connectTime = System.nanoTime() - beforeConnect;
            socket.close();
            socket = null;
        } catch (IOException e) {
            LOGGER.fatal("Could not connect to socket.", e);
            throw new PerformanceException(
                    "Could not connect to socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        } finally {
            // This runs after a successful connect and also after a failed one. After a failure,
            // the stored time is still 0 and the exception is thrown anyway.
            tcpFirstConnectResult = new TcpFirstConnectResult(connectTime, testStartTime,
                    addr.getAddress().toString());
        }
    }

    /**
     * Return the first connect time measured.
     *
     * @return FirstConnect Time
     */
    public TcpFirstConnectResult getResult() {
        return tcpFirstConnectResult;
    }

    /**
     * A first connect time has no notification interface.
     */
    public void notifyListener() {
        // nothing to do for the first connect measurement
    }

    public Long getCurrentResult() {
        // Valid only after runMeasurement has stored a result; before that the field is null.
        return tcpFirstConnectResult.getFirstConnectTime();
    }



}
