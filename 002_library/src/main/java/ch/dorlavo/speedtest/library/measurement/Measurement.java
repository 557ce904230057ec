package ch.dorlavo.speedtest.library.measurement;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.exception.PerformanceException;

/**
 * Interface representing a span of measurements.
 * Since all of these measurements have a common structure,
 * this interface defines the common structure and thus
 * the functions.
 * @param <T> Kind of measurement value this measurement handles.
 */
public interface Measurement <T> {

    /**
     * The bufferbloat code always calls this on a measurement before runMeasurement.
     */
    void prepareMeasurement() throws PerformanceException;
    void runMeasurement() throws PerformanceException;
    /**
     * Read by the bufferbloat code only after runMeasurement has returned.
     */
    Result getResult();
    T getCurrentResult();
    void notifyListener();

}
