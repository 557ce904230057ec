/*
 * Turns a sorted map of per-interval byte counts into upload statistics for one TCP stream; the
 * map is keyed by a timestamp relative to the test start. The constructor stores the raw inputs
 * and immediately runs recalculateResult. That method derives the rate timeline, the minimum,
 * maximum and average rates, the longest gap between samples and the validity flag. Only the byte
 * map feeds those derived values; the other fields are stored and reported as given. toString
 * renders everything, both maps included, as a fixed text block for logs.
 */
package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TcpUploadStreamResult extends Result {

    private long initWaitTime;
    private long uploadTransferredBytes;
    private long expectedTestDuration;
    private long testDuration;
    private long maxPauseTime;
    private long dataRateMin;
    private long dataRateMax;
    private long dataRateAvg;
    private boolean valid;
    private boolean limited;
    private int localPort;

    /**
     * Final and never null-checked; toString dereferences it, so a null start date only fails when
     * the result is printed.
     */
    private final Date testStartTime;
    /**
     * Held by reference, not copied: keys are timestamps treated as milliseconds since the start,
     * values the bytes sent in the interval ending there. Changes made through the caller's map or
     * through the getter are not reflected in the derived values until recalculateResult runs
     * again.
     */
    private SortedMap<Long, Long> uploadByteToTimeMap;
    /**
     * Rebuilt from scratch on every recalculation, keyed by the same non-zero timestamps as the
     * byte map, with the rate in Bit/s of the interval ending at each one.
     */
    private SortedMap<Long, Long> uploadRateToTimeMap;

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadStreamResult.class.getName());

    public TcpUploadStreamResult(Date testTime, long initWaitTime, long expectedTestDuration, long testDuration, long uploadTransferredBytes,
            SortedMap<Long, Long> uploadByteToTimeMap, int localPort) {
        super();
        this.testStartTime = testTime;
        this.initWaitTime = initWaitTime;
        this.expectedTestDuration = expectedTestDuration;
        this.testDuration = testDuration;
        this.uploadTransferredBytes = uploadTransferredBytes;
        this.uploadByteToTimeMap = uploadByteToTimeMap;
        this.localPort = localPort;

        // Derived fields are only correct after this call; a null byte map throws here.
        this.recalculateResult();
    }

    @Override
    public void recalculateResult() {
        // set result values to 0
        this.dataRateMin = 0;
        this.dataRateMax = 0;
        this.dataRateAvg = 0;
        this.maxPauseTime = 0;
        this.valid = false;
        // create a Data Rate Map (Rate to Timestamp) out of the Byte Rate Map
        this.uploadRateToTimeMap = new TreeMap<>();
        // and calculate all other values out of the Byte Map
        long lastMapTimestamp = 0;
        long tmpDataByteSum = 0;
        for (Map.Entry<Long, Long> byteEntry : this.uploadByteToTimeMap.entrySet()) {
            // skip entries without a measured timestamp
            if (byteEntry.getKey() == 0) {
                LOGGER.debug("Timestamp of Bytes Map is 0, no time measured! Skip to next Entry.");
                continue;
            }
            // calculate the rate for this timestamp through two points
            tmpDataByteSum = tmpDataByteSum + byteEntry.getValue();
            // Bytes per ms times 8 bits times 1000 gives Bit/s: 125000 bytes over 100 ms gives
            // 125000 * 8000 / 100 = 10,000,000 Bit/s, and 250000 bytes over the next 100 ms gives
            // 20,000,000. The divisor is never zero, because zero keys are skipped and map keys
            // are unique.
            double tmpDataRateDouble = (byteEntry.getValue() * 1000 * 8) / (byteEntry.getKey() - lastMapTimestamp);
            long tmpDataRate = Math.round(tmpDataRateDouble);
            // and add this to the Rate Timeline Map
            this.uploadRateToTimeMap.put(byteEntry.getKey(), tmpDataRate);
            // handle the Data Rate MAX and MIN values
            if (tmpDataRate > this.dataRateMax) {
                this.dataRateMax = tmpDataRate;
            }
            // the first rate always sets the minimum, so a later rate never replaces a real 0
            if (tmpDataRate < this.dataRateMin || this.uploadRateToTimeMap.size() == 1) {
                this.dataRateMin = tmpDataRate;
            }
            // handle the MAX Pause Time
            if (byteEntry.getKey() - lastMapTimestamp > this.maxPauseTime) {
                this.maxPauseTime = byteEntry.getKey() - lastMapTimestamp;
            }
            // save the timestamp for the next loop entry
            lastMapTimestamp = byteEntry.getKey();
        }
        // if any bytes were counted, the test is valid and gets an average data rate
        if (tmpDataByteSum > 0) {
            this.valid = true;
            double tmpDataRateAvg = (tmpDataByteSum * 8 * 1000) / lastMapTimestamp;
            this.dataRateAvg = Math.round(tmpDataRateAvg);
        }
        // limitation is not detected here, always reported as unlimited
        this.limited = false;
    }

    public long getInitWaitTime() {
        return this.initWaitTime;
    }

    public void setInitWaitTime(long initWaitTime) {
        this.initWaitTime = initWaitTime;
    }

    public long getUploadTransferredBytes() {
        return this.uploadTransferredBytes;
    }

    public void setUploadTransferredBytes(long uploadTransferredBytes) {
        this.uploadTransferredBytes = uploadTransferredBytes;
    }

    public long getExpectedTestDuration() {
        return this.expectedTestDuration;
    }

    public void setExpectedTestDuration(long expectedTestDuration) {
        this.expectedTestDuration = expectedTestDuration;
    }

    public long getTestDuration() {
        return this.testDuration;
    }

    public void setTestDuration(long testDuration) {
        this.testDuration = testDuration;
    }

    public long getMaxPauseTime() {
        return this.maxPauseTime;
    }

    public Date getTestStartTime() {
        return this.testStartTime;
    }

    public long getDataRateMin() {
        return this.dataRateMin;
    }

    public long getDataRateMax() {
        return this.dataRateMax;
    }

    public long getDataRateAvg() {
        return this.dataRateAvg;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isLimited() {
        return this.limited;
    }

    public SortedMap<Long, Long> getUploadByteToTimeMap() {
        return this.uploadByteToTimeMap;
    }

    /**
     * Does not recompute; call recalculateResult afterwards or the rates, pause and validity keep
     * describing the old map.
     */
    public void setUploadByteToTimeMap(SortedMap<Long, Long> uploadByteToTimeMap) {
        this.uploadByteToTimeMap = uploadByteToTimeMap;
    }

    /**
     * Returns the live map built by the last recalculation, not a copy.
     */
    public SortedMap<Long, Long> getUploadRateToTimeMap() {
        return this.uploadRateToTimeMap;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TCP_UPLOAD_RESULT;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    @Override
    public String toString() {
        String bps = " Bit/s";
        String ms = " ms";
        String bytes = " Bytes";
        StringBuilder uploadResult = new StringBuilder();
        uploadResult.append("------------------------------------------------------------\n");
        uploadResult.append(TcpUploadStreamResult.class.getName() + ": \n");
        uploadResult.append("Stream Start Time   : " + this.testStartTime.getTime() + "\n");
        // End time is start plus the stored duration, not the last timestamp of the byte map.
        uploadResult.append("Stream End Time     : " + (this.testStartTime.getTime() + this.testDuration) + "\n");
        uploadResult.append("Data Rate AVG       : " + this.dataRateAvg + bps + "\n");
        uploadResult.append("Data Rate MAX       : " + this.dataRateMax + bps + " (between two measurement points)" + "\n");
        uploadResult.append("Data Rate MIN       : " + this.dataRateMin + bps + " (between two measurement points)" + "\n");
        uploadResult.append("Init Wait Time      : " + this.initWaitTime + ms + "\n");
        uploadResult.append("Expected Duration   : " + this.expectedTestDuration + ms + "\n");
        uploadResult.append("Real Duration       : " + this.testDuration + ms + "\n");
        uploadResult.append("MAX Pause Time      : " + this.maxPauseTime + ms + "\n");
        uploadResult.append("Test Upload Bytes   : " + this.uploadTransferredBytes + bytes + "\n");
        uploadResult.append("Local Port          : " + this.localPort + " \n");
        uploadResult.append("Is Test Valid?      : ");
        if (this.valid) {
            uploadResult.append("valid\n");
        } else {
            uploadResult.append("invalid\n");
        }
        uploadResult.append("Is Test Limited?    : ");
        if (this.limited) {
            uploadResult.append("limited\n");
        } else {
            uploadResult.append("unlimited\n");
        }
        uploadResult.append("Byte Map            : ");
        // Prints timestamp|bytes pairs in ascending timestamp order, including zero-timestamp
        // entries that the calculation skipped.
        for (Map.Entry<Long, Long> byteEntry : this.uploadByteToTimeMap.entrySet()) {
            uploadResult.append("[" + String.valueOf(byteEntry.getKey()) + "|" + String.valueOf(byteEntry.getValue()) + "] ");
        }
        uploadResult.append("\n");
        uploadResult.append("Data Rate Map       : ");
        for (Map.Entry<Long, Long> dataRateEntry : this.uploadRateToTimeMap.entrySet()) {
            uploadResult.append("[" + String.valueOf(dataRateEntry.getKey()) + "|" + String.valueOf(dataRateEntry.getValue()) + "] ");
        }
        uploadResult.append("\n");
        uploadResult.append("------------------------------------------------------------\n");
        return uploadResult.toString();
    }

}
