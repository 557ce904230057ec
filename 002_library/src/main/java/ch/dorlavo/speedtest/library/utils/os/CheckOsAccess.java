/*
 * Probes whether the program may run operating-system commands by running a directory listing
 * through OsCommandTask. The constructor picks one probe based on the detected system, and
 * haveOsAccess returns the stored result. If the probe throws, osAccess stays false; if it returns
 * normally, osAccess becomes true.
 */
package ch.dorlavo.speedtest.library.utils.os;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

/**
 * Checks if os access.
 */

public class CheckOsAccess {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(CheckOsAccess.class.getName());
    private static final String NO_ACCESS = "No access to os.";
    private Boolean osAccess;

    /**
     * Instantiates a new Check os access.
     */
    public CheckOsAccess() {
        // Set before analyse, so the result stays false when no system check matches or a probe
        // throws.
        this.osAccess = false;
        this.analyse();
    }

    private void analyse() {
        LOGGER.debug("Detect System OS ...");

        // Windows is tested first; a system matching none of the three checks runs no probe.
        if (SystemDetection.isWindows()) {
            this.analyseWindows();
        } else if (SystemDetection.isMac()) {
            this.analyseMac();
        } else if (SystemDetection.isUnix()) {
            this.analyseLinux();
        }
    }

    private void analyseWindows() {
        LOGGER.debug("Analyse Windows ...");
        try {
            // In single-process mode OsCommandTask strips the leading cmd.exe and /c tokens, so
            // only dir reaches the persistent process.
            final OsCommandTask task = new OsCommandTask(
                    "cmd.exe",
                    "/c",
                    "dir"
            );
            task.execute();
        } catch (final Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        // The exit code and output are never inspected, so any normal return counts as access.
        this.osAccess = true;
    }

    private void analyseLinux() {
        LOGGER.debug("Analyse Linux ...");
        try {
            final OsCommandTask task = new OsCommandTask("ls");
            task.execute();
        } catch (final Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        this.osAccess = true;
    }

    private void analyseMac() {
        LOGGER.debug("Analyse MacOs ...");
        try {
            final OsCommandTask task = new OsCommandTask("ls");
            task.execute();
        } catch (final Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        this.osAccess = true;
    }

    /**
     * Have os access boolean.
     *
     * @return the boolean
     */
    public Boolean haveOsAccess() {
        return this.osAccess;
    }
}
