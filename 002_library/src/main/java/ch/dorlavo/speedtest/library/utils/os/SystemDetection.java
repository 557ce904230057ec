/*
 * Reads os.name and os.version with empty defaults, so a missing property makes every OS check
 * false and the running version "". The OS checks lower-case the name with the root locale and
 * look for substrings, so the default locale can't change their answer. The version comparison
 * reads each dot-separated part as its leading digits.
 */
package ch.dorlavo.speedtest.library.utils.os;

import java.util.Locale;

/**
 * Tells which operating system runs this JVM, from the system properties os.name and os.version.
 */
public final class SystemDetection {

    private SystemDetection() {
    }

    public static String getSystemName() {
        return System.getProperty("os.name", "");
    }

    public static String getSystemVersion() {
        return System.getProperty("os.version", "");
    }

    public static boolean isWindows() {
        return name().contains("win");
    }

    public static boolean isWindows11() {
        return name().contains("windows 11");
    }

    public static boolean isMac() {
        return name().contains("mac");
    }

    /**
     * Linux and other Unix systems, the same rule as GetSystemInfo.collect; false on macOS.
     */
    public static boolean isUnix() {
        String name = name();
        return name.contains("nix") || name.contains("nux") || name.contains("aix");
    }

    /**
     * Compares the given version with the running one, numerically part by part (missing parts
     * count as 0): positive when the given version is higher, negative when lower, 0 when equal.
     */
    public static int compareSystemVersion(String version) {
        String[] given = version.split("\\.");
        String[] running = getSystemVersion().split("\\.");
        // With running "10.0.22631", the given "10.1" gives 1 at the second part, and the given
        // "10" gives -1 because its missing third part counts as 0 against 22631; Integer.compare
        // returns exactly 1, -1 or 0.
        for (int i = 0; i < Math.max(given.length, running.length); i++) {
            int diff = Integer.compare(part(given, i), part(running, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Only the leading digits are kept, so "8-beta" gives 8 and "rc1" gives 0; a part beyond
        // int range makes parseInt throw NumberFormatException.
        String digits = parts[index].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String name() {
        return getSystemName().toLowerCase(Locale.ROOT);
    }
}
