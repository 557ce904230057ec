package ch.dorlavo.speedtest.library.data.bufferbloat;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.measurement.utils.PercentileHelper;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Class for the result of a single bufferbloat test phase.
 * Holds values for the mean, median, standard percentiles, max rtt and jitter.
 */
public class BufferBloatPhaseResult extends Result
{
    /**
     * Set by from() for both valid and invalid measurements, and getPercentile() reads its sample
     * list from it.
     */
    private Result rawResult = null;

    /**
     * Every statistic below stays null when the measurement was invalid, so their getters return
     * null in that case.
     */
    private Long median;
    private Long max;
    private Double mean;

    private Double percentile25;
    private Double percentile75;
    private Double percentile99;

    private Long jitterMin;
    private Long jitterAvg;
    private Long jitterMax;

    /**
     * Converts a {@link ch.dorlavo.speedtest.library.data.icmp.IcmpResult} or a {@link ch.dorlavo.speedtest.library.data.tcp.TcpRttResult}
     * into a {@link BufferBloatPhaseResult}. If the parameter is null or of the wrong type, null is returned.
     * If the measurement result has not been valid, a result holding only the raw result is returned.
     * Otherwise, new information (mean, median, max, percentile25/75/99, jitterMin, jitterAvg and jitterMax) is taken from the rtt or the icmp result.
     * @param ping the result measurement
     * @return the bufferbloat phase result, null if the parameter was null or the result type wrong.
     */
    public static BufferBloatPhaseResult from(Result ping)
    {
        if(ping == null)
        {
            return null;
        }

        BufferBloatPhaseResult result = new BufferBloatPhaseResult();
        List<Long> pingList;
        // The type is checked before validity, so an unsupported Result gives null rather than a
        // result holding only the raw value.
        boolean isValid = false;
        if(ping instanceof IcmpResult)
        {
            isValid = ((IcmpResult) ping).isValid();
        }
        else if(ping instanceof TcpRttResult)
        {
            isValid = ((TcpRttResult) ping).isValid();
        }
        else
        {
            return null;
        }

        // An invalid measurement keeps only rawResult, and the getters for the statistics return
        // null.
        if(!isValid)
        {
            result.rawResult = ping;
            return result;
        }

        if(ping instanceof IcmpResult)
        {
            pingList = ((IcmpResult) ping).getIcmpList();

            result.jitterMin = ((IcmpResult) ping).getJitterMin();
            result.jitterAvg = ((IcmpResult) ping).getJitterAvg();
            result.jitterMax = ((IcmpResult) ping).getJitterMax();
        }
        else if(ping instanceof TcpRttResult)
        {
            pingList = ((TcpRttResult) ping).getRttList();

            result.jitterMin = ((TcpRttResult) ping).getJitterMin();
            result.jitterAvg = ((TcpRttResult) ping).getJitterAvg();
            result.jitterMax = ((TcpRttResult) ping).getJitterMax();
        }
        else
        {
            return null;
        }

        // The sorted copy is used only for the median. The mean, max and percentiles read the
        // original list.
        List<Long> sortedPingList = pingList.stream().sorted().collect(Collectors.toList());
        result.rawResult = ping;
        result.mean = (double) pingList.stream().mapToLong(aLong -> aLong).sum() / pingList.size();
        // For an even count this picks the upper middle element: [10, 20, 30, 40] has size 4,
        // index 2, so the median is 30, not 25.
        result.median = sortedPingList.get(sortedPingList.size() / 2);
        // The -1 fallback applies only to an empty list.
        result.max = pingList.stream().max(Long::compareTo).orElse(-1L);

        // All three stored percentiles are computed once here from the same sample list.
        result.percentile25 = PercentileHelper.getValueForPercentile(pingList, 25);
        result.percentile75 = PercentileHelper.getValueForPercentile(pingList, 75);
        result.percentile99 = PercentileHelper.getValueForPercentile(pingList, 99);

        return result;
    }

    /**
     * Returns the raw {@link ch.dorlavo.speedtest.library.data.icmp.IcmpResult} or {@link ch.dorlavo.speedtest.library.data.tcp.TcpRttResult}
     * @return the result
     */
    public Result getRawResult()
    {
        return rawResult;
    }

    /**
     * Returns the field median of the bufferbloat phase result.
     * @return median value
     */
    public Long getMedian()
    {
        return median;
    }

    /**
     * Returns the field max of the bufferbloat phase result.
     * @return max value
     */
    public Long getMax()
    {
        return max;
    }

    /**
     * Returns the field mean of the bufferbloat phase result.
     * @return mean value
     */
    public Double getMean()
    {
        return mean;
    }

    /**
     * Returns a field percentile between 1 and 100 or {@link Optional#empty()} if percentile is not in the valid range
     * @param percentile percentile value
     * @return percentile from 1% to 100%, {@link Optional#empty()} if not between 1 and 100
     */
    public Optional<Double> getPercentile(int percentile)
    {
        // Accepts 1 to 100 inclusive. Out-of-range values give empty rather than an exception.
        if(percentile < 1 || percentile > 100)
        {
            return Optional.empty();
        }

        List<Long> pingList;

        // Computed on demand from the raw samples, so any percentile is available, not only
        // 25/75/99. This also works for invalid results, because from() stores rawResult for them
        // too.
        if(rawResult instanceof IcmpResult)
        {
            pingList = ((IcmpResult) rawResult).getIcmpList();
        }
        else if(rawResult instanceof TcpRttResult)
        {
            pingList = ((TcpRttResult) rawResult).getRttList();
        }
        else
        {
            // Empty when rawResult is null, for example for an instance not built by from().
            return Optional.empty();
        }


        return Optional.of(PercentileHelper.getValueForPercentile(pingList, percentile));
    }

    /**
     * Returns the field percentile25 of the bufferbloat phase result.
     * @return percentile25 value
     */
    public Double getPercentile25()
    {
        return percentile25;
    }

    /**
     * Returns the field percentile75 of the bufferbloat phase result.
     * @return percentile75 value
     */
    public Double getPercentile75()
    {
        return percentile75;
    }

    /**
     * Returns the field percentile99 of the bufferbloat phase result.
     * @return percentile99 value
     */
    public Double getPercentile99()
    {
        return percentile99;
    }

    /**
     * Returns the field jitterMin of the bufferbloat phase result.
     * @return jitterMin value
     */
    public Long getJitterMin()
    {
        return jitterMin;
    }

    /**
     * Returns the field jitterAvg of the bufferbloat phase result.
     * @return jitterAvg value
     */
    public Long getJitterAvg()
    {
        return jitterAvg;
    }

    /**
     * Returns the field jitterMax of the bufferbloat phase result.
     * @return jitterMax value
     */
    public Long getJitterMax()
    {
        return jitterMax;
    }

    @Override
    public ResultType getResultType()
    {
        return ResultType.BUFFERBLOAT_PHASE_RESULT;
    }

    /**
     * Intentionally empty: all values are fixed once in from().
     */
    @Override
    public void recalculateResult()
    {

    }

    @Override
    public String toString()
    {
        return "BufferBloatPhaseResult{" +
                "median=" + median +
                ", max=" + max +
                ", mean=" + mean +
                ", percentile25=" + percentile25 +
                ", percentile75=" + percentile75 +
                ", percentile99=" + percentile99 +
                ", jitterMin=" + jitterMin +
                ", jitterAvg=" + jitterAvg +
                ", jitterMax=" + jitterMax +
                '}';
    }
}
