/*
 * Hands out one cached SpeedtestLogger per name. A lookup first asks the plugin registry for a
 * logger service. Failing that, it instantiates the class named by a system property, defaulting
 * to StdoutLogger, and falls back to a StdoutLogger if reflection fails. All lookups go through
 * one synchronized method, which guards the cache and the remembered class name.
 */
package ch.dorlavo.speedtest.library.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for getting the {@link SpeedtestLogger}
 *
 */
public class  SpeedtestLoggerFactory {
    
    public static final String SPEEDTEST_LOGGER_PROPERTY = "ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface";
    private static String clazzName = null;
    /**
     * Keyed by logger name and never evicted, so each name is resolved once. A Class lookup and a
     * String lookup with the same name share one entry.
     */
    private static final Map<String, SpeedtestLogger> loggers = new HashMap<>();
    
    /** Private constructor */
    private SpeedtestLoggerFactory() {
        //nop
    }

    /**
     * Get a logger for the the given class
     */
    public static SpeedtestLogger getLogger(final Class<?> clazz) {
        return getLogger(clazz.getName(), clazz);
    }

    /**
     * Get a logger for the given name
     */
    public static SpeedtestLogger getLogger(final String name) {
        return getLogger(name, null);
    }
    
    private static synchronized SpeedtestLogger getLogger(final String name, final Class<?> clazz) {        
        SpeedtestLogger logger = loggers.get(name);
        
        if ( logger != null ) {
            // A cached fallback logger logs a warning on every later lookup, so reliance on the
            // default stays visible in the output.
            if (logger.getClass().getName().equals(StdoutLogger.class.getName())) {
                logger.warn("[FALLBACK] Using default logger for name '" + name + "'");
            }
            return logger;
        }

        // When the registry supplies a service, it receives the Class if one was given, otherwise
        // just the name.
        logger = PluginRegistry.optional(
                PluginKey.speedtestLogger(),
                null)
                .map(service -> clazz != null ? service.getLogger(clazz) : service.getLogger(name))
                .orElse(null);

        if (logger == null) {
            if (clazzName == null) {
                // Read once and kept for the life of the class, so changing the property later has
                // no effect.
                clazzName = System.getProperty(SPEEDTEST_LOGGER_PROPERTY, StdoutLogger.class.getName());
            }

            try {
                @SuppressWarnings("unchecked")
                final Class<SpeedtestLogger> loggerClazz = (Class<SpeedtestLogger>) Class.forName(clazzName);
                // The configured class needs a public constructor taking a single Object.
                // StdoutLogger's constructor fits, and the name is passed as a String.
                logger = loggerClazz.getConstructor(Object.class).newInstance(name);

            } catch (final ClassNotFoundException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Could not find class '" + clazzName + "'", e);

            } catch (final IllegalArgumentException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Illegal argument to initialize logger", e);
                
            } catch (final SecurityException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Security exception", e);

            } catch (final InstantiationException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Could not instantiate class '" + clazzName + "'", e);
            
            } catch (final IllegalAccessException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Illegal access", e);

            } catch (final InvocationTargetException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] Bad invocation target: '" + clazzName + "'", e);
                
            } catch (final NoSuchMethodException e) {
                logger = new StdoutLogger(name);
                logger.error("[FALLBACK] No such method (empty constructor) for class '" + clazzName + "'", e);
            }
        }
        // Fallback loggers are cached too, so a failed reflection attempt is not repeated for the
        // same name.
        loggers.put(name, logger);
        return logger;
    }

}
