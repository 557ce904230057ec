package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * <b>Severity level of a network limitation</b>
 * <br /><br />
 */
public enum LimitationLevel {
    /**
     * Constants are declared in this order, so ordinal() and compareTo follow it; reordering them
     * changes those results.
     */
    PARTIAL_RESTRICTION, RESTRICTION, INFO
}
