package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * <b>Enum for Measurement Dependence</b>
 * defines if the measurement execution should depend on IP-Address OR Hostname <br/>
 * <br/>
 */
public enum MeasurementByType {
    /**
     * Chooses whether a measurement targets the reference server by IP address or by hostname.
     */
    IP, HOSTNAME
}
