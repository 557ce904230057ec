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
 * Contains computed results of a TCP Upload Measurement.
 */
public class TcpUploadResult extends Result {

	/**
	 * The min. data rate of the upload measurement in Bits per Second.
	 */
	private long dataRateMin;

	/**
	 * The max. data rate the upload measurement in Bits per Second.
	 */
	private long dataRateMax;

	/**
	 * The average data rate in Bits per seconds.
	 */
	private long dataRateAvg;

	/**
	 * The data rate min. server-side.
	 */
	private long dataRateMinServer;

	/**
	 * The data rate max. server-side.
	 */
	private long dataRateMaxServer;

	/**
	 * The average data rate server-side.
	 */
	private long dataRateAvgServer;

	/**
	 * The waiting time in ms after an upload stream has been initialized.
	 */
	private final long initWaitTime;

	/**
	 * The expected duration of the upload measurement in ms.
	 */
	private long expectedTestDuration;

	/**
	 * The real duration of the upload measurement.
	 */
	private long testDuration;

	/**
	 * The maximum pause time client-side.
	 */
	private long maxPauseTime;

	/**
	 * The max. pause time server-side.
	 */
	private long maxPauseTimeServer;

	/**
	 * The number of all transferred bytes during this measurement.
	 */
	private long allTransferredBytes;

	/**
	 * The number of all transferred bytes during this measurement - server-side.
	 */
	private long allTransferredBytesServer;

	/**
	 * The number of only transferred upload bytes during this measurement - client-side.
	 */
	private long uploadTransferredBytes;

    /**
     * The ports which are used by the clients to send the data.
     */
	private List<Integer> localPortList;

	/**
	 * If true, the upload results of the server are present, otherwise false.
	 */
	private boolean availableServerResults;

	/**
	 * The valid state of the entire measurement operation.
	 */
	private boolean valid;

	/**
	 * The limited state of the entire measurement operation.
	 */
	private boolean limited;

	/**
	 * The time when testing started.
	 */
	private final Date testStartTime;

	/* -----------------------------------------------------------------
	 * measurement details
	 */

	/**
	 * The module configuration.
	 */
	private final MeasurementConfiguration config;

	/**
	 * The saved bytes till a specific point in time
	 */
	private SortedMap<Long, Long> uploadByteToTimeMap;

	/**
	 * The saved rate till a specific point in time.
	 */
	private SortedMap<Long, Long> uploadRateToTimeMap;

	/**
	 * The list of all stream result objects which contain the single stream details and their measurement details.
	 */
	private List<TcpUploadStreamResult> streamResults;

	/* -----------------------------------------------------------------------------------------------------------------
	 * constructors
	 *------------------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Creates an object of type {@link TcpUploadResult} including the initial waiting time after an stream has been
	 * created before the data transfer has started.
	 * The results of all given upload streams are merged into one upload result. The results of each single upload
	 * stream are available through {@link TcpUploadStreamResult}.
	 * @param testTime The time when the measurement has been started.
	 * @param initWaitTime The waiting time in ms after an upload stream has been initialized.
	 * @param streamResults The list of all upload stream objects which contain the single stream details and their
	 *                      measurement details.
	 * @param config The module configuration.
	 */
	public TcpUploadResult(Date testTime, long initWaitTime, List<TcpUploadStreamResult> streamResults, MeasurementConfiguration config) {

		// recalculateResult replaces the port list with a new one on every call.
		this.localPortList = new ArrayList<Integer>();

		this.testStartTime = testTime;
		this.initWaitTime = initWaitTime;
		this.streamResults = streamResults;
		this.config = config;
		
		// Server-side values stay 0 until set through their setters. recalculateResult never
		// touches them.
		this.dataRateAvgServer = 0;
		this.dataRateMaxServer = 0;
		this.dataRateMinServer = 0;
		this.allTransferredBytesServer = 0;
		this.maxPauseTimeServer = 0;

		// testStartTime and config must be non-null here whenever streams are present, because
		// recalculateResult reads both.
		this.recalculateResult();
	}
	
	/**
	 * Field initializers run before the constructor body, so this builder exists when the
	 * constructor calls recalculateResult. Each call empties it before appending.
	 */
	private StringBuilder arrayResult = new StringBuilder();

	/* -----------------------------------------------------------------------------------------------------------------
	 * public methods
	 *------------------------------------------------------------------------------------------------------------------
	 */
	/* (non-Javadoc)
	 * @see ch.dorlavo.speedtest.library.data.Result#recalculateResult()
	 */
	@Override
	public void recalculateResult() {

		//
		// init
		//
		this.dataRateAvg = 0;
		this.dataRateMax = 0;
		this.dataRateMin = 0;
		this.expectedTestDuration = 0;
		this.testDuration = 0;
		this.maxPauseTime = 0;
		this.allTransferredBytes = 0;
		this.uploadTransferredBytes = 0;
		this.localPortList = new ArrayList<Integer>();
		this.arrayResult.setLength(0);

		this.valid = true;
		this.limited = false;

		// Without streams both maps are left empty.
		if(this.streamResults == null || this.streamResults.isEmpty()) {
			this.valid = false;
			this.uploadByteToTimeMap = new TreeMap<Long, Long>();
			this.uploadRateToTimeMap = new TreeMap<Long, Long>();
			return;
		}

		// bytes per millisecond, indexed by time since test start
		long[] byteArray = new long[(int) ( this.streamResults.get(0).getTestDuration() +  20000)];
		Arrays.fill(byteArray, 0L);
		
		//
		// compute objects
		//
		long latestTimestamp = 0;

		// byteArray holds one slot per millisecond since test start. Its length is the first
		// stream's duration plus 20000 ms, which leaves room for streams that start or end later.
		for(TcpUploadStreamResult streamResult : this.streamResults) {

			// latestTimestamp is the latest stream end (start plus duration) in epoch
			// milliseconds.
			latestTimestamp = Math.max(latestTimestamp, streamResult.getTestStartTime().getTime() + streamResult.getTestDuration());

			// ports
			this.localPortList.add(streamResult.getLocalPort());

			// transferred bytes
			this.uploadTransferredBytes += streamResult.getUploadTransferredBytes();

			// pause time
			this.maxPauseTime = Math.max(this.maxPauseTime, streamResult.getMaxPauseTime());

			/* -----------------------------------------------------------------------------------------------------------------
			 * prepare data for a second by second measurement
			 *------------------------------------------------------------------------------------------------------------------
			 */
			long lastTimeKey = 0L;
			// Shifts each stream onto the shared timeline. Example: a stream starting 150 ms after
			// the test start writes its millisecond 0 into slot 150.
			long startTimeDiff = streamResult.getTestStartTime().getTime() - this.testStartTime.getTime();

			// spread the bytes of each interval evenly over its milliseconds in the array
			for(Map.Entry<Long, Long> byteEntry : streamResult.getUploadByteToTimeMap().entrySet()) {
					
				// Spreads one interval's bytes evenly over its milliseconds. Example: 1000 bytes
				// between keys 100 and 200 gives 10 bytes in each of 100 slots. The integer
				// remainder is dropped, so 1005 bytes also gives 10 per slot.
				long tmpBytes = byteEntry.getValue() / (byteEntry.getKey() - lastTimeKey);
				
				// Milliseconds that fall past the end of the array are not stored.
				for(long i = lastTimeKey; i < byteEntry.getKey() && i + startTimeDiff < byteArray.length; i++) {
					byteArray[(int)(i + startTimeDiff)] += tmpBytes;
				}
				
				lastTimeKey = byteEntry.getKey();
			}
		} // for streamResults

		// Measured from the test start to the latest stream end, so streams that start later are
		// fully covered.
		this.testDuration = latestTimestamp - this.testStartTime.getTime();

		
		for(int k = 0; k < byteArray.length; k++) {
			arrayResult.append("[" + k + "|" + byteArray[k] + "] ");
		}
		
		this.uploadByteToTimeMap = new TreeMap<Long, Long>();
		
		// Builds one bucket per importInterval. Key i holds the bytes of slots [i - interval, i).
		// Example: interval 100 and duration 950 give keys 100 to 900, and the last 50 ms fall
		// into no bucket. importInterval must be positive or this loop never ends.
		for(long i = config.getImportInterval(); i <= this.testDuration; i += config.getImportInterval()) {
			
			long tmpBytes = 0;
			
			for (long j = i - config.getImportInterval(); j < i && j < byteArray.length; j++) {
				
				tmpBytes += byteArray[(int)j];
			}
			
			uploadByteToTimeMap.put(i, tmpBytes);
		}
		
			
		/* -----------------------------------------------------------------------------------------------------------------
		 * prepare data for a second by second measurement -> compute results as a second by second measurement
		 *------------------------------------------------------------------------------------------------------------------
		 */

		// map
		long lastMapTimestamp = 0;
		long timeCounter = 0;
		long byteCounter = 0;
		long removeTimeCount = 1;
		long importInterval = this.config.getImportInterval();

		// data rate map
		this.uploadRateToTimeMap = new TreeMap<Long, Long>();

		// fill the data rate map and compute min. and max.
		for(Map.Entry<Long, Long> byteEntry : this.uploadByteToTimeMap.entrySet()) {

			// data rate map
			double tmpDataRateDouble = (double) byteEntry.getValue() / (byteEntry.getKey() - lastMapTimestamp) * 1000 * 8;  // -> bits per second
			long tmpDataRate = Math.round(tmpDataRateDouble);
			this.uploadRateToTimeMap.put(byteEntry.getKey(), tmpDataRate);

			// store the latest time
			lastMapTimestamp = byteEntry.getKey();

			// increase the time and byte counter
			timeCounter += importInterval;
			// timeCounter and byteCounter form a sliding window. Once it spans at least 1000 ms,
			// the window rate feeds min and max, and the oldest bucket is removed.
			byteCounter += byteEntry.getValue();

			// reduces the byte counter if time is greater than the sliding time.
			if(timeCounter >= 1000) {

				// compute the data rate with integer arithmetic
				tmpDataRate = ((byteCounter * 1000) * 8) / timeCounter; // -> bits per second

				// computing data rate min. and max
				if(tmpDataRate > this.dataRateMax) {
					this.dataRateMax = tmpDataRate;
				}

				// The first full window always sets the min, so a later window never replaces a
				// real 0.
				if(tmpDataRate < this.dataRateMin || removeTimeCount == 1) {
					this.dataRateMin = tmpDataRate;
				}

				// reduces the byte counter
				timeCounter -= importInterval;
				// removeTimeCount times importInterval is the key of the oldest bucket still in
				// the window. That key always exists, because the bucket loop puts every multiple
				// of importInterval up to the current key. Example: with interval 100, the first
				// window covers keys 100 to 1000 and then drops key 100.
				byteCounter -= this.uploadByteToTimeMap.get(importInterval * removeTimeCount);

				// interval counter +1
				removeTimeCount++;
			}
		} // for

		/* ----------------------------------------------------------------------------------------------------------------
		 * compute only global data
		 *-----------------------------------------------------------------------------------------------------------------
		 */

		if(this.testDuration != 0) {
			// Average over the whole duration in bits per second. Example: 1,250,000 bytes in
			// 10,000 ms gives 1,000,000 bit/s. The average stays 0 when the duration is 0.
			this.dataRateAvg = ((this.uploadTransferredBytes * 1000) * 8) / this.testDuration; // -> bits per second
		}

		// The expected duration is taken from the first stream only.
		this.expectedTestDuration = this.streamResults.get(0).getExpectedTestDuration();
		// After recalculation, the total equals the client-side upload bytes.
		this.allTransferredBytes = this.uploadTransferredBytes;

		// limited is always false after a recalculation.
		this.limited = false;
	}

	/* -----------------------------------------------------------------------------------------------------------------
	 * getter and setter
	 *------------------------------------------------------------------------------------------------------------------
	 */

	public long getInitWaitTime() {
		return this.initWaitTime;
	}

	public long getAllTransferredBytes() {
		return this.allTransferredBytes;
	}

	public void setAllTransferredBytes(long allTransferredBytes) {
		this.allTransferredBytes = allTransferredBytes;
	}

	public long getUploadTransferredBytes() {
		return this.uploadTransferredBytes;
	}

	public void setUploadTransferredBytes(long uploadTransferredBytes) {
		this.uploadTransferredBytes = uploadTransferredBytes;
	}

	public long getExpectedTestDuration() {
		return expectedTestDuration;
	}

	public void setExpectedTestDuration(long expectedTestDuration) {
		this.expectedTestDuration = expectedTestDuration;
	}

	public long getTestDuration() {
		return testDuration;
	}

	public void setTestDuration(long testDuration) {
		this.testDuration = testDuration;
	}

	public long getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(long maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public Date getTestStartTime() {
		return testStartTime;
	}

	public long getDataRateMin() {
		return dataRateMin;
	}

	public long getDataRateMax() {
		return dataRateMax;
	}

	public long getDataRateAvg() {
		return dataRateAvg;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isLimited() {
		return limited;
	}

	public SortedMap<Long, Long> getUploadRateToTimeMap() {
		return uploadRateToTimeMap;
	}

	public List<TcpUploadStreamResult> getStreamResults() {
		return streamResults;
	}

	public void setStreamResults(List<TcpUploadStreamResult> streamResults) {
		this.streamResults = streamResults;
	}

	public long getDataRateMinServer() {
		return dataRateMinServer;
	}

	public void setDataRateMinServer(long dataRateMinServer) {
		this.dataRateMinServer = dataRateMinServer;
	}

	public long getDataRateMaxServer() {
		return dataRateMaxServer;
	}

	public void setDataRateMaxServer(long dataRateMaxServer) {
		this.dataRateMaxServer = dataRateMaxServer;
	}

	public long getDataRateAvgServer() {
		return dataRateAvgServer;
	}

	public void setDataRateAvgServer(long dataRateAvgServer) {
		this.dataRateAvgServer = dataRateAvgServer;
	}

	public long getMaxPauseTimeServer() {
		return maxPauseTimeServer;
	}

	public void setMaxPauseTimeServer(long maxPauseTimeServer) {
		this.maxPauseTimeServer = maxPauseTimeServer;
	}

	public long getAllTransferredBytesServer() {
		return allTransferredBytesServer;
	}

	public void setAllTransferredBytesServer(long allTransferredBytesServer) {
		this.allTransferredBytesServer = allTransferredBytesServer;
	}	
	
	@Override
	public ResultType getResultType() {
		return ResultType.TCP_UPLOAD_RESULT;
	}

	public SortedMap<Long, Long> getUploadByteToTimeMap() {
		return uploadByteToTimeMap;
	}

	public MeasurementConfiguration getConfig() {
		return config;
	}

	public List<Integer> getLocalPortList() {
		return localPortList;
	}

	public void setLocalPortList(List<Integer> localPortList) {
		this.localPortList = localPortList;
	}

	public boolean isAvailableServerResults() {
		return availableServerResults;
	}

	public void setAvailableServerResults(boolean availableServerResults) {
		this.availableServerResults = availableServerResults;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		String bps = " Bit/s";
		String ms = " ms";
		String bytes = " Bytes";

		StringBuilder uploadResult = new StringBuilder();

		uploadResult.append("--------------------------------------------------------------------------------\n");
		uploadResult.append(TcpUploadResult.class.getName() + ": \n");
		uploadResult.append("Measurement Time            : " + this.testStartTime.toString() + "\n");
		uploadResult.append("Data Rate AVG               : " + this.dataRateAvg + bps + "\n");
		uploadResult.append("Data Rate MAX               : " + this.dataRateMax + bps + "\n");
		uploadResult.append("Data Rate MIN               : " + this.dataRateMin + bps + "\n");
		uploadResult.append("Data Rate AVG Server        : " + this.dataRateAvgServer + bps + "\n");
		uploadResult.append("Data Rate MAX Server        : " + this.dataRateMaxServer + bps + "\n");
		uploadResult.append("Data Rate MIN Server        : " + this.dataRateMinServer + bps + "\n");
		uploadResult.append("Init Wait Time              : " + this.initWaitTime + ms + "\n");
		uploadResult.append("Expected Duration           : " + this.expectedTestDuration + ms + "\n");
		uploadResult.append("Real Duration               : " + this.testDuration + ms + "\n");
		uploadResult.append("MAX Pause Time              : " + this.maxPauseTime + ms + "\n");
		uploadResult.append("MAX Pause Time Server       : " + this.maxPauseTimeServer + ms + "\n");
		uploadResult.append("All transferred Bytes       : " + this.allTransferredBytes + bytes + "\n");
		uploadResult.append("All transferred Bytes Server: " + this.allTransferredBytesServer + bytes + "\n");
		uploadResult.append("Test Upload Bytes           : " + this.uploadTransferredBytes + bytes + " \n");
		uploadResult.append("Is Test Valid?              : ");

		if(this.valid) {
			uploadResult.append("valid\n");
		} else {
			uploadResult.append("invalid\n");
		}

		uploadResult.append("Is Test Limited?            : ");

		if(this.limited) {
			uploadResult.append("limited\n");
		} else {
			uploadResult.append("unlimited\n");
		}
		
		uploadResult.append("Tmp Array Map               : ");
		// Holds the per-millisecond slots from the last recalculation.
		uploadResult.append(this.arrayResult.toString());
		uploadResult.append("\n");

		uploadResult.append("Byte Map                    : ");

		for(Map.Entry<Long, Long> byteEntry : this.uploadByteToTimeMap.entrySet()) {
			uploadResult.append("[" + byteEntry.getKey() + "|" + byteEntry.getValue() + "] ");
		}

		uploadResult.append("\n");
		uploadResult.append("Data Rate Map               : ");

		for(Map.Entry<Long, Long> dataRateEntry : this.uploadRateToTimeMap.entrySet()) {
			uploadResult.append("[" + dataRateEntry.getKey() + "|" + dataRateEntry.getValue() + "] ");
		}

		uploadResult.append("\n");
		uploadResult.append("Stream Results of complete Upload Result" + "\n");

		if(this.streamResults != null) {
			for(TcpUploadStreamResult streamResult : this.streamResults) {
				uploadResult.append(streamResult.toString());
			}
		}

		uploadResult.append("--------------------------------------------------------------------------------\n");

		return uploadResult.toString();
	}

}
