/*
 * Runs a timed TCP upload speed test over several parallel streams and turns their figures into
 * one result. The constructor picks the test port, prepareMeasurement must then run before
 * runMeasurement, since it creates the timeout thread, the optional listener service thread and
 * the per-stream upload threads. runMeasurement starts them, polls isTimeout until the timeout is
 * reached, stops and joins every stream, and builds a TcpUploadResult from the stream results. It
 * can then fetch each stream's server-side report over HTTP to fill the server min, max and
 * average fields. While a test runs, getCurrentResult sums live rate and byte counts across
 * streams, and the service thread pushes those sums to the listeners at a fixed interval.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.utils.UploadAppletResult;
import ch.dorlavo.speedtest.library.data.utils.UploadByteArray;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.RandomData;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.OkHttpDns;
import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.TimeoutListener;
import ch.dorlavo.speedtest.library.utils.TimeoutThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tools.jackson.core.JacksonException;

public class TcpUploadMeasurement extends TimeoutListener implements Measurement<Pair<Long, Long>> {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadMeasurement.class.getName());
    /**
     * Milliseconds; it is the join limit for each stream and also the limit on waiting for the
     * joining tasks as a whole.
     */
    private static final long FORCE_CLOSE_TIME = 10_000;
    private final MeasurementConfiguration config;
    private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
    /**
     * Each pair holds the thread and the runnable it executes; only streams whose preparation
     * succeeded are added, so the list can be shorter than the configured stream count.
     */
    private final List<Pair<Thread, TcpUploadMeasurementThread>> uploadThreads;
    private final List<TcpUploadStreamResult> streamResults;
    private TimeoutThread timeoutThread;
    private MeasurementServiceThread serviceThread;
    private TcpUploadResult tcpUploadResult;
    private MeasurementListener dataRateListener;
    private MeasurementListener bytesListener;
    /**
     * Milliseconds spent in prepareMeasurement, handed to the result.
     */
    private long initWaitTime;

    /**
     * Constructor TcpUpload
     *
     * @param config the config for the measurement
     */
    public TcpUploadMeasurement(MeasurementConfiguration config) {
        this.config = config;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(config.isHttps());

        // The first listed port wins, else 80; the port is written into the config object passed
        // in, so the caller sees the change.
        if (!this.config.getTestPortList().isEmpty()) {
            this.config.setTestPort(this.config.getTestPortList().get(0));
        } else {
            this.config.setTestPort(80);
        }

        this.uploadThreads = new ArrayList<>();
        this.streamResults = new ArrayList<>();
    }

    @Override
    public void prepareMeasurement() throws PerformanceException {
        long startTime = System.currentTimeMillis();

        // Prepare Upload Data
        LOGGER.info("Create Random Data");
        // Generated before the configuration check, so this runs even when the check then fails.
        RandomData.generateRandomDataBytes();

        // Check valid Configuration
        if (!config.isValidConfig()) {
            LOGGER.fatal("No valid download configuration is given.");
            throw new PerformanceException("No valid download configuration is given.");
        }

        // Set up connection and prepare client
        if (config.isServerMeasurement()) {
            // Initialize Server Measurement
            LOGGER.info("Initialize Server Measurement");
            // Both server steps run only for server measurements, and either failure aborts
            // preparation with a PerformanceException.
            if (!tcpMeasurementNetworkUtils.initializeServerMeasurement(config)) {
                LOGGER.fatal("Could not initialize server measurement, cancel ...");
                throw new PerformanceException("Could not initialize server measurement, cancel ...");
            }

            // Select Measurement Port
            LOGGER.info("Select Upload Port");
            if (!tcpMeasurementNetworkUtils.selectMeasurementPort(config, ResultType.TCP_UPLOAD_RESULT)) {
                LOGGER.fatal("Could not set up measurement, cancel ...");
                throw new PerformanceException("Could not set up measurement, cancel ...");
            }
        }

        // Prepare THREADS (Software Timeout in Milliseconds)
        LOGGER.debug("Create Upload TimeoutThread");
        // The soft and hard limits are each the upload duration plus its own margin, and this
        // object is passed as the listener that receives the timeout.
        timeoutThread = new TimeoutThread((config.getUploadDuration() + config.getSoftTimeout()), (config.getUploadDuration() + config.getHardTimeout()), this);

        // The service thread exists only if a listener was set before this call. Starting and
        // stopping it check only that it exists.
        if ((dataRateListener != null) || (bytesListener != null)) {
            LOGGER.debug("Create MeasurementServiceThread");
            serviceThread = new MeasurementServiceThread(config.getMeasurementServiceUpdates());
        }

        // Prepares the Upload Stream Threads
        for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++) {
            LOGGER.debug("Create TcpUploadMeasurementThread " + i);
            // A stream that fails preparation is left out without an error; with none prepared,
            // runMeasurement only waits out the timeout and the result has no stream results.
            TcpUploadMeasurementThread umt = new TcpUploadMeasurementThread(i, config.isHttps());

            if (umt.prepareUploadMeasurementThread(config)) {
                Thread t = new Thread(umt);
                t.setName("UploadThread_" + i);
                uploadThreads.add(Pair.of(t, umt));
            }
        }

        // Save the init time
        initWaitTime = System.currentTimeMillis() - startTime;
    }

    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start Upload Measurement");

        // Start Times
        Date testStartTime = new Date();
        // The timeouts are reset right before the threads start, so time spent in preparation does
        // not count against the upload duration.
        timeoutThread.resetTimeouts();

        // Run the threads
        timeoutThread.start();
        if (serviceThread != null) {
            serviceThread.start();
        }
        for (Pair<Thread, TcpUploadMeasurementThread> thread : uploadThreads) {
            thread.getKey().start();
        }

        // Wait for timeout
        // An interrupt does not end the wait. The flag is restored at the end, so the sleeps, joins
        // and server requests below still run.
        boolean interrupted = false;
        // Polls every 100 ms, so the measurement ends up to about 100 ms after the timeout is set.
        while (!isTimeout()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                interrupted = true;
            }
        }
        LOGGER.info("Finished Upload Measurement");

        // Wait for the upload threads to terminate
        LOGGER.info("Wait for terminating Threads");
        if (!uploadThreads.isEmpty()) {
            // One pool thread per stream stops and joins all streams at once, so the total wait
            // stays near one FORCE_CLOSE_TIME instead of adding up across streams.
            ExecutorService joiner = Executors.newFixedThreadPool(uploadThreads.size());
            try {
                List<Future<Boolean>> futures = joiner.invokeAll(uploadThreads.stream().<Callable<Boolean>>map(p -> () -> {
                    // Each task interrupts its stream, waits up to FORCE_CLOSE_TIME for it to end,
                    // then closes its socket via dieHard, and after another 100 ms stops a thread
                    // that is still alive.
                    if (p.getKey().isAlive() || !p.getKey().isInterrupted()) {
                        p.getKey().interrupt();
                    }
                    try {
                        p.getKey().join(FORCE_CLOSE_TIME);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Interrupted!", e);
                        Thread.currentThread().interrupt();
                    }
                    // Forcefully close the Socket
                    p.getValue().dieHard(true);
                    Thread.sleep(100);
                    if (p.getKey().isAlive()) {
                        LOGGER.error("The Thread " + p.getKey().getName() + " is not returning after " + FORCE_CLOSE_TIME + " ms. We have to kill him!");
                        p.getKey().stop();
                    }
                    return true;
                }).toList());

                // invokeAll returns only after every task has completed, so no new work reaches
                // the pool after this point.
                joiner.shutdown();

                long start = System.currentTimeMillis();
                while (!futures.stream().allMatch(Future::isDone)) {
                    if (System.currentTimeMillis() - start > FORCE_CLOSE_TIME) {
                        futures.forEach(t -> t.cancel(true));
                        break;
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            } finally {
                // Also runs when invokeAll is interrupted, so the pool threads end in every case.
                joiner.shutdown();
            }
        }

        // Stopped only after the streams, so listeners can still be notified while streams shut
        // down; the join waits at most 1 s.
        if (serviceThread != null) {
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

        // Calculate Results
        LOGGER.info("Calculate Upload Measurement");
        // Stream results are collected in upload-thread order after all streams have stopped, so
        // each one is final.
        for (Pair<Thread, TcpUploadMeasurementThread> umt : uploadThreads) {
            streamResults.add(umt.getValue().getStreamResult());
        }

        // setUploadServerResults runs only when the config asks for server results, because the &&
        // short-circuits; it writes into tcpUploadResult, so it must follow this construction.
        tcpUploadResult = new TcpUploadResult(testStartTime, initWaitTime, streamResults, config);

        // Get Upload Server Results
        tcpUploadResult.setAvailableServerResults(config.isGetUploadServerResults() && setUploadServerResults());
        // Restored only now, so the joins and server requests above were not cut short by the
        // earlier interrupt.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        LOGGER.info("END of Upload Measurement");
    }

    @Override
    public TcpUploadResult getResult() {
        return tcpUploadResult;
    }

    @Override
    public void setHardTimeout() {
        // A hard timeout is handled like the soft one: it sets the timeout flag, which ends the
        // wait loop in runMeasurement.
        setTimeout();
    }

    @Override
    public synchronized Pair<Long, Long> getCurrentResult() {
        long tmpDataRate = 0;
        long tmpBytes = 0;

        for (Pair<Thread, TcpUploadMeasurementThread> threadObjects : uploadThreads) {
            tmpDataRate += threadObjects.getValue().getCurrentDataRate();
            tmpBytes += threadObjects.getValue().getCurrentBytes();
        }

        return Pair.of(tmpDataRate, tmpBytes);
    }

    @Override
    public void notifyListener() {
        // Both listeners get values from the same snapshot, so rate and bytes match each other.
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
     * Asks the reference server for one report per stream, then fills the server fields of
     * tcpUploadResult. Returns false if any request throws or no report could be parsed, true
     * otherwise. The URL always uses http, and the test id is left open so each stream appends its
     * own value.
     */
    private boolean setUploadServerResults() {
        LOGGER.debug("Get Upload Results from Server ...");

        // Variables
        List<UploadAppletResult> uploadResultList = new ArrayList<>();

        // Get Server Results Path
        String url = String.format("http://%s/%s%s?testuserid=%d&seriesid=%d&testid=",
                config.getReferenceServer(), config.getCgiPath(), config.getUploadAppletResultFilename(), config.getUserId(), config.getTestSeriesId());
        LOGGER.info("Download Results from: " + url);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // If forceIpv4 is false, try to get an IPv6 address first, before taking IPv4
        if (!Boolean.TRUE.equals(config.isForceIpv4())) {
            builder.dns(OkHttpDns.PREFER_IPV6);
        }
        OkHttpClient client = builder.build();

        // Get the Server Results for all streams
        for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++) {
            try {
                // Each stream's id is testId plus 3,000,000 plus 100,000 per stream index, e.g.
                // testId 42 and stream 2 give 3,200,042.
                Request request = new Request.Builder()
                        .url(String.format("%s%d", url, (config.getTestId() + 3_000_000 + (100_000 * i))))
                        .build();
                // The response is closed after each request. A failed status or unparsable JSON
                // skips only that stream, while an IOException ends the whole lookup with false.
                try (Response response = client.newCall(request).execute()) {

                    // Get the Response Data
                    String data = null;
                    if (response.isSuccessful() && (response.body() != null)) {
                        data = response.body().string();
                    }

                    UploadAppletResult result = null;
                    if (data != null) {
                        try {
                            result = Jackson.jsonMapper().readValue(data, UploadAppletResult.class);
                        } catch (JacksonException e) {
                            LOGGER.error("Exception while parsing the data from JSON: " + data,
                                    e.fillInStackTrace());
                        }
                    }

                    // Save to list
                    if (result != null) {
                        uploadResultList.add(result);
                    } else {
                        LOGGER.debug("Could not get Server Results");
                    }
                }
            } catch (IOException | NumberFormatException e) {
                LOGGER.warn("Could not read Server Response " + e.getLocalizedMessage(), e);
                return false;
            }
        }

        // Partial results are accepted: one parsed report is enough to continue.
        if (uploadResultList.isEmpty()) {
            LOGGER.warn("No Server Results found. The list is empty.");
            return false;
        }

        // Calculate Values ...
        // Order result list based on timestamp
        uploadResultList.sort(Comparator.comparing(UploadAppletResult::getTimestamp));

        // Init vars
        long tmpDataRateMinServer = Long.MAX_VALUE;
        // The minimum starts at Long.MAX_VALUE so the first 1 s window always replaces it; if no
        // window is computed it stays there and is stored as 0.
        long tmpDataRateMaxServer = 0;
        long tmpDataRateAvgServer = 0;
        long tmpAllTransferredBytesServer = 0;
        long tmpMaxPauseTimeServer = 0;

        // Prepare result list
        long startTimestamp = uploadResultList.get(0).getTimestamp();
        // Offset of the current stream, in 100 ms slots, from the earliest report.
        int tmpTimeDiffFac = 0;
        int tmpUbaListSize = 0;

        // Get and calculate the List Size for all
        for (UploadAppletResult uar : uploadResultList) {
            // The slot array gets the longest stream's sample count plus 20 spare slots, room for
            // later streams shifted by their start offset; samples that would still fall past the
            // end are dropped.
            tmpUbaListSize = Math.max(tmpUbaListSize, uar.getByteArray().size());
        }

        // Set the size of result array for time depended data rate
        long[] tmpUbaList = new long[tmpUbaListSize + 20];

        // Get average data rate and size of transferred bytes (all steams together)
        // and get maxPauseTime (the highest)
        for (UploadAppletResult uar : uploadResultList) {
            // The averages of all streams are added, giving the combined rate of all streams.
            tmpDataRateAvgServer += uar.getDataRateAvg();
            tmpAllTransferredBytesServer += uar.getBytesTotal();
            if (uar.getMaxPause() > tmpMaxPauseTimeServer) {
                tmpMaxPauseTimeServer = uar.getMaxPause();
            }

            // Get time difference factor
            if ((uar.getTimestamp() - startTimestamp) > 100) {
                // A stream starting 250 ms after the first gets round(2.5) = 3 slots. Gaps of 100
                // ms or less leave the value unchanged; since reports are sorted by timestamp, the
                // offset only grows from one stream to the next.
                tmpTimeDiffFac = Math.round((float) (uar.getTimestamp() - startTimestamp) / 100);
            }

            // Get the data into the tmpUbaList
            List<UploadByteArray> ubaList = uar.getByteArray();

            // Order with sorting
            ubaList.sort(Comparator.comparing(UploadByteArray::getTime));

            // Add the transferred bytes at each time slot, shifted by the stream's start offset
            for (int i = 0; i < ubaList.size(); i++) {
                // Stream samples are added slot by slot, so each slot holds the sum over all
                // streams at that time.
                long slot = (long) i + tmpTimeDiffFac;
                if (slot >= tmpUbaList.length) {
                    break;
                }
                tmpUbaList[(int) slot] += ubaList.get(i).getBytes();
            }
        }

        // Calculated data rates min & max (1 Second Buffer)
        for (int i = 0; i < (tmpUbaList.length - 10); i++) {
            // A window subtracts slot i from slot i+10, treating each slot as a running byte total
            // sampled every 100 ms, so the difference is bytes per second.
            long currentBytes = tmpUbaList[i];
            long oneSecBytes = tmpUbaList[i + 10];

            // The loop stops at the first window whose end slot is still zero, i.e. past the
            // filled data; with 25 filled slots, windows 0 to 14 are used.
            if (oneSecBytes == 0) {
                break;
            }

            if ((oneSecBytes - currentBytes) > tmpDataRateMaxServer) {
                tmpDataRateMaxServer = (oneSecBytes - currentBytes);
            }
            if ((oneSecBytes - currentBytes) < tmpDataRateMinServer) {
                tmpDataRateMinServer = (oneSecBytes - currentBytes);
            }
        }

        // Save to the result class
        // Min and max rates are converted from bytes to bits
        // With no full 1 s window (10 samples or fewer) both stay 0
        tcpUploadResult.setDataRateMinServer(tmpDataRateMinServer == Long.MAX_VALUE ? 0 : tmpDataRateMinServer * 8);
        tcpUploadResult.setDataRateMaxServer(tmpDataRateMaxServer * 8);
        // The average and the byte total are stored as summed, with no conversion.
        tcpUploadResult.setDataRateAvgServer(tmpDataRateAvgServer);

        tcpUploadResult.setAllTransferredBytesServer(tmpAllTransferredBytesServer);
        tcpUploadResult.setMaxPauseTimeServer(tmpMaxPauseTimeServer);

        LOGGER.debug("Finished Get Upload Results from Server ...");
        return true;
    }

    /**
     * Passes destroySocket to each prepared stream; the timeout and service threads are not
     * touched.
     */
    public void abortHard(boolean destroySocket) {
        for (Pair<Thread, TcpUploadMeasurementThread> t : uploadThreads) {
            t.getValue().dieHard(destroySocket);
        }
    }

    /**
     * Reports live totals to the listeners until interrupted; it exists only when a listener was
     * set before preparation.
     */
    private class MeasurementServiceThread extends Thread {

        private final long updateInterval;

        public MeasurementServiceThread(long updateInterval) {
            // Intervals below 500 ms are raised to it, e.g. 200 becomes 500.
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
            this.setName("MeasurementServiceThread");

            // Listeners are notified once before the first sleep; an interrupt during sleep
            // restores the flag and leaves the loop.
            while (!this.isInterrupted()) {
                notifyListener();
                try {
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
