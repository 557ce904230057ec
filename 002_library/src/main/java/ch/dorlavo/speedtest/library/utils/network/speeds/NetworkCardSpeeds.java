/*
 * Turns adapter link-speed descriptions into megabits per second and picks one
 * operating-system-specific reader of supported speeds. getInstance checks for Windows, then
 * macOS, then Unix, and caches the first match in a static field so later calls reuse it. Each of
 * the three subclasses collects raw speed strings from its platform (ethtool, ifconfig or the
 * registry) and passes each one through guessSpeedMbpsFromString, the shared static parser.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NetworkCardSpeeds {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadMeasurement.class.getName());

    /**
     * Stays null when no OS is detected, so getInstance returns null and tries detection again on
     * the next call.
     */
    private static NetworkCardSpeeds instance = null;

    public static NetworkCardSpeeds getInstance() {
        if (instance == null) {
            if (SystemDetection.isWindows()) {
                instance = new NetworkCardSpeedsWindows();
            } else if (SystemDetection.isMac()) {
                instance = new NetworkCardSpeedsMacOS();
            } else if (SystemDetection.isUnix()) {
                instance = new NetworkCardSpeedsLinux();
            } else {
                LOGGER.warn("Failed to detect OS.");
                instance = null;
            }
        }
        return instance;
    }

    /**
     * The shown implementations return null when the tool, device or data cannot be found; the
     * Linux and macOS ones can also return lists with null entries for strings that did not parse.
     */
    public abstract List<Integer> getSupportedSpeedsInMbpsForName(String name);


    // matches a number followed by a unit, e.g. "1000mbps", "1.5g"
    private static final Pattern SPEED_PATTERN = Pattern.compile("([0-9\\\\.,]+)\\s*(mbps|gbps|m|g)");

    /**
     * Checks run in a fixed order and the first that applies decides the result: "auto" anywhere
     * or a "none" prefix give 0, the "base" forms take the leading integer, and otherwise the
     * first number with a unit is converted. Input that cannot be parsed is logged and gives null.
     */
    public static Integer guessSpeedMbpsFromString(String speedString) {
        String s = speedString.toLowerCase();
        // Strips a trailing "/utp" before the other checks, e.g. "100basetx/utp" becomes
        // "100basetx" and then 100.
        if (s.endsWith("/utp")) {
            s = s.substring(0, (s.length() - 4));
        }

        if (s.contains("auto")) {
            return 0;
        }

        if (s.startsWith("none")) {
            return 0;
        }

        if (s.endsWith("baset")) {
            s = s.substring(0, (s.length() - 5));
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + s);
                return null;
            }
        }

        if (s.endsWith("basetx")) {
            s = s.substring(0, (s.length() - 6));
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + s);
                return null;
            }
        }

        // Other "base" forms keep only the digits before the first "base": "1000base-sx" gives
        // 1000, while "10gbase-t" fails the digits check and gives null without ever reaching the
        // unit pattern.
        if (s.contains("base")) {
            String[] split = s.split("base");
            if ((split.length > 0) && split[0].matches("[0-9]+")) {
                try {
                    return Integer.parseInt(split[0]);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + s);
                    return null;
                }
            } else {
                LOGGER.warn("Invalid Content for guessSpeedMbpsFromString: " + s);
                return null;
            }
        }

        Matcher m = SPEED_PATTERN.matcher(s);
        if (m.find()) {
            String speed = m.group(1);
            String unit = m.group(2);


            // Normalize decimal separators before parsing
            // 1,5G => 1500mbps
            // 1.5G => 1500mbps

            int dots = speed.length() - speed.replace(".", "").length();
            if (dots > 1) {
                // more than one dot: leave the value as it is, which does not parse and gives null
            } else if (speed.contains(".") && speed.contains(",")) {
                speed = speed.replace(",", "");
            } else if (!speed.contains(".") && speed.contains(",")) {
                speed = speed.replace(",", ".");
            }

            BigDecimal parsedSpeed;
            try {
                parsedSpeed = new BigDecimal(speed);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid Content for guessSpeedMbpsFromString: " + s);
                return null;
            }

            if (unit.equals("gbps") || unit.equals("g")) {
                parsedSpeed = parsedSpeed.multiply(BigDecimal.valueOf(1000));
            } else if (!(unit.equals("mbps") || unit.equals("m"))) {
                LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + s);
                return null;
            }

            // The fraction is cut off, not rounded: 2.5G gives 2500 and 1.0005G gives 1000.
            // intValue keeps only the low 32 bits when the value is beyond the int range.
            return parsedSpeed.toBigInteger().intValue();
        }

        LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + s);
        return null;
    }
}
