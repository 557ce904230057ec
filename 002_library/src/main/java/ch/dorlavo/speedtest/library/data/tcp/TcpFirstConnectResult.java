package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;

/**
 * Contains the tcp first connect result of the speedtest.
 * 
 */
public class TcpFirstConnectResult extends Result {

	/**
	 * In nanoseconds, unlike the millisecond durations of the download results. toString prints it
	 * with "ns".
	 */
	private long firstConnectTime;

	private final Date testStartTime;

	private String usedIp;

	/**
	 * Constructor to create a first connect time result instance.
	 * 
	 * @param firstConnectTime the first connect time in ns
	 * @param testStartTime the start time of the measurement
	 * @param ip the server ip which was used to create the connection
	 */
	public TcpFirstConnectResult(long firstConnectTime, Date testStartTime, String ip) {
		super();
		this.firstConnectTime = firstConnectTime;
		this.testStartTime = testStartTime;
		// The server address is stored exactly as passed and printed as is in toString.
		this.usedIp = ip;
	}

	@Override
	public ResultType getResultType() {
		return ResultType.TCP_FIRST_CONNECT_RESULT;
	}

	@Override
	public String toString() {
		StringBuilder firstConnectResult = new StringBuilder();
		firstConnectResult.append("------------------------------------------------------------\n");
		firstConnectResult.append(TcpFirstConnectResult.class.getName() + ": " + "\n");
		firstConnectResult.append("Measurement Time   : " + testStartTime.toString() + "\n");
		firstConnectResult.append("First Connect Time : " + firstConnectTime + " ns\n");
		firstConnectResult.append("Connected to       : " + usedIp + "\n");
		firstConnectResult.append("------------------------------------------------------------\n");

		return firstConnectResult.toString();
	}

	/**
	 * Nothing is derived here, so there is nothing to recalculate. The fields are only changed
	 * through the setter.
	 */
	@Override
	public void recalculateResult() {

	}

	/**
	 * Returns the time of the tcp first connect.
	 * 
	 * @return the firstConnectTime
	 */
	public long getFirstConnectTime() {
		return firstConnectTime;
	}

	/**
	 * Sets the time of the tcp first connect.
	 * 
	 * @param firstConnectTime the firstConnectTime
	 */
	public void setFirstConnectTime(long firstConnectTime) {
		this.firstConnectTime = firstConnectTime;
	}

	/**
	 * Returns the start time of the measurement.
	 * 
	 * @return the testStartTime
	 */
	public Date getTestStartTime() {
		return testStartTime;
	}

	/**
	 * Returns the server ip which was used to create the connection.
	 * 
	 * @return the Server Ip which was used to create the connection
	 */
	public String getUsedIp() {
		return usedIp;
	}
}
