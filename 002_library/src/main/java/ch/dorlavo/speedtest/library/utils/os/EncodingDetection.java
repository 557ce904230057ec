package ch.dorlavo.speedtest.library.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the logic for character encoding detection.
 *
 */
public class EncodingDetection {
    private static final SpeedtestLogger LOG = SpeedtestLoggerFactory.getLogger(EncodingDetection.class.getName());
    /**
     * Set once by initCharsetDetection(); while null, consoleEncoding() falls back to the default
     * charset.
     */
    private static Charset consoleEncoding = null;

    private EncodingDetection() {
    }

    /**
     * initial detection of the used character set of the enclosing environment.
     */
    public static void initCharsetDetection() {
        // Detection runs at most once; later calls keep the first result.
        if (consoleEncoding != null) {
            return;
        }
        Charset enc = Charset.defaultCharset();

        try {
            if (SystemDetection.isWindows()) {
                final OsCommandTask task = new OsCommandTask("chcp.com");
                // consoleEncoding is still null during this call, so the chcp output is decoded
                // with the default charset.
                task.setUseSingleProcess(false);
                task.execute();
                List<String> lines = task.getStdoutLines();
                if (!lines.isEmpty()) {
                    // Only the first stdout line is parsed: a line such as "Page: 850" yields
                    // "CP850". Without a match the default charset is kept.
                    Matcher m = Pattern.compile(".*:\\s+(\\d+).*").matcher(lines.get(0));
                    if (m.matches()) {
                        enc = Charset.forName("CP" + m.group(1));
                    }
                }
            }
        } catch (PerformanceException | IllegalArgumentException e) {
            LOG.warn("Could not determine console charset.", e);
        }

        LOG.info("Detected console encoding is " + enc.displayName());
        consoleEncoding = enc;
    }

    /**
     * Returns the currently configured character set encoding of the enclosing environment.
     * If none has been determined, the default charset is returned.
     *
     * @return Returns the currently configured character set encoding of the enclosing environment.
     */
    public static Charset consoleEncoding() {
        return consoleEncoding == null ? Charset.defaultCharset() : consoleEncoding;
    }
}
