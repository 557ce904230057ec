package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <b>Helper for percentile values</b>
 * <br />
 * <br />
 */
public class PercentileHelper {
    private static final SpeedtestLogger LOG = SpeedtestLoggerFactory
            .getLogger(TcpUploadMeasurement.class.getName());

    private PercentileHelper() {

    }

    /**
     * Calculate value for given percentile
     * this function calculates the value for the given percentile p by linear interpolation.
     * To calculate the given percentile the values are sorted and indexed starting with 1
     * The function logs a warning and returns null if 0 > percentile or percentile > 100
     *
     * @param values     a List of Values for calculating the percentile
     * @param percentile percentile from 0 .. 100
     * @return the value for the given percentile
     */
    public static Double getValueForPercentile(List<Long> values, int percentile) {
        // A null list returns null without logging, unlike an out-of-range percentile.
        if (values == null) {
            return null;
        }
        if (percentile < 0 || percentile > 100) {
            // calculating percentiles is only valid for p in [0, 100]
            LOG.warn("called getValueForPercentile with invalid `percentile` argument");
            return null;
        }

        // sort the values
        List<Long> sortedValues = values.stream().sorted().collect(Collectors.toList());
        // calculate index=rank for percentile and make room for interpolation by +=1
        double rank = ((double)percentile / 100) * (sortedValues.size() - 1) + 1.0;
        // split index into integer and fractional part
        int ri = (int)rank;
        double rf = rank - ri;

        // Example: for values 10,20,30,40 and p=50, rank = 0.5*3+1 = 2.5, so ri=2 and rf=0.5, and
        // the result is 20 + 0.5*(30-20) = 25. An empty list throws IndexOutOfBoundsException
        // here, because ri is at least 1.
        long xri = sortedValues.get(ri - 1);
        // ri equals the list size only when p is 100 or the list has a single element. In that
        // case the top value is returned without interpolation.
        if (ri < sortedValues.size()) {
            // if index is in range above x_(r_i+1) do interpolation
            long xriNext = sortedValues.get(ri);
            return (double)xri + rf * ((double)xriNext - (double)xri);
        }
        // else case is only needed for 100th percentile
        return (double)xri;
    }
}
