/*
 * Lists the media types of one macOS interface through ifconfig -m, with LANG set to EN, and
 * converts each one to Mbps. A missing command, a nonzero exit status or any exception gives null.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NetworkCardSpeedsMacOS extends NetworkCardSpeeds {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsMacOS.class);

    /**
     * Matches an indented "media" line and captures the token after it, e.g. "\tmedia 1000baseT
     * full-duplex" captures "1000baseT". A token containing any other character, such as a hyphen,
     * makes the whole line fail to match.
     */
    private static final Pattern MEDIA_PATTERN = Pattern.compile("\\s+media ([0-9a-zA-Z\\/]+)( .+|)");

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String name) {

        Optional<String> command = OsCommandTask.findUnixCommand("ifconfig");
        if (!command.isPresent()) {
            return null;
        }

        OsCommandTask task = new OsCommandTask(command.get(), "-m", name);
        try {
            task.getEnvironment().put("LANG", "EN");
            task.execute();

            if (task.getReturnValue() != 0) {
                LOGGER.error("failed to get supported speeds, ifconfig call returned error code");
                return null;
            }

            List<String> lines = task.getStdoutLines();
            ArrayList<String> supportedSpeeds = new ArrayList<>();
            for (String line : lines) {
                Matcher m = MEDIA_PATTERN.matcher(line);
                if (m.matches() && m.groupCount() == 2) {
                    supportedSpeeds.add(m.group(1));
                }
            }

            // Entries such as "autoselect" become 0 through the "auto" rule. Entries that fail to
            // parse stay in the list as null; the loop logs a single error for them and the list
            // is still returned.
            List<Integer> speeds = supportedSpeeds.stream().map(NetworkCardSpeeds::guessSpeedMbpsFromString)
                    .collect(Collectors.toList());
            for (Integer speed : speeds) {
                if (speed == null) {
                    LOGGER.error("one or more speeds could not be guessed");
                    break;
                }
            }

            return speeds;
        } catch (Exception e) {
            LOGGER.error("Could not execute ifconfig ..." + e.getMessage());
            return null;
        }
    }
}
