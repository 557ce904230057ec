package ch.dorlavo.speedtest.library.data;

/**
 * Abstract class for result of speed measurements.
 */
public abstract class Result
{
    /**
     * Returns the result type of the specific measurement result.
     * @return result type
     */
    public abstract ResultType getResultType();

    /**
     * Returns a {@link String} containing the values of the result class.
     * @return string representation of the result
     */
    @Override
    public abstract String toString();

    /**
     * Abstract method for adaption purposes in child classes.
     */
    public abstract void recalculateResult();
}
