package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.utils.PluginKey;
import ch.dorlavo.speedtest.library.utils.PluginRegistry;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

/**
 * <b>Utility class for satellite Connection detection</b> <br/>
 * Serve to detect a satellite connection.<br/>
 *
 * <br/>
 */
public class SatelliteConnectionDetection {

    private static final SpeedtestLogger LOGGER =
        SpeedtestLoggerFactory.getLogger(SatelliteConnectionDetection.class.getName());

    /**
     * Result of a satellite connection detection run
     *
     * This operation can not yield certainty, only an indication of a satellite connection based on the measured delays.
     *
     */
    public static enum Result {
        /**
         * UNKNOWN and NOT_DETECTED both report isSatellite() false, so telling a failed run from a
         * negative one means comparing the enum value. The built-in rule yields only NOT_DETECTED
         * or SATELLITE_GEO; SATELLITE_LEO can only come from a plugin.
         */
        UNKNOWN(false),
        NOT_DETECTED(false),
        SATELLITE_GEO(true),
        SATELLITE_LEO(true),
        ;
        private final boolean isSatellite; 
        Result(final boolean isSatellite) {
            this.isSatellite = isSatellite;
        }
        public boolean isSatellite() {
            return this.isSatellite;
        }
    }

    /**
     * Utility class
     */
    private SatelliteConnectionDetection() {}

    /**
     * Check for presence of a satellite connection.
     *
     * `UNKNOWN` is returned if the measurements fail or yield invalid results
     * (a plugin, if available, may refine the classification)
     * @param hostname host to measure against
     * @param numberOfPings number of ICMP and TCP response time tests
     * @return Result of satellite connection detection
     *
     *
     */
    public static Result check(String hostname, int numberOfPings) {
        // numberOfPings sets the count for both ICMP and TCP tests, and the TCP test always uses
        // port 80.
        MeasurementConfiguration config = createFakeConfiguration(hostname, numberOfPings);

        try {
            // Perform ICMP measurement towards the host
            final IcmpMeasurement icmpMeasurement = new IcmpMeasurement(config);
            // ICMP runs to completion before TCP starts, so the two measurements never overlap.
            icmpMeasurement.prepareMeasurement();
            icmpMeasurement.runMeasurement();


            // Perform TCP measurement towards the host
            final TcpResponseTimeMeasurement tcpRttMeasurement = new TcpResponseTimeMeasurement(config);
            tcpRttMeasurement.prepareMeasurement();
            tcpRttMeasurement.runMeasurement();

            final IcmpResult icmpResult = icmpMeasurement.getResult();
            final TcpRttResult tcpRttResult = tcpRttMeasurement.getResult();

            // check if results are valid
            if (icmpResult.isValid() && tcpRttResult.isValid()) {
                return classifyRttResults(icmpResult, tcpRttResult);
            } else {
                return Result.UNKNOWN;
            }
        } catch (PerformanceException pe) {
            LOGGER.error("failed to check for satellite connection", pe);
            return Result.UNKNOWN;
        }
    }


    /**
     * Classify the ICMP and TCP RTT results with respect to satellite connection detection
     * @param icmpResult
     * @param tcpResult
     * @return Result of satellite connection detection
     *
     */
    public static Result classifyRttResults(IcmpResult icmpResult, TcpRttResult tcpResult) {
        return classifyRttResultsNs(icmpResult.getIcmpAvg(), tcpResult.getRttAvg());
    }

    /**
     * Classify the ICMP and TCP RTT averages with respect to satellite connection detection
     * @param icmpAvg icmp average in nanoseconds
     * @param tcpAvg tcp average in nanoseconds
     * @return Result of satellite connection detection
     * */
    public static Result classifyRttResultsNs(long icmpAvg, long tcpAvg) {

        // After the built-in rule runs, a registered plugin receives both averages and this result
        // and may replace the result. Without a plugin, the built-in result is returned.
        final Result currentResult;

        // a satellite link is assumed if TCP RTT is very short while ICMP RTT differs by at least 400ms
        if (tcpAvg > SatelliteConnectionDetection.millisecondsToNs(10)
                || (Math.abs(icmpAvg - tcpAvg) < SatelliteConnectionDetection.millisecondsToNs(400))) {
            currentResult = Result.NOT_DETECTED;
        } else {
            currentResult = Result.SATELLITE_GEO;
        }

        // use a result from a satellite specific plugin if available
        return PluginRegistry.optional(PluginKey.satelliteConnectionDetection(), null)
            .map(service -> service.check(icmpAvg, tcpAvg, currentResult))
            .orElse(currentResult);
    }

    /**
     * Fake configuration just to use TCP and ICMP RTT Measurement.
     */
    private static MeasurementConfiguration createFakeConfiguration(String hostname, int numberOfPings) {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer(hostname);
        config.setTestPort(80);
        config.setNumberOfTcpResponseTimeTests(numberOfPings);
        config.setNumberOfIcmpResponseTimeTests(numberOfPings);
        return config;
    }

    /**
     * ms is widened to long before multiplying, so the product cannot overflow int. For example,
     * 400 ms gives 400,000,000 ns.
     */
    private static long millisecondsToNs(int ms) {
        return ms * 1000000L;
    }
}
