/*
 * Finds a Windows adapter's supported speeds in the registry, starting from its NetCfgInstanceId
 * GUID. It scans the subkeys of BASE_KEY for the device whose NetCfgInstanceId equals the GUID,
 * ignoring case. It then picks a speed parameter under that device's Ndi\params key and parses the
 * values listed under the parameter's enum subkey. A null GUID, a missing device or parameter, or
 * a key that cannot be listed gives null.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.windows.Registry;
import ch.dorlavo.speedtest.library.utils.os.windows.RegistryKeyValue;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NetworkCardSpeedsWindows extends NetworkCardSpeeds {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsWindows.class);

    private static final String BASE_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\ControlSet001\\Control\\Class\\{4d36e972-e325-11ce-bfc1-08002be10318}";

    /**
     * These parameter names are tried first and compared exactly, case included; the first match
     * in registry listing order wins, not the order of this list.
     */
    private static final List<String> SPEEDKEYS_KNOWNGOOD = Stream.of("*SpeedDuplex", "LinkSpeed").collect(Collectors.toList());

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String guid) {
        if (guid == null) {
            return null;
        }

        List<String> subkeys = Registry.listSubKeys(BASE_KEY);
        if (subkeys == null) {
            return null;
        }

        String foundDeviceKey = null;
        for (String subkey : subkeys) {
            // Subkeys are used as full paths. A missing value is null, and equalsIgnoreCase then
            // gives false.
            String netCfgInstanceId = Registry.getValue(subkey, "NetCfgInstanceId");
            if (guid.equalsIgnoreCase(netCfgInstanceId)) {
                foundDeviceKey = subkey;
                break;
            }
        }

        if (foundDeviceKey == null) {
            return null;
        }

        List<String> paramsSubKeys = Registry.listSubKeys(foundDeviceKey + "\\Ndi\\params");
        if (paramsSubKeys == null) {
            LOGGER.error("We found a sub key but couldn't list all sub keys for the driver");
            return null;
        }

        // Pairs each full subkey path with its last path segment, so the filter can compare names
        // while the full path is kept for the enum lookup.
        String foundSpeedKey = paramsSubKeys.stream().map(key -> {
            int idx = key.lastIndexOf('\\');
            if (idx >= 0) {
                return Pair.of(key, key.substring(idx + 1));
            }

            // no separator: use the whole key as name
            return Pair.of(key, key);
        }).filter(keyPair -> SPEEDKEYS_KNOWNGOOD.contains(keyPair.getValue())).findFirst().map(Pair::getKey).orElse(null);

        if (foundSpeedKey == null) {
            // fall back to any parameter whose name mentions "speed", excluding wake-on-lan and battery settings
            for (String paramsSubKey : paramsSubKeys) {
                int idx = paramsSubKey.lastIndexOf('\\');
                if (idx >= 0) {
                    String name = paramsSubKey.substring(idx + 1).toLowerCase();
                    if (!name.contains("speed")) {
                        continue;
                    }

                    if (name.contains("wol") || name.contains("battery")) {
                        continue;
                    }

                    foundSpeedKey = paramsSubKey;
                } else {
                    LOGGER.info("Failed to separate name - is this really a registry path? " + paramsSubKey);
                }
            }
        }

        if (foundSpeedKey != null) {
            List<RegistryKeyValue> keyValueList = Registry.listKeyValues(foundSpeedKey + "\\enum");

            if (keyValueList == null) {
                return null;
            }

            // Each enum value must hold a String. Entries that fail to parse are dropped, so
            // unlike the Linux and macOS readers, this list never contains null.
            return keyValueList.stream().map(keyValue -> (String) keyValue.getValue()).map(NetworkCardSpeeds::guessSpeedMbpsFromString).filter(Objects::nonNull).collect(Collectors.toList());
        }

        return null;
    }
}
