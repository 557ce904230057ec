/*
 * Runs a TCP download test over several parallel streams and combines their results.
 * prepareMeasurement must come first: it validates the configuration, optionally sets up the
 * server side and picks a port, then builds the timeout thread, an optional listener service
 * thread, and one worker for each stream whose socket could be prepared. runMeasurement starts all
 * threads and polls every 100 ms until the timeout state is set. It then joins, aborts and if
 * needed stops each worker, stops the service thread and builds a TcpDownloadResult from the
 * per-stream results. While the test runs, getCurrentResult sums and resets each worker's live
 * counters, which the service thread passes to the listeners.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.TimeoutListener;
import ch.dorlavo.speedtest.library.utils.TimeoutThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class TcpDownloadMeasurement extends TimeoutListener implements Measurement<Pair<Long, Long>> {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadMeasurement.class.getName());
    /**
     * Milliseconds each worker is joined for before it is aborted and, if still alive, stopped;
     * also bounds the later wait on the join tasks.
     */
    private static final long FORCE_CLOSE_TIME = 10000;

    private final MeasurementConfiguration config;
    private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
    /**
     * Holds only workers whose preparation succeeded, pairing the started Thread with its runnable
     * so the runnable's counters and stream result can be read later.
     */
    private final List<Pair<Thread, TcpDownloadMeasurementThread>> downloadThreads;
    private final List<TcpDownloadStreamResult> streamResults;

    private TimeoutThread timeoutThread;
    private MeasurementServiceThread serviceThread;
    private TcpDownloadResult tcpDownloadResult;
    private MeasurementListener dataRateListener;
    private MeasurementListener bytesListener;

    private long initWaitTime;

    /**
     * Writes the chosen test port into the given configuration: the first entry of the port list,
     * or 80 when that list is empty.
     */
    public TcpDownloadMeasurement(MeasurementConfiguration config) {
        this.config = config;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(config.isHttps());
        if (!this.config.getTestPortList().isEmpty()) {
            this.config.setTestPort(this.config.getTestPortList().get(0));
        } else {
            this.config.setTestPort(80);
        }
        this.downloadThreads = new ArrayList<>();
        this.streamResults = new ArrayList<>();

    }

    /**
     * Must run before runMeasurement, which uses timeoutThread without a null check. Throws
     * PerformanceException on an invalid configuration or failed server setup; a failed stream
     * does not throw.
     */
    public void prepareMeasurement() throws PerformanceException {

        LOGGER.debug("Prepare measurement prepareMeasurement()");
        long startTime = System.currentTimeMillis();

        if (!config.isValidConfig()) {
            LOGGER.fatal("No valid download configuration is given.");
            throw new PerformanceException("No valid download configuration is given.");
        }

        if (config.isServerMeasurement()) {

            LOGGER.info("Initialize Server Measurement");
            if (!tcpMeasurementNetworkUtils.initializeServerMeasurement(config)) {
                LOGGER.fatal("Could not initialize server measurement, cancel ...");
                throw new PerformanceException("Could not initialize server measurement, cancel ...");
            }

            LOGGER.info("Select Download Port");
            if (!tcpMeasurementNetworkUtils.selectMeasurementPort(config, ResultType.TCP_DOWNLOAD_RESULT)) {
                LOGGER.fatal("Could not set up measurement, cancel ...");
                throw new PerformanceException("Could not set up measurement, cancel ...");
            }

        }

        LOGGER.info("Create Download, Service and Timeout Threads");
        // Both timeouts are counted on top of the download duration, e.g. a duration of 10000 ms
        // and a soft timeout of 2000 ms give 12000 ms.
        timeoutThread = new TimeoutThread(config.getDownloadDuration() + config.getSoftTimeout(), config.getDownloadDuration() + config.getHardTimeout(), this);
        // The service thread is created only if a listener is already set here, so a listener set
        // after this call gets no updates.
        if (dataRateListener != null || bytesListener != null) {
            serviceThread = new MeasurementServiceThread(config.getMeasurementServiceUpdates());
        }

        // A stream whose socket cannot be created is only logged and left out, so fewer streams
        // than configured may run; with none, no data is measured and runMeasurement throws.
        for (int i = 0; i < config.getNumberOfParallelDownloadStreams(); i++) {
            TcpDownloadMeasurementThread dmt = new TcpDownloadMeasurementThread(i, config.isHttps());

            if (dmt.prepareDownloadMeasurementThread(config)) {
                LOGGER.debug("dmt.prepareDownloadMeasurementThread sucessfull");
                Thread thread = new Thread(dmt);
                thread.setName("DownloadThread_" + i);
                downloadThreads.add(Pair.of(thread, dmt));
            } else {
                LOGGER.debug("dmt.prepareDownloadMeasurementThread failed");
            }
        }

        // Time spent on validation, server setup and opening sockets, passed to the result.
        initWaitTime = System.currentTimeMillis() - startTime;
    }

    public void runMeasurement() throws PerformanceException {

        LOGGER.debug("Start Download Measurement runMeasurement()");
        Date testStartTime = new Date();

        timeoutThread.resetTimeouts();
        timeoutThread.start();

        if (serviceThread != null) {
            serviceThread.start();
        }

        for (Pair<Thread, TcpDownloadMeasurementThread> threadPair : downloadThreads) {

            threadPair.getKey().start();

        }

        // Active Wait Loop
        // An interrupt does not end the wait. The flag is restored once the threads are stopped, so
        // the sleeps and joins below still wait.
        boolean interrupted = false;
        // Ends once the timeout state inherited from TimeoutListener is set, for example through
        // setHardTimeout below.
        while (!isTimeout()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                interrupted = true;
            }
        }

        LOGGER.info("Finished Download Measurement");
        LOGGER.info("Wait for terminating Threads");

        if (!downloadThreads.isEmpty()) {
            // One pool thread per worker, so all joins run in parallel and the total wait is about
            // FORCE_CLOSE_TIME plus 100 ms rather than that time multiplied by the stream count.
            ExecutorService joiner = Executors.newFixedThreadPool(downloadThreads.size());
            try {
                List<Future<Boolean>> futures = joiner.invokeAll(downloadThreads.stream().map(p -> {
                    return (Callable<Boolean>) () -> {

                        // The condition is true for any thread still alive or not yet flagged, so
                        // a finished thread may be interrupted as well, which has no effect on it.
                        if (p.getKey().isAlive() || !p.getKey().isInterrupted()) {
                            p.getKey().interrupt();
                        }
                        try {
                            // Gives the worker up to FORCE_CLOSE_TIME to end its read loop on its
                            // own, e.g. once its expected duration has passed.
                            p.getKey().join(FORCE_CLOSE_TIME);
                        } catch (InterruptedException e) {
                            LOGGER.warn("Interrupted!", e);
                            Thread.currentThread().interrupt();
                        }

                        // Sets the worker's aborted flag and tears down its socket, so its loop
                        // stops at the next read result or read timeout.
                        p.getValue().dieHard(true);

                        Thread.sleep(100);

                        if (p.getKey().isAlive()) {
                            LOGGER.error("The Thread " + p.getKey().getName() + " is not returning after " + FORCE_CLOSE_TIME + " ms. We have to kill him!");
                            // Last resort for a worker still alive 100 ms after its socket was
                            // torn down.
                            p.getKey().stop();
                        }
                        return true;
                    };
                }).collect(Collectors.toList()));
                joiner.shutdown();

                long start = System.currentTimeMillis();
                // Bounds this wait to FORCE_CLOSE_TIME; after that all tasks are cancelled with
                // interruption.
                while (!futures.stream().allMatch(Future::isDone)) {
                    if (System.currentTimeMillis() - start > FORCE_CLOSE_TIME) {
                        futures.forEach((t) -> t.cancel(true));
                        break;
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            } finally {
                joiner.shutdown();
            }
        }

        if (serviceThread != null) {
            // The service thread gets at most one second to leave its sleep after the interrupt.
            if (serviceThread.isAlive() || !serviceThread.isInterrupted()) {
                try {
                    serviceThread.interrupt();
                    serviceThread.join(1000);
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted!", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        LOGGER.info("Calculate Download Measurement");
        for (Pair<Thread, TcpDownloadMeasurementThread> dmt : downloadThreads) {
            // Each worker sets its stream result in the finally block of its run, so the list
            // holds one entry per prepared stream.
            streamResults.add(dmt.getValue().getStreamResult());
        }

        tcpDownloadResult = new TcpDownloadResult(testStartTime, initWaitTime, streamResults, config);
        // The result is assigned before this check, so after the exception getResult still returns
        // it, marked invalid.
        if (tcpDownloadResult.getDataRateAvg() == 0) {
            tcpDownloadResult.setValid(false);
            LOGGER.warn("No download data measured, set measurement to invalid.");
            throw new PerformanceException("No download data measured, set measurement to invalid.");
        }

        LOGGER.info("END of Download Measurement");
    }

    /**
     * Null before runMeasurement has reached the result calculation.
     */
    public TcpDownloadResult getResult() {
        return tcpDownloadResult;
    }

    /**
     * A hard timeout is handled like the regular timeout and ends the wait loop in runMeasurement.
     */
    @Override
    public void setHardTimeout() {
        setTimeout();

    }

    /**
     * @return Pair<Data rate, Downloaded Bytes>
     */
    public synchronized Pair<Long, Long> getCurrentResult() {
        // Each worker's getters reset its counters, so the sums cover only the interval since the
        // previous call; e.g. two streams that received 300 and 200 bytes since then give 500
        // bytes, and an immediate second call gives 0.
        long tmpDataRate = 0;
        long tmpBytes = 0;
        for (Pair<Thread, TcpDownloadMeasurementThread> threadObjects : downloadThreads) {
            tmpDataRate += threadObjects.getValue().getCurrentDataRate();
            tmpBytes += threadObjects.getValue().getCurrentBytes();
        }
        return Pair.of(tmpDataRate, tmpBytes);
    }

    @Override
    public void notifyListener() {

        // Fetched once and split, so both listeners receive values from the same interval.
        Pair<Long, Long> result = getCurrentResult();

        if (dataRateListener != null) {
            dataRateListener.notifyListener(result.getKey());
        }
        if (bytesListener != null) {
            bytesListener.notifyListener(result.getValue());
        }


    }

    public void setDataRateListener(MeasurementListener dataRateListener) {
        this.dataRateListener = dataRateListener;
    }

    public void setBytesListener(MeasurementListener bytesListener) {
        this.bytesListener = bytesListener;
    }

    /**
     * Affects only prepared workers; with destroySocket false they stop at their next read result
     * or read timeout, with true their sockets are torn down as well.
     */
    public void abortHard(boolean destroySocket) {
        for (Pair<Thread, TcpDownloadMeasurementThread> t : downloadThreads) {
            t.getValue().dieHard(destroySocket);
        }
    }

    /**
     * Calls the outer notifyListener periodically until interrupted.
     */
    private class MeasurementServiceThread extends Thread {

        private long updateInterval;

        public MeasurementServiceThread(long updateInterval) {
            // Intervals below 500 ms are raised, e.g. 200 becomes 500.
            if (updateInterval < 500) {
                this.updateInterval = 500;
                LOGGER.warn("The measurement service update interval must be greater or equal 500 ms.");
            } else {
                this.updateInterval = updateInterval;
            }
        }

        @Override
        public void run() {
            LOGGER.debug("Start Measurement Service Thread");
            setName("MeasurementServiceThread");

            while (!isInterrupted()) {
                notifyListener();

                try {
                    // An interrupt during the sleep restores the flag and leaves the loop at once.
                    sleep(updateInterval);
                } catch (InterruptedException e) {
                    LOGGER.info("Service Thread Interrupted!");
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            LOGGER.debug("Finished Measurement Service Thread");

        }
    }
}
