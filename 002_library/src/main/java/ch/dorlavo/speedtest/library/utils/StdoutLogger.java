/*
 * Writes each log call as one line on standard output: a millisecond timestamp, a five-character
 * level tag, the logger name in brackets, then the message. Calls that take a throwable print its
 * stack trace to the same stream right after the line. The timestamp comes from a single formatter
 * per instance, reached only through the synchronized time method.
 */
package ch.dorlavo.speedtest.library.utils;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple implementation of {@link SpeedtestLogger}
 * The logging is done on the stdout
 *
 */
public class StdoutLogger implements SpeedtestLogger {
    
    private static final String TRACE = "TRACE";

    private static final String DEBUG = "DEBUG";

    /**
     * Every tag is five characters wide. INFO and WARN carry a leading space so messages line up
     * in columns, as in " INFO [name] msg" next to "ERROR [name] msg".
     */
    private static final String INFO = " INFO";

    private static final String WARN = " WARN";

    private static final String ERROR = "ERROR";

    private static final String FATAL = "FATAL";

    /**
     * Millisecond precision in the JVM default time zone. This single instance is shared by every
     * call on this logger, so {@link #time()} is synchronized.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
    
    /**
     * Set once by the constructor and printed between brackets on every line.
     */
    private String className;

    
    /**
     * Constructor for {@link StdoutLogger}.
     * The parameter could be an {@link String} or a {@link Class}
     * 
     * @param obj the name or the Class name for LOGGING
     */
    public StdoutLogger(final Object obj) {
    	// A String is used as is, and a Class contributes its fully qualified name. Anything else
    	// throws InvalidParameterException, including null, since instanceof is false for null.
    	if (obj instanceof String) {
    		className = (String) obj;
    	} else if (obj instanceof Class) {
    		className = ((Class<?>) obj).getName();
    	} else {
    		throw new InvalidParameterException();
    	}
    }
    
    /**
     * All six levels share this layout; the one-argument methods print only the line, and the
     * two-argument ones add a stack trace.
     */
    @Override
    public void fatal(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(FATAL);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        // StringBuilder appends a null message as the text null rather than failing.
        logMessage.append(msg);
        // A single println writes the whole assembled line in one call.
        System.out.println(logMessage.toString()); 
    }

    @Override
    public void fatal(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(FATAL);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        // The stack trace, if any, follows the message line on the same stream.
        if (tr != null) tr.printStackTrace(System.out);
    }

    /**
     * Same layout as fatal with the ERROR tag; SpeedtestLoggerFactory sends its fallback messages
     * through this level.
     */
    @Override
    public void error(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(ERROR);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
    }

    @Override
    public void error(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(ERROR);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        // With a null throwable only the message line appears, the same output as error(msg).
        if (tr != null) tr.printStackTrace(System.out);
    }

    /**
     * WARN uses the padded tag, so its level column stays five characters wide.
     */
    @Override
    public void warn(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(WARN);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
    }

    @Override
    public void warn(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(WARN);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        if (tr != null) tr.printStackTrace(System.out);
    }

    /**
     * No level threshold is kept, so debug lines print just like every other level.
     */
    @Override
    public void debug(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(DEBUG);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
    }

    /**
     * Prints the stack trace at debug level too, as TimeoutThread does when it logs an interrupt.
     */
    @Override
    public void debug(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(DEBUG);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        if (tr != null) tr.printStackTrace(System.out);
    }

    @Override
    public void info(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(INFO);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
    }

    /**
     * Identical to info(msg) except for the stack trace that follows.
     */
    @Override
    public void info(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(INFO);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        if (tr != null) tr.printStackTrace(System.out);
    }

    /**
     * TRACE needs no padding, since it already has five letters.
     */
    @Override
    public void trace(String msg) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(TRACE);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
    }

    @Override
    public void trace(String msg, Throwable tr) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(time());
        logMessage.append(" ");
        logMessage.append(TRACE);
        logMessage.append(" [");
        logMessage.append(className);
        logMessage.append("] ");
        logMessage.append(msg);
        System.out.println(logMessage.toString()); 
        if (tr != null) tr.printStackTrace(System.out);
    }

    /**
     * Get the time as String used for logging
     */
    private synchronized String time() {
        // SimpleDateFormat keeps mutable internal state, so the lock keeps concurrent callers from
        // garbling each other's stamps; it is held only while formatting.
        return dateFormat.format(new Date());
    }

}
