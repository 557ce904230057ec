/*
 * Reads the supported link modes of one Linux interface from ethtool output and converts each one
 * to Mbps. The command runs with LANG set to EN so that the "Supported link modes:" label can be
 * found. A missing ethtool, a nonzero exit status or a malformed first entry all give null.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class NetworkCardSpeedsLinux extends NetworkCardSpeeds {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsLinux.class);

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String name) {
        LOGGER.info("getSupportedSpeedsInMBpsForName(" + name + ")");

        Optional<String> command = OsCommandTask.findUnixCommand("ethtool");
        if (!command.isPresent()) {
            return null;
        }

        OsCommandTask task = new OsCommandTask(command.get(), name);
        task.getEnvironment().put("LANG", "EN");
        task.execute();

        if (task.getReturnValue() != 0) {
            return null;
        }

        try {
            List<String> lines = task.getStdoutLines();
            // If the label is absent, startIndex stays 0 and the first output line is parsed in
            // its place.
            int startIndex = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().startsWith("Supported link modes:")) {
                    startIndex = i;
                    break;
                }
            }

            ArrayList<String> speedStrings = new ArrayList<>();
            String[] split = lines.get(startIndex).split(":");
            if (split.length != 2) {
                LOGGER.warn("first entry of ethtool was malformed - aborting");
                return null;
            }
            speedStrings.add(split[1].trim());

            // Continuation lines carry further modes; the next line containing a colon starts
            // another field and ends the list.
            for (int i = startIndex + 1; i < lines.size(); i++) {
                String line = lines.get(i);

                if (line.contains(":")) {
                    break;
                }
                speedStrings.add(line.trim());
            }

            // Only the text before the first slash is parsed, e.g. "1000baseT/Full" becomes
            // "1000baseT" and then 1000. Strings that fail to parse stay in the list as null.
            return speedStrings.stream().map(s -> {
                // if it contains a / we only want the first part
                int pos = s.indexOf("/");
                if (pos >= 0) return s.substring(0, pos);
                return s;
            }).map(NetworkCardSpeeds::guessSpeedMbpsFromString).collect(Collectors.toList());
        } catch (PerformanceException e) {
            LOGGER.error("Could not execute ethtool ..." + e.getMessage());
            return null;
        }
    }
}
