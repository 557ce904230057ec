/*
 * Reads Windows registry keys and values by running the `reg query` command through an
 * OsCommandTask and parsing its text output line by line. Each public method starts its own
 * command and returns null when the command exits with a non-zero code or its output lines cannot
 * be read. listKeyValues and getValue split each value line on its REG_ type token, get the type
 * from findType and strip leading blanks with ltrim. getValue then converts the text with
 * parseKey.
 */
package ch.dorlavo.speedtest.library.utils.os.windows;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registry {

    private Registry() {
    }

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(Registry.class);

    /**
     * Returns the output lines that begin with the queried key path and are longer than it. These
     * are full sub-key paths, returned as printed. An empty list means the key has no sub-keys.
     */
    public static List<String> listSubKeys(String key) {
        OsCommandTask task = new OsCommandTask("reg", "query", "\"" + key + "\"");
        task.execute();
        if (task.getReturnValue() != 0) {
            return null;
        }

        try {
            ArrayList<String> subkeys = new ArrayList<>();
            List<String> lines = task.getStdoutLines();
            for (String line : lines) {
                // `reg query` echoes the queried key itself as a line, so a line equal to the key
                // (ignoring case and surrounding blanks) is dropped and only deeper paths are
                // kept.
                if (!line.startsWith(key) || line.trim().equalsIgnoreCase(key)) {
                    continue;
                }
                subkeys.add(line);
            }
            return subkeys;
        } catch (PerformanceException e) {
            LOGGER.warn("Exception while retrieving task lines:", e);
            return null;
        }
    }

    /**
     * Value lines in the output are the ones indented by four spaces. Each is split into name,
     * type and data, and lines that do not split cleanly are logged and skipped rather than
     * failing the whole list.
     */
    public static List<RegistryKeyValue> listKeyValues(String path) {
        OsCommandTask task = new OsCommandTask("reg", "query", "\"" + path + "\"");
        task.execute();
        if (task.getReturnValue() != 0) {
            return null;
        }
        try {

            ArrayList<RegistryKeyValue> keyValueList = new ArrayList<>();
            List<String> lines = task.getStdoutLines();
            for (String line : lines) {
                if (!line.startsWith("    ")) {
                    continue;
                }
                // For "    Path    REG_SZ    C:\Tools" the split gives "    Path    " and "
                // C:\Tools". The name is trimmed and the data keeps its trailing blanks because
                // only ltrim is applied.
                String[] tokens = line.split("REG_[A-Z_]+");
                if (tokens.length != 2) {
                    LOGGER.warn("Failed to parse reg output. - skipping");
                    continue;
                }
                RegistryKeyValue kv = new RegistryKeyValue(path);
                kv.name = tokens[0].trim();
                kv.type = findType(line);
                if (kv.type == null) {
                    LOGGER.warn("failed to read type from reg query output - skipping");
                    continue;
                }
                kv.value = ltrim(tokens[1]);
                keyValueList.add(kv);
            }
            return keyValueList;
        } catch (PerformanceException pe) {
            LOGGER.warn("Exception while listing registry values", pe);
            return null;
        }
    }

    /**
     * Queries a single value with `/v`, and the result type T is whatever parseKey produced. That
     * is a String for REG_SZ and REG_EXPAND_SZ, a Long for REG_DWORD, and null for other types, a
     * missing value or a failed command.
     */
    public static <T> T getValue(String path, String key) {
        OsCommandTask task = new OsCommandTask("reg", "query", "\"" + path + "\"", "/v", key);
        task.execute();

        if (task.getReturnValue() != 0) {
            return null;
        }
        try {
            List<String> lines = task.getStdoutLines();
            for (String line : lines) {
                // Only the first line whose trimmed text starts with the value name is parsed; its
                // result is returned at once.
                if (!line.trim().startsWith(key)) {
                    continue;
                }
                String[] tokens = line.split("REG_[A-Z_]+");
                if (tokens.length != 2) {
                    LOGGER.warn("Failed to parse reg output.");
                    return null;
                }
                String type = findType(line);
                if (type == null) {
                    LOGGER.warn("failed to read type from reg query output");
                    return null;
                }
                String value = ltrim(tokens[1]);
                return parseKey(type, value);
            }
        } catch (PerformanceException e) {
            LOGGER.warn("Exception while retrieving task lines for Registry.getValue:", e);
            return null;
        }
        return null;
    }

    /**
     * The pattern requires at least one character on each side of the REG_ token, so the whole
     * line must match and group 1 holds the type name.
     */
    private static final Pattern REG_KEY_PATTERN = Pattern.compile(".+(REG_[A-Z_]*).+");

    private static String findType(String line) {
        Matcher matcher = REG_KEY_PATTERN.matcher(line);
        int groups = matcher.groupCount();
        if (groups != 1) {
            return null;
        }
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    private static final Pattern LTRIM = Pattern.compile("^\\s+");

    private static String ltrim(String in) {
        return LTRIM.matcher(in).replaceAll("");
    }

    /**
     * The cast to T is unchecked, so a caller expecting the wrong type gets a ClassCastException
     * where the value is used. REG_DWORD example: "0x1F" is lower-cased to "0x1f", stripped to
     * "1f" and parsed in base 16 to 31L.
     */
    public static <T> T parseKey(String type, String value) {
        if (null == value) {
            return null;
        }
        if (type.equalsIgnoreCase("REG_SZ") || type.equalsIgnoreCase("REG_EXPAND_SZ")) {
            return (T) value;
        }
        if (type.equalsIgnoreCase("REG_DWORD")) {
            String fixedValue = value.toLowerCase();
            if (fixedValue.startsWith("0x")) {
                fixedValue = fixedValue.substring(2);
            }
            return (T) Long.valueOf(Long.parseLong(fixedValue, 16));
        }
        return null;

    }
}
