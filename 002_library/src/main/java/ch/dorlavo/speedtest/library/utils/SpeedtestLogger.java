/*
 * Logging contract with six severity levels from trace to fatal, each taking a message alone or
 * with a throwable; SpeedtestLoggerFactory chooses the implementation behind it.
 */
package ch.dorlavo.speedtest.library.utils;

/**
 * Interface used for logging
 *
 */
public interface SpeedtestLogger {
    
    void fatal(final String msg);
    void fatal(final String msg, final Throwable tr);
    
    void error(final String msg);
    void error(final String msg, final Throwable tr);
    
    void warn(final String msg);
    void warn(final String msg, final Throwable tr);

    void debug(final String msg);
    void debug(final String msg, final Throwable tr);

    void info(final String msg);
    void info(final String msg, final Throwable tr);

    void trace(final String msg);
    void trace(final String msg, final Throwable tr);
    
}
