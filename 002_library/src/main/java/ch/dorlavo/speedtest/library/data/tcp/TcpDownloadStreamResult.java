package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Contains the download stream result of the speedtest. The transferred bytes are given as a timestamp map. With this timestamp map
 * the minimum, maximum and average download rate is calculated.
 * 
 */
public class TcpDownloadStreamResult extends Result {

	private long dataRateMin;

	private long dataRateMax;

	private long dataRateAvg;

	private long httpGetTime;

	private long expectedTestDuration;

	private long testDuration;

	private long maxPauseTime;

	private long downloadTransferredBytes;

	private int localPort;

	private boolean valid;

	private boolean limited;

	private final Date testStartTime;

	/**
	 * This map stores the transferred bytes to time in ms.
	 */
	private SortedMap<Long, Long> downloadByteToTimeMap;

	private SortedMap<Long, Long> downloadRateToTimeMap;

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadStreamResult.class.getName());

	/**
	 * Constructor of TcpDownloadStreamResult which uses the downloadByteToTimeMap to create the downloadRateToTimeMap, the dataRateMin,
	 * the dataRateMax, the dataRateAvg and the maxPauseTime.<br>
	 * A valid stream has transferred more than 0 bytes.
	 * 
	 * @param testStartTime the start time of the stream
	 * @param httpGetTime the http get time in ms
	 * @param expectedTestDuration the expected duration in ms
	 * @param testDuration the real duration in ms
	 * @param downloadTransferredBytes the transferred bytes of the stream
	 * @param downloadByteToTimeMap the transferred bytes to time in ms
	 * @param localPort the local port of the stream
	 */
	public TcpDownloadStreamResult(Date testStartTime, long httpGetTime, long expectedTestDuration, long testDuration,
			long downloadTransferredBytes, SortedMap<Long, Long> downloadByteToTimeMap, int localPort) {
		super();
		this.testStartTime = testStartTime;
		this.httpGetTime = httpGetTime;
		this.expectedTestDuration = expectedTestDuration;
		this.testDuration = testDuration;
		this.downloadTransferredBytes = downloadTransferredBytes;
		this.downloadByteToTimeMap = downloadByteToTimeMap;
		this.localPort = localPort;
		// The map is kept by reference and read again by every recalculation and by
		// TcpDownloadResult. It must not be null.
		recalculateResult();
	}

	@Override
	public void recalculateResult() {
		//set result values to 0
		dataRateMin = 0;
		dataRateMax = 0;
		dataRateAvg = 0;
		maxPauseTime = 0;
		valid = false;

		//create download rate to time map
		downloadRateToTimeMap = new TreeMap<Long, Long>();
		// The rate of the first entry is measured from time 0.
		long lastMapTimestamp = 0;//start point 0
		long tmpDataByteSum = 0;
		for (Map.Entry<Long, Long> byteEntry : downloadByteToTimeMap.entrySet()) {
			//an entry without elapsed time gives no rate
			if (byteEntry.getKey() == 0) {
				// A key of 0 would divide by zero. Its bytes are also left out of the sum, so a
				// stream with bytes only at key 0 stays invalid.
				LOGGER.debug("Timestamp of Bytes Map is 0, no time measured! Skip to next Entry.");
				continue;
			}
			// Only bytes at keys above 0 count toward validity and the average.
			tmpDataByteSum += byteEntry.getValue();

			//create downloadRateToTimeMap from downloadByteToTimeMap
			double tmpDataRateDouble = byteEntry.getValue() * 1000 * 8 / (byteEntry.getKey() - lastMapTimestamp);
			// The expression above is pure long arithmetic, so it is already truncated and the
			// rounding changes nothing. For example, 5000 bytes over 40 ms gives 5000*8000/40 =
			// 1,000,000 bps.
			long tmpDataRate = Math.round(tmpDataRateDouble);
			downloadRateToTimeMap.put(byteEntry.getKey(), tmpDataRate);

			if (tmpDataRate > dataRateMax) {
				dataRateMax = tmpDataRate;
			}

			// The first rate always sets the minimum, so a later rate never replaces a real 0.
			if ((tmpDataRate < dataRateMin) || (downloadRateToTimeMap.size() == 1)) {
				dataRateMin = tmpDataRate;
			}

			// The gap between consecutive keys. The first gap is measured from 0.
			if ((byteEntry.getKey() - lastMapTimestamp) > maxPauseTime) {
				maxPauseTime = (byteEntry.getKey() - lastMapTimestamp);
			}

			lastMapTimestamp = byteEntry.getKey();
		}

		// valid is set true only here. A sum above 0 means a key above 0 was seen, so
		// lastMapTimestamp cannot be 0 in the division.
		if (tmpDataByteSum > 0) {
			valid = true;
			// Uses the byte map sum and the last key, not downloadTransferredBytes or
			// testDuration. For example, 2,000,000 bytes with a last key of 8000 gives 2,000,000
			// bps.
			double tmpDataRateAvg = tmpDataByteSum * 8 * 1000 / lastMapTimestamp;
			dataRateAvg = Math.round(tmpDataRateAvg);
		}
		limited = false;

	}

	/**
	 * Returns the complete HTTP get time.
	 * 
	 * @return the http get time
	 */
	public long getHttpGetTime() {
		return httpGetTime;
	}

	/**
	 * Sets the http get time.
	 * 
	 * @param httpGetTime time in ms
	 */
	public void setHttpGetTime(long httpGetTime) {
		this.httpGetTime = httpGetTime;
	}

	/**
	 * Returns the sum of all transferred Bytes of this stream.
	 * 
	 * @return the download transferred Bytes
	 */
	public long getDownloadTransferredBytes() {
		return downloadTransferredBytes;
	}

	/**
	 * Sets the sum of all transferred Bytes of this stream.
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
	 * @param expectedTestDuration in ms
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
	 * @param testDuration in ms
	 */
	public void setTestDuration(long testDuration) {
		this.testDuration = testDuration;
	}

	/**
	 * The longest time between two measurement points.
	 * 
	 * @return the maxPauseTime in ms
	 */
	public long getMaxPauseTime() {
		return maxPauseTime;
	}

	/**
	 * The start time of the stream as given when the result was created.
	 * 
	 * @return the date from the beginning of the measurement
	 */
	public Date getTestStartTime() {
		return testStartTime;
	}

	/**
	 * The minimum data rate, calculated between two measurement points.
	 * 
	 * @return the minimum data rate in bps
	 */
	public long getDataRateMin() {
		return dataRateMin;
	}

	/**
	 * The maximum data rate, calculated between two measurement points.
	 * 
	 * @return the maximum data rate in bps
	 */
	public long getDataRateMax() {
		return dataRateMax;
	}

	/**
	 * The average data rate is calculated by the sum of transferredBytes * 8 * 1000 / last timestamp of the byte map. Only if the
	 * transferred bytes bigger than 0.
	 * 
	 * @return the average data rate in bps
	 */
	public long getDataRateAvg() {
		return dataRateAvg;
	}

	/**
	 * Is the test valid? This means the transferred bytes of the byte map must be bigger than 0.
	 * 
	 * @return true if this result is valid
	 */
	public boolean isValid() {
		return valid;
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
	 * Returns the map of transferred bytes to time in ms.
	 * 
	 * @return download data amount in bytes to time in ms
	 */
	public SortedMap<Long, Long> getDownloadByteToTimeMap() {
		return downloadByteToTimeMap;
	}

	/**
	 * Replaces the map of transferred bytes to time in ms.
	 * 
	 * @param downloadByteToTimeMap download data amount in bytes to time in ms
	 */
	public void setDownloadByteToTimeMap(SortedMap<Long, Long> downloadByteToTimeMap) {
		this.downloadByteToTimeMap = downloadByteToTimeMap;
	}

	/**
	 * This method returns the download to ms map. The data rates are shown as bit/s.
	 * 
	 * @return a map of all used rates for sending data
	 */
	public SortedMap<Long, Long> getDownloadRateToTimeMap() {
		return downloadRateToTimeMap;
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
	 * Returns the used local port of this stream.
	 * 
	 * @return the local port of this stream
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * This method sets the local port for this stream. Be careful if you are doing this!
	 * 
	 * @param localPort the local port the stream was established
	 */
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	@Override
	public String toString() {
		String bps = " Bit/s";
		String ms = " ms";
		String bytes = " Bytes";
		StringBuilder downloadResult = new StringBuilder();
		downloadResult.append("------------------------------------------------------------\n");
		downloadResult.append(TcpDownloadStreamResult.class.getName() + ": " + "\n");
		downloadResult.append("Stream Start Time   : " + testStartTime.getTime() + "\n");
		downloadResult.append("Stream End Time     : " + (testStartTime.getTime() + testDuration) + "\n");
		downloadResult.append("Data Rate AVG       : " + dataRateAvg + bps + "\n");
		downloadResult.append("Data Rate MAX       : " + dataRateMax + bps + " (between two measurement points)\n");
		downloadResult.append("Data Rate MIN       : " + dataRateMin + bps + " (between two measurement points)\n");
		downloadResult.append("HTTP Get Time       : " + httpGetTime + ms + "\n");
		downloadResult.append("Expected Duration   : " + expectedTestDuration + ms + "\n");
		downloadResult.append("Real Duration       : " + testDuration + ms + "\n");
		downloadResult.append("MAX Pause Time      : " + maxPauseTime + ms + "\n");

		downloadResult.append("Test Download Bytes : " + downloadTransferredBytes + bytes + "\n");

		downloadResult.append("Local Port          : " + localPort + " \n");
		downloadResult.append("Is Test Valid?      : ");

		if (valid) {
			downloadResult.append("valid\n");
		} else {
			downloadResult.append("invalid\n");
		}

		downloadResult.append("Is Test Limited?    : ");

		if (limited) {
			downloadResult.append("limited\n");
		} else {
			downloadResult.append("unlimited\n");
		}

		downloadResult.append("Byte Map            : ");

		for (Map.Entry<Long, Long> byteEntry : downloadByteToTimeMap.entrySet()) {
			downloadResult.append("[" + String.valueOf(byteEntry.getKey()) + "|" + String.valueOf(byteEntry.getValue()) + "] ");
		}
		downloadResult.append("\n");

		downloadResult.append("Data Rate Map       : ");

		for (Map.Entry<Long, Long> dataRateEntry : downloadRateToTimeMap.entrySet()) {
			downloadResult.append("[" + String.valueOf(dataRateEntry.getKey()) + "|" + String.valueOf(dataRateEntry.getValue()) + "] ");
		}
		downloadResult.append("\n");

		downloadResult.append("------------------------------------------------------------\n");

		return downloadResult.toString();
	}
}
