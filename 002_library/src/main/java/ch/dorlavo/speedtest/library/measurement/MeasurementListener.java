package ch.dorlavo.speedtest.library.measurement;

/**
 * Interface for listener for which values get updated from
 * the measurement to an "outside" class.
 */
@FunctionalInterface
public interface MeasurementListener {

    /**
     * Notifies the listener that there was an update / change of the measured value
     * @param value Current measurement value
     */
    void notifyListener(long value);

}
