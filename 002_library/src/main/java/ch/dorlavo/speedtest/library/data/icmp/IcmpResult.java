package ch.dorlavo.speedtest.library.data.icmp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Result coming from a ICMP Ping measurement. The data is mainly stored in the fields {@link #icmpList},
 * {@link #ttlList} and {@link #jitterList}.
 * Furthermore there is meta data about the minimum, maximum and average values of these lists,
 * calculated in {@link #recalculateResult()}.
 */
public class IcmpResult extends Result
{
    /**
     * The min, max and average fields are derived from the lists by recalculateResult(). The list
     * setters do not refresh them.
     */
    private long icmpMin;
    private long icmpMax;
    private long icmpAvg;
    private long ttlMin;
    private long ttlMax;
    private long ttlAvg;
    private long jitterMin;
    private long jitterMax;
    private long jitterAvg;
    private long pingCount;
    private boolean packetLoss;
    private long lostPackets;
    private boolean valid;
    private boolean limited;
    private final Date testStartTime;
    private List<Long> icmpList;
    private List<Long> ttlList;
    private List<Long> jitterList;

    /**
     * After recalculateResult() this list alone decides valid: true if any entry is true.
     */
    private List<Boolean> validList;

    /**
     * Constructor using parameters to fill corresponding member variables and then call {@link #recalculateResult()}
     * to reevaluate the values.
     * @param testTime  - start time of running test
     * @param icmpList - list of RTT times in ns
     * @param ttlList - list of ttl values of every ICMP packet
     * @param jitterList - list of measured jitter times
     * @param validList - validity flag of every ICMP packet; the result is valid if any of them is true
     * @param pingCount - count of sent ICMP packets
     * @param packetLoss - if packet loss occurred
     * @param lostPackets - count of lost packets
     */
    public IcmpResult(Date testTime, List<Long> icmpList, List<Long> ttlList, List<Long> jitterList, List<Boolean> validList,
                      long pingCount, boolean packetLoss, long lostPackets)
    {
        testStartTime = testTime;
        this.ttlList = ttlList;
        this.icmpList = icmpList;
        this.jitterList = jitterList;
        this.validList = validList;
        this.pingCount = pingCount;
        this.packetLoss = packetLoss;
        this.lostPackets = lostPackets;
        // Placeholder only; recalculateResult() below always overwrites it.
        valid = false;

        // Derives all statistics and the validity flag before the constructor returns.
        recalculateResult();
    }

    @Override
    public void recalculateResult()
    {
        // Only the RTT pass may touch valid, and only to set it true for a non-empty list. The
        // line below overrides it anyway.
        recalculate(icmpList, () -> icmpMin, v -> icmpMin = v, () -> icmpMax, v -> icmpMax = v, v -> icmpAvg = v, v -> valid = v);
        // TTL and jitter pass a no-op validity consumer, so they can never affect valid.
        recalculate(ttlList, () -> ttlMin, v -> ttlMin = v, () -> ttlMax, v -> ttlMax = v, v -> ttlAvg = v, v -> {});
        recalculate(jitterList, () -> jitterMin, v -> jitterMin = v, () -> jitterMax, v -> jitterMax = v, v -> jitterAvg = v,
                v -> {});

        // Must run after the recalculate calls so that validList has the final say. An empty
        // validList gives false.
        valid = validList.stream().anyMatch(v -> v);
        limited = false;
    }

    private void recalculate(List<Long> list, Supplier<Long> getMin, Consumer<Long> setMin, Supplier<Long> getMax, Consumer<Long> setMax,
                             Consumer<Long> setAvg, Consumer<Boolean> setValid)
    {
        // Min starts at Long.MAX_VALUE so that the first positive entry replaces it. If no entry
        // is positive, it is reset to 0 below.
        setMin.accept(Long.MAX_VALUE);
        setMax.accept(0L);
        setAvg.accept(0L);
        double tmpSum = 0, tmpAvg;
        int goodEntries = 0;
        for(long entry : list)
        {
            // Only positive entries count, so zero and the -1 lost-packet marker are excluded.
            // Example: [10, -1, 30] gives min 10, max 30, avg 20.
            if (entry > 0)
            {
                tmpSum += entry;
                if (entry > getMax.get()) setMax.accept(entry);
                if (entry < getMin.get() || getMin.get() == 0) setMin.accept(entry);
                goodEntries++;
            }
        }

        if (getMin.get() == Long.MAX_VALUE)
        {
            setMin.accept(0L);
        }

        // A non-empty list reports valid even if none of its entries are positive. In that case
        // min, max and avg all stay 0.
        if(!list.isEmpty())
        {
            setValid.accept(true);
            // The average is over positive entries only and is rounded with Math.round: [10, 11]
            // gives 10.5, which rounds to 11.
            tmpAvg = goodEntries > 0 ? tmpSum / goodEntries : 0;
            setAvg.accept(Math.round(tmpAvg));
        }
        else
        {
            setAvg.accept(0L);
        }
    }

    public List<Long> getIcmpList()
    {
        return icmpList;
    }

    /**
     * Replaces the list without recomputing. Call recalculateResult() afterwards to refresh the
     * min/max/avg fields.
     */
    public void setIcmpList(List<Long> icmpList)
    {
        this.icmpList = icmpList;
    }

    public Long getIcmpMin()
    {
        return icmpMin;
    }

    public Long getIcmpMax()
    {
        return icmpMax;
    }

    public Long getIcmpAvg()
    {
        return icmpAvg;
    }

    public List<Long> getTtlList()
    {
        return ttlList;
    }

    /**
     * Same as setIcmpList: the TTL statistics stay as they were until recalculateResult() runs.
     */
    public void setTtlList(List<Long> ttlList)
    {
        this.ttlList = ttlList;
    }

    public long getTtlMin()
    {
        return ttlMin;
    }

    public long getTtlMax()
    {
        return ttlMax;
    }

    public long getTtlAvg()
    {
        return ttlAvg;
    }

    public List<Long> getJitterList()
    {
        return jitterList;
    }

    /**
     * Same as setIcmpList: the jitter statistics stay as they were until recalculateResult() runs.
     */
    public void setJitterList(List<Long> jitterList)
    {
        this.jitterList = jitterList;
    }

    public long getJitterMin()
    {
        return jitterMin;
    }

    public long getJitterMax()
    {
        return jitterMax;
    }

    public long getJitterAvg()
    {
        return jitterAvg;
    }

    public long getPingCount()
    {
        return pingCount;
    }

    public boolean isPacketLoss()
    {
        return packetLoss;
    }

    public long getLostPackets()
    {
        return lostPackets;
    }

    /**
     * Returns a fraction between 0 and 1, not a value scaled by 100: 3 lost of 20 sent gives 0.15.
     * Returns 0 when no packets were counted.
     */
    public double getPacketLossInPercent()
    {
        return pingCount > 0 ? ((double) lostPackets / pingCount) : 0.0;
    }

    /**
     * Returns true if the entry of {@link #icmpList} at the given index is -1, which marks a lost packet
     * @param index index in icmpList
     * @return true if the entry is -1, false otherwise or if the index is out of range
     */
    public boolean wasPacketLost(int index)
    {
        // An out-of-range index reports not lost instead of throwing.
        if(index < 0 || index >= icmpList.size())
        {
            return false;
        }

        // The Long entry is unboxed before comparing, so this is a value comparison with -1.
        return icmpList.get(index) == -1;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isLimited()
    {
        return limited;
    }

    public Date getTestStartTime()
    {
        return testStartTime;
    }

    @Override
    public ResultType getResultType()
    {
        return ResultType.ICMP_RESULT;
    }

    @Override
    public String toString()
    {
        String ns = " ns";
        StringBuilder icmpResult = new StringBuilder();

        icmpResult.append("--------------------------------------------------------------------------------\n");
        icmpResult.append(IcmpResult.class.getName() + ": \n");
        // RTT and jitter values are labelled in ns. TTL values are plain hop counts and carry no
        // unit.
        icmpResult.append("ICMP AVG            : " + icmpAvg + ns + "\n");
        icmpResult.append("ICMP MAX            : " + icmpMax + ns + "\n");
        icmpResult.append("ICMP MIN            : " + icmpMin + ns + "\n");
        icmpResult.append("TTL AVG             : " + ttlAvg + "\n");
        icmpResult.append("TTL MAX             : " + ttlMax + "\n");
        icmpResult.append("TTL MIN             : " + ttlMin + "\n");
        icmpResult.append("Jitter AVG          : " + jitterAvg + ns + "\n");
        icmpResult.append("Jitter MAX          : " + jitterMax + ns + "\n");
        icmpResult.append("Jitter MIN          : " + jitterMin + ns + "\n");
        icmpResult.append("Packet Count        : " + pingCount + "\n");
        icmpResult.append("Has Test PacketLoss?: ");
        if(packetLoss) icmpResult.append("yes\n");
        else icmpResult.append("no\n");
        icmpResult.append("Packets lost        : " + lostPackets + "\n");
        icmpResult.append("Is Test Valid?      : ");
        if(valid) icmpResult.append("valid\n");
        else icmpResult.append("invalid\n");
        icmpResult.append("Is Test Limited?    : ");
        if(limited) icmpResult.append("limited\n");
        else icmpResult.append("unlimited\n");
        icmpResult.append("ICMP LIST           : ");
        for (Long icmpEntry : icmpList)
        {
            icmpResult.append("[" + icmpEntry + "] ");
        }
        icmpResult.append("\n");
        icmpResult.append("TTL LIST            : ");
        for (Long ttlEntry : ttlList)
        {
            icmpResult.append("[" + ttlEntry + "] ");
        }
        icmpResult.append("\n");
        icmpResult.append("Jitter LIST         : ");
        for (Long entry : jitterList)
        {
            icmpResult.append("[" + entry + "] ");
        }
        icmpResult.append("\n");
        icmpResult.append("--------------------------------------------------------------------------------\n");

        return icmpResult.toString();
    }
}
