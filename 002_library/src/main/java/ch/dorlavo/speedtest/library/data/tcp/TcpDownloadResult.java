package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Contains the download result of the speedtest. The transferred bytes of all streams are combined into a timestamp map with one entry
 * per import interval. With this timestamp map the minimum, maximum and average download rate is calculated.
 * 
 */
public class TcpDownloadResult extends Result {

	/**
	 * In bps, over the sliding window of about one second. It stays 0 if the test has less than
	 * one window of data.
	 */
	private long dataRateMin;

	private long dataRateMax;

	private long dataRateAvg;

	private long initWaitTime;

	private long expectedTestDuration;

	private long testDuration;

	private long maxPauseTime;

	private long allTransferredBytes;

	private long downloadTransferredBytes;

	private List<Integer> localPortList;

	private boolean valid;

	private boolean limited;

	private final Date testStartTime;

	private final MeasurementConfiguration config;

	/**
	 * This map stores the transferred bytes of all streams for every import interval.
	 */
	private SortedMap<Long, Long> downloadByteToTimeMap;

	/**
	 * Same keys as downloadByteToTimeMap. The values are in bps.
	 */
	private SortedMap<Long, Long> downloadRateToTimeMap;

	private List<TcpDownloadStreamResult> streamResults;

	/**
	 * Text dump of the per-millisecond array, built during recalculation and shown in toString.
	 */
	private StringBuilder arrayResult;

	/**
	 * Constructor of TcpDownloadResult which uses the streamResults to create the downloadByteToTimeMap map, the
	 * downloadRateToTimeMap Map, the dataRateMin, the dataRateMax, the dataRateAvg, the maxPauseTime and the allTransferredBytes with
	 * help of the startTime of the test.<br>
	 * The result is invalid if no stream results are given.
	 *
	 * @param testStartTime the start time of the test.
	 * @param initWaitTime the time between measurement start and the first payload.
	 * @param streamResults a list of stream results. It uses this streams to create the overall download result!
	 * @param config the current configuration of the test
	 */
	public TcpDownloadResult(Date testStartTime, long initWaitTime, List<TcpDownloadStreamResult> streamResults,
			MeasurementConfiguration config) {
		super();
		arrayResult = new StringBuilder();
		localPortList = new ArrayList<>();
		this.testStartTime = testStartTime;
		this.initWaitTime = initWaitTime;
		this.streamResults = streamResults;
		this.config = config;
		recalculateResult();
	}

	/**
	 * Rebuilds every derived value from streamResults, testStartTime and config. Both are read
	 * again here, so config and testStartTime must be non-null whenever streams are given.
	 */
	@Override
	public void recalculateResult() {
		//set result values to 0
		dataRateAvg = 0;
		dataRateMax = 0;
		dataRateMin = 0;
		expectedTestDuration = 0;
		testDuration = 0;
		maxPauseTime = 0;
		allTransferredBytes = 0;
		downloadTransferredBytes = 0;
		localPortList = new ArrayList<>();
		arrayResult.setLength(0);
		valid = true;
		limited = false;
		// With no streams the result stays invalid with all values 0 and both maps empty.
		if (streamResults == null || streamResults.isEmpty()) {
			valid = false;
			downloadByteToTimeMap = new TreeMap<Long, Long>();
			downloadRateToTimeMap = new TreeMap<Long, Long>();
			return;
		}
		//bytes per millisecond, summed up over all stream results
		long[] byteArray = new long[(int) streamResults.get(0).getTestDuration() + 20000];
		// The array has one slot per millisecond, counted from testStartTime. It is sized from the
		// first stream's duration plus 20000 slots, which leaves room for streams that start later
		// or run longer. Bytes past the last slot are dropped.
		Arrays.fill(byteArray, 0);
		long latestTimestamp = 0;

		for (TcpDownloadStreamResult streamResult : streamResults) {
			// This is the absolute end time of the stream. The latest end over all streams sets
			// testDuration below.
			latestTimestamp = Math.max(latestTimestamp, streamResult.getTestStartTime().getTime() + streamResult.getTestDuration());
			localPortList.add(streamResult.getLocalPort());
			downloadTransferredBytes += streamResult.getDownloadTransferredBytes();
			maxPauseTime = Math.max(maxPauseTime, streamResult.getMaxPauseTime());

			long lastTimeKey = 0;
			// Shifts stream-relative milliseconds onto the common timeline. For example, a stream
			// started 250 ms after testStartTime writes its millisecond 0 into slot 250. A stream
			// starting before testStartTime would give negative indices.
			long startTimeDiff = streamResult.getTestStartTime().getTime() - testStartTime.getTime();

			for (Map.Entry<Long, Long> byteEntry : streamResult.getDownloadByteToTimeMap().entrySet()) {
				// The bytes of each interval are spread evenly over its milliseconds, using
				// integer division. For example, 1000 bytes at key 300 after key 0 gives 3 bytes
				// per ms, and 100 bytes are lost. Keys must be strictly increasing and the first
				// key must be above 0, or the division by zero throws ArithmeticException.
				long tmpBytes = byteEntry.getValue() / (byteEntry.getKey() - lastTimeKey);
				// set byteEntry.getValue()/(byteEntry.getKey()-lastTimeKey) speed for this time span
				for (long i = lastTimeKey; (i < byteEntry.getKey()) && ((i + startTimeDiff) < byteArray.length); i++) {
					// The loop condition stops at the end of the array, so late bytes are silently
					// discarded.
					byteArray[(int) (i + startTimeDiff)] += tmpBytes;
				}
				lastTimeKey = byteEntry.getKey();
			}
		}
		// Measured from the overall start to the end of the latest stream, so it can exceed any
		// single stream's duration.
		testDuration = latestTimestamp - testStartTime.getTime();

		//show stream array as string
		for (int k = 0; k < byteArray.length; k++) {
			// One "[ms|bytes] " entry per slot, printed by toString.
			arrayResult.append("[" + k + "|" + byteArray[k] + "] ");
		}

		//create byte-to-time map like every single stream
		downloadByteToTimeMap = new TreeMap<Long, Long>();
		// Buckets the per-ms array into importInterval steps, keyed importInterval,
		// 2*importInterval and so on, up to testDuration. A trailing partial interval is left out.
		// For example, with interval 100 and duration 1050 the keys run 100..1000. importInterval
		// must be above 0, or this loop never ends.
		for (long i = config.getImportInterval(); i <= testDuration; i += config.getImportInterval()) {
			long tmpBytes = 0;
			for (long j = i - config.getImportInterval(); (j < i) && (j < byteArray.length); j++) {
				tmpBytes += byteArray[(int) j];
			}
			downloadByteToTimeMap.put(i, tmpBytes);
		}

		//calculate download rate to time map
		long lastMapTimestamp = 0;//start point 0
		long timeCounter = 0;
		long byteCounter = 0;
		long removeTimeCount = 1;
		long importInterval = config.getImportInterval();
		downloadRateToTimeMap = new TreeMap<Long, Long>();

		for (Map.Entry<Long, Long> byteEntry : downloadByteToTimeMap.entrySet()) {

			//create downloadRateToTimeMap from downloadByteToTimeMap
			double tmpDataRateDouble = (double) byteEntry.getValue() / (byteEntry.getKey() - lastMapTimestamp);
			// Bytes per ms with the fraction kept. For example, 1234 bytes in 100 ms gives 12.34,
			// which becomes 98720 bps.
			tmpDataRateDouble *= 1000; // per ms -> per s
			tmpDataRateDouble *= 8; // convert byte to bit
			long tmpDataRate = Math.round(tmpDataRateDouble);

			downloadRateToTimeMap.put(byteEntry.getKey(), tmpDataRate);

			lastMapTimestamp = byteEntry.getKey();

			//calculate one second sliding window values (if possible) and update values if necessary
			timeCounter += importInterval;
			byteCounter += byteEntry.getValue();
			// The window grows until it reaches 1000 ms. After each rate is computed, the oldest
			// interval is removed, so the window is the smallest multiple of importInterval that
			// is at least 1000 ms. For example, with interval 300 the window is 1200 ms. The
			// removal lookup needs the keys to be exact multiples of importInterval, as built
			// above.
			if (timeCounter >= 1000) {
				// Scaled to bits per second before the integer division, so only a remainder below
				// 1 bps is dropped.
				tmpDataRate = byteCounter * 1000;
				tmpDataRate *= 8;
				tmpDataRate /= timeCounter;

				if (tmpDataRate > dataRateMax) {
					dataRateMax = tmpDataRate;
				}
				// The first full window always sets the minimum, so a later window never
				// replaces a real 0.
				if ((tmpDataRate < dataRateMin) || (removeTimeCount == 1)) {
					dataRateMin = tmpDataRate;
				}
				//remove the oldest interval from the timeCounter
				timeCounter = timeCounter - importInterval;
				//remove the bytes of the oldest interval
				byteCounter = byteCounter - downloadByteToTimeMap.get(importInterval * removeTimeCount);
				removeTimeCount++;
			}

		}

		if (testDuration != 0) {
			// Uses the byte totals reported by the streams, not the byte map. For example,
			// 12,500,000 bytes over 10,000 ms gives 10,000,000 bps. A testDuration of 0 leaves the
			// average at 0.
			dataRateAvg = downloadTransferredBytes * 1000 * 8 / testDuration;
		}

		// Only the first stream's expected duration is used.
		expectedTestDuration = streamResults.get(0).getExpectedTestDuration();

		// Both byte counts hold the same value after a recalculation.
		allTransferredBytes = downloadTransferredBytes;

		limited = false;

	}

	/**
	 * Returns the initial wait time.
	 *
	 * @return the download initial wait time
	 */
	public long getInitWaitTime() {
		return initWaitTime;
	}

	/**
	 * Sets the initial wait time.
	 *
	 * @param initWaitTime the download initial wait time
	 */
	public void setInitWaitTime(long initWaitTime) {
		this.initWaitTime = initWaitTime;
	}

	/**
	 * Returns the sum of all transferred Bytes of all streams.
	 *
	 * @return the download transferred Bytes
	 */
	public long getAllTransferredBytes() {
		return allTransferredBytes;
	}

	/**
	 * Sets the sum of all transferred Bytes.
	 *
	 * @param allTransferredBytes the download transferred Bytes
	 */
	public void setAllTransferredBytes(long allTransferredBytes) {
		this.allTransferredBytes = allTransferredBytes;
	}

	/**
	 * Returns the sum of the download transferred Bytes of all streams.
	 *
	 * @return the download transferred Bytes
	 */
	public long getDownloadTransferredBytes() {
		return downloadTransferredBytes;
	}

	/**
	 * Sets the sum of the download transferred Bytes.
	 *
	 * @param downloadTransferredBytes the download transferred Bytes
	 */
	public void setDownloadTransferredBytes(long downloadTransferredBytes) {
		this.downloadTransferredBytes = downloadTransferredBytes;
	}

	/**
	 * Returns the expected duration of the test in ms.
	 *
	 * @return the expectedTestDuration in ms
	 */
	public long getExpectedTestDuration() {
		return expectedTestDuration;
	}

	/**
	 * Sets the expected duration of the test in ms.
	 *
	 * @param expectedTestDuration the expectedTestDuration in ms
	 */
	public void setExpectedTestDuration(long expectedTestDuration) {
		this.expectedTestDuration = expectedTestDuration;
	}

	/**
	 * The duration of the test in ms, this value can be lower or higher than {@link #expectedTestDuration}.
	 *
	 * @return the testDuration in ms
	 */
	public long getTestDuration() {
		return testDuration;
	}

	/**
	 * Sets the duration of the test in ms.
	 *
	 * @param testDuration the testDuration in ms
	 */
	public void setTestDuration(long testDuration) {
		this.testDuration = testDuration;
	}

	/**
	 * The maximum pause time of all streams between two measurement points.
	 *
	 * @return the maxPauseTime in ms
	 */
	public long getMaxPauseTime() {
		return maxPauseTime;
	}

	/**
	 * Sets the maximum pause time between two measurement points.
	 *
	 * @param maxPauseTime the maximum pause time in ms.
	 */
	public void setMaxPauseTime(long maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	/**
	 * The start time of the test as given when the result was created.
	 *
	 * @return the date from the beginning of the measurement
	 */
	public Date getTestStartTime() {
		return testStartTime;
	}

	/**
	 * The minimum data rate, calculated over a sliding window of one second.
	 * 
	 * @return the minimum data rate in bps
	 */
	public long getDataRateMin() {
		return dataRateMin;
	}

	/**
	 * The maximum data rate, calculated over a sliding window of one second.
	 * 
	 * @return the maximum data rate in bps
	 */
	public long getDataRateMax() {
		return dataRateMax;
	}

	/**
	 * The average data rate is calculated by downloadTransferredBytes * 8 * 1000 / testDuration.
	 * 
	 * @return the average data rate in bps
	 */
	public long getDataRateAvg() {
		return dataRateAvg;
	}

	/**
	 * Is the test valid?
	 *
	 * @return true if this result is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Sets the validation of the test.
	 *
	 * @param valid true if a this result is valid
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Is the test limited?
	 *
	 * @return true if this result is limited
	 */
	public boolean isLimited() {
		return limited;
	}

	/**
	 * The download rate to time map is calculated out of the download byte to time map and shows the transmission behavior in a more
	 * clear way.
	 *
	 * @return download data rate in bps to time in ms
	 */
	public SortedMap<Long, Long> getDownloadRateToTimeMap() {
		return downloadRateToTimeMap;
	}

	/**
	 * The stream results of this test. This means how many streams are used and the complete information of every single stream.
	 *
	 * @return a list of all download streams with complete information
	 */
	public List<TcpDownloadStreamResult> getStreamResults() {
		return streamResults;
	}

	/**
	 * This method replaces the streams by a other list of streams. Only use this if you know what you are doing!
	 *
	 * @param streamResults a list of all download streams with complete information
	 */
	public void setStreamResults(List<TcpDownloadStreamResult> streamResults) {
		this.streamResults = streamResults;
	}

	/**
	 * The complete HTTP get time, is calculated by averaging over the configured number of parallel download streams.
	 * 
	 * @return the average http get time in ms
	 */
	public long getHttpGetTime() {
		// Sums over the streams actually present but divides by the configured number of streams.
		// If fewer streams ran, the average is lower than the mean of the list. A configured count
		// of 0 throws ArithmeticException.
		long httpGetTime = 0;
		for (TcpDownloadStreamResult stream : streamResults) {
			httpGetTime += stream.getHttpGetTime();
		}

		return httpGetTime / config.getNumberOfParallelDownloadStreams();
	}

	/**
	 * Returns the enum {@link ResultType#TCP_DOWNLOAD_RESULT}.
	 *
	 * @return the enum {@link ResultType#TCP_DOWNLOAD_RESULT}
	 */
	@Override
	public ResultType getResultType() {
		return ResultType.TCP_DOWNLOAD_RESULT;
	}

	/**
	 * The download byte to time map contains all time fractions of the measurement.
	 * 
	 * @return the downloadByteToTimeMap
	 */
	public SortedMap<Long, Long> getDownloadByteToTimeMap() {
		return downloadByteToTimeMap;
	}

	/**
	 * Returns the configuration which was used by this result.
	 * 
	 * @return the config the used measurement configuration
	 */
	public MeasurementConfiguration getConfig() {
		return config;
	}

	/**
	 * Returns the local ports which are used by the streams.
	 * 
	 * @return the list of local ports
	 */
	public List<Integer> getLocalPortList() {
		return localPortList;
	}

	/**
	 * This method replaces the local port list by another list. Be careful if you are doing this!
	 * 
	 * @param localPortList the list of the port information
	 */
	public void setLocalPortList(List<Integer> localPortList) {
		this.localPortList = localPortList;
	}

	@Override
	public String toString() {
		String bps = " Bit/s";
		String ms = " ms";
		String bytes = " Bytes";
		StringBuilder downloadResult = new StringBuilder();
		downloadResult.append("--------------------------------------------------------------------------------\n");
		downloadResult.append(TcpDownloadResult.class.getName() + ": " + "\n");
		downloadResult.append("Measurement Time     : " + testStartTime.toString() + "\n");
		downloadResult.append("Measurement Time     : " + testStartTime.getTime() + "\n");
		downloadResult.append("Data Rate AVG        : " + dataRateAvg + bps + "\n");
		downloadResult.append("Data Rate MAX        : " + dataRateMax + bps + "\n");
		downloadResult.append("Data Rate MIN        : " + dataRateMin + bps + "\n");
		downloadResult.append("Init Wait Time       : " + initWaitTime + ms + "\n");
		downloadResult.append("Expected Duration    : " + expectedTestDuration + ms + "\n");
		downloadResult.append("Real Duration        : " + testDuration + ms + "\n");
		downloadResult.append("MAX Pause Time       : " + maxPauseTime + ms + "\n");
		downloadResult.append("All transferred Bytes: " + allTransferredBytes + bytes + "\n");
		downloadResult.append("Test Download Bytes  : " + downloadTransferredBytes + bytes + " \n");
		downloadResult.append("Is Test Valid?       : ");

		if (valid) {
			downloadResult.append("valid\n");
		} else {
			downloadResult.append("invalid\n");
		}

		downloadResult.append("Is Test Limited?     : ");

		if (limited) {
			downloadResult.append("limited\n");
		} else {
			downloadResult.append("unlimited\n");
		}

		downloadResult.append("Tmp Array Map        : ");
		downloadResult.append(arrayResult.toString());
		downloadResult.append("\n");

		downloadResult.append("Byte Map             : ");

		for (Map.Entry<Long, Long> byteEntry : downloadByteToTimeMap.entrySet()) {
			downloadResult.append("[" + String.valueOf(byteEntry.getKey()) + "|" + String.valueOf(byteEntry.getValue()) + "] ");
		}
		downloadResult.append("\n");

		downloadResult.append("Data Rate Map        : ");

		for (Map.Entry<Long, Long> dataRateEntry : downloadRateToTimeMap.entrySet()) {
			downloadResult.append("[" + String.valueOf(dataRateEntry.getKey()) + "|" + String.valueOf(dataRateEntry.getValue()) + "] ");
		}
		downloadResult.append("\n");

		downloadResult.append("Stream Results of complete Download Result\n");
		if (streamResults != null) {
			for (TcpDownloadStreamResult streamResult : streamResults) {
				downloadResult.append(streamResult.toString());
			}
		}

		downloadResult.append("--------------------------------------------------------------------------------\n");

		return downloadResult.toString();
	}
}
