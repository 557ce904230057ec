package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Contains computed results of a TCP Response Time Measurement.
 */
public class TcpRttResult extends Result {

	/**
	 * The min. RTT of the test in ns.
	 */
	private long rttMin;

	/**
	 * The max. RTT of the test in ns.
	 */
	private long rttMax;

	/**
	 * The average RTT of the test in ns.
	 */
	private long rttAvg;

	/**
	 * The min. jitter of the test in ns.
	 */
	private long jitterMin;

	/**
	 * The max. jitter of the test in ns.
	 */
	private long jitterMax;

	/**
	 * The average jitter of the test in ns.
	 */
	private long jitterAvg;

	/**
	 * The duration of the test in ms.
	 */
	private long testDuration;

	/**
	 * The port used during the test.
	 */
	private final int testPort;
	/**
	 * The number of pings done in the specified testDuration.
	 */
	private long pingCount;

	/**
	 * Set to true if any packetloss did occur during the test.
	 */
	private boolean packetLoss;

	/**
	 * Number of lost packets
	 */
	private long lostPackets;

	/**
	 * Is the measured data valid or not.
	 */
	private boolean valid;

	/**
	 * Is the measured data limited or not.
	 */
	private boolean limited;

	/**
	 * The time, when testing started.
	 */
	private final Date testStartTime;

    /**
     * The ip which was used during test.
     */
	private String usedIp;

    /**
     * List of round trip times.
     */
	private List<Long> rttList;

	/**
	 * List of jitters.
	 */
	private List<Long> jitterList;

	/**
	 * Stores the lists as given and computes min, max and average for both right away. valid
	 * starts false and becomes true only if rttList has at least one entry.
	 */
	public TcpRttResult(Date testTime, long testDuration, int testPort,
			List<Long> rttList, List<Long> jitterList, long pingCount, boolean packetLoss, long lostPackets,
			String ip) {
		super();

		this.testStartTime = testTime;
		this.testDuration = testDuration;
		this.testPort = testPort;
		this.rttList = rttList;
		this.jitterList = jitterList;
		this.pingCount = pingCount;
		this.packetLoss = packetLoss;
		this.lostPackets = lostPackets;
		this.usedIp = ip;
		this.valid = false;

		this.recalculateResult();
	}

	@Override
	public void recalculateResult() {

		// Only the RTT pass gets a real valid setter. The jitter pass gets a no-op, so an empty
		// jitter list never changes validity.
		recalculate(this.rttList, () -> this.rttMin, (v) -> this.rttMin = v, () -> this.rttMax, (v) -> this.rttMax = v, (v) -> this.rttAvg = v, (v) -> this.valid = v);
		recalculate(this.jitterList, () -> this.jitterMin, (v) -> this.jitterMin = v, () -> this.jitterMax, (v) -> this.jitterMax = v, (v) -> this.jitterAvg = v, (v) -> {});

		// limited is always false after a recalculation.
		this.limited = false;

	}

	/**
	 * Helps reuse the calculation code.
	 */
	private void recalculate(List<Long> list, Supplier<Long> getMin, Consumer<Long> setMin, Supplier<Long> getMax, Consumer<Long> setMax, Consumer<Long> setAvg, Consumer<Boolean> setValid) {
		// set default values
		setValid.accept(false);
		setMin.accept(Long.MAX_VALUE);
		// Min starts at Long.MAX_VALUE so the first kept entry replaces it. Max starts at 0, which
		// any kept entry exceeds.
		setMax.accept(0L);
		setAvg.accept(0L);

		// The sum is a double, so adding many nanosecond values cannot overflow a long.
		double tmpSum = 0;

		int goodEntries = 0;

		for(Long entry : list) {

			// Non-positive entries are ignored for sum, min, max and count. Example: [10, 0, 20]
			// gives min 10, max 20, avg 15.
			if(entry <= 0) {
				continue;
			}

			tmpSum += entry;

			if(entry > getMax.get()) {
				setMax.accept(entry);
			}

			if(entry < getMin.get() || getMin.get() == 0) {
				setMin.accept(entry);
			}

			goodEntries++;
		}

		// If no entry was kept, min would still be Long.MAX_VALUE. It is reported as 0 instead.
		if(getMin.get() == Long.MAX_VALUE) {
			setMin.accept(0L);
		}

		// valid depends only on the list having entries, even if every entry was skipped. In that
		// case the average stays 0.
		if(!list.isEmpty()) {

			setValid.accept(true);

			double tmpAvg = 0;

			if(goodEntries > 0) {
				tmpAvg = tmpSum / goodEntries;
			}

			// Math.round rounds half up, so an average of 15.5 ns is stored as 16.
			setAvg.accept(Math.round(tmpAvg));

		} else {
			setAvg.accept(0L);
		}
	}

	public long getTestDuration() {
		return testDuration;
	}

	public void setTestDuration(long testDuration) {
		this.testDuration = testDuration;
	}

	public int getTestPort() {
		return testPort;
	}

	public List<Long> getRttList() {
		return rttList;
	}

	public void setRttList(List<Long> rttList) {
		this.rttList = rttList;
	}

	public long getRttMin() {
		return rttMin;
	}

	public long getRttMax() {
		return rttMax;
	}

	public long getRttAvg() {
		return rttAvg;
	}

	public List<Long> getJitterList() {
		return this.jitterList;
	}

	public void setJitterList(List<Long> jitterList) {
		this.jitterList = jitterList;
	}

	public long getJitterMin() {
		return this.jitterMin;
	}

	public long getJitterMax() {
		return this.jitterMax;
	}

	public long getJitterAvg() {
		return this.jitterAvg;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isLimited() {
		return limited;
	}

	public Date getTestStartTime() {
		return testStartTime;
	}

	public long getPingCount() {
		return pingCount;
	}

	public boolean isPacketLoss() {
		return packetLoss;
	}

	public long getLostPackets() {
		return lostPackets;
	}

	/**
	 * Returns a ratio, not a value scaled by 100. Example: 2 lost of 50 pings gives 0.04. Returns
	 * 0 when no pings were counted.
	 */
	public double getPacketLossInPercent() {
		double percent = 0;

		if(pingCount > 0) {
			percent = (double)lostPackets / (double)pingCount;
		}

		return percent;
	}

	@Override
	public ResultType getResultType() {
		return ResultType.TCP_RESPONSETIME_RESULT;
	}

	@Override
	public String toString() {

		String ms = " ms";
		String ns = " ns";

		StringBuilder rttResult = new StringBuilder();

		rttResult.append("--------------------------------------------------------------------------------\n");
		rttResult.append(TcpRttResult.class.getName() + ": \n");
		rttResult.append("RTT AVG             : " + rttAvg + ns + "\n");
		rttResult.append("RTT MAX             : " + rttMax + ns + "\n");
		rttResult.append("RTT MIN             : " + rttMin + ns + "\n");
		rttResult.append("Jitter AVG          : " + jitterAvg + ns + "\n");
		rttResult.append("Jitter MAX          : " + jitterMax + ns + "\n");
		rttResult.append("Jitter MIN          : " + jitterMin + ns + "\n");
		rttResult.append("Real Duration       : " + testDuration + ms + "\n");
		rttResult.append("Connected to        : " + usedIp + "\n");
		rttResult.append("Test Port           : " + testPort + "\n");
		rttResult.append("Packet Count        : " + pingCount + "\n");
		rttResult.append("Has Test PacketLoss?: ");

		if(packetLoss) {
			rttResult.append("yes\n");
		} else {
			rttResult.append("no\n");
		}

		rttResult.append("Packets lost        : " + lostPackets + "\n");
		rttResult.append("Is Test Valid?      : ");

		if(valid) {
			rttResult.append("valid\n");
		} else {
			rttResult.append("invalid\n");
		}

		rttResult.append("Is Test Limited?    : ");

		if(limited) {
			rttResult.append("limited\n");
		} else {
			rttResult.append("unlimited\n");
		}

		rttResult.append("RTT LIST            : ");

		for(Long rttEntry : rttList) {
			rttResult.append("[" + rttEntry + "] ");
		}

		rttResult.append("\n");
		rttResult.append("Jitter LIST         : ");

		for(Long entry : jitterList) {
			rttResult.append("[" + entry + "] ");
		}

		rttResult.append("\n");
		rttResult.append("--------------------------------------------------------------------------------\n");

		return rttResult.toString();
	}
}
