/*
 * Runs a series of single-packet ping commands against one reference host and collects per-run
 * round-trip time, TTL, jitter, validity and packet-loss figures into an IcmpResult. The
 * constructor writes default values into the shared configuration. runMeasurementRaw and
 * runMeasurement settle the ping target, and internalMeasurement picks the command and regexes for
 * the detected OS, then runs the loop. Each run is parsed, appended to parallel lists and, if a
 * listener is set, sent as a snapshot on its own thread. The final result is stored in a field
 * that getResult and getCurrentResult read.
 */
package ch.dorlavo.speedtest.library.measurement.icmp;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.PluginKey;
import ch.dorlavo.speedtest.library.utils.PluginRegistry;
import ch.dorlavo.speedtest.library.utils.ReportService;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.os.FallbackPersistentCommandProcess;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcmpMeasurement implements Measurement<Long>{

    /**
     * Capture groups as the parser uses them: group 2 is the reply time in whole milliseconds and
     * group 3 the TTL; the lazy optional [=<] lets a "<1ms" style reply still match.
     */
    private final static String PING_REGEX_WIN_IPv4 = ".+=(\\d+)\\s\\w+[=<]??(\\d+)\\s?ms\\s\\w+=(\\d+).*";
    /**
     * Only group 1, the whole-millisecond reply time, is read; no TTL is taken from Windows IPv6
     * output.
     */
    private final static String PING_REGEX_WIN_IPv6 = "[=<](\\d+)ms";
    /**
     * Three counts from the Windows statistics line; checkPacketLoss reads only the third as the
     * lost count.
     */
    private final static String PING_PACKET_LOSS_WIN = "\\s*\\w+: \\w+ = (\\d+), \\w+ = (\\d+), \\w+ = (\\d+).*";

    /**
     * Group 2 is read as TTL and group 3 as the reply time; group 3 needs a fractional part, so a
     * reply time written without a decimal point does not match.
     */
    private final static String PING_REGEX_UNIX = ".+=(\\d+)\\s\\w+=(\\d+)\\s\\w+=(\\d+.\\d+).*";
    /**
     * Group 1 is the sent count, group 2 the received count, and group 3 the rest of the summary
     * line, which is searched again with PING_PACKET_LOSS_MAC.
     */
    private final static String PING_PACKET_LOSS_UNIX = "(\\d+) [\\w\\s]+, (\\d+) [\\w\\s]+,(.*)";
    /**
     * Applied only to the remainder captured by PING_PACKET_LOSS_UNIX; any number following ", "
     * there is taken as a lost count.
     */
    private final static String PING_PACKET_LOSS_MAC = ".*, (\\d+) .*";

    // host names, IPv4 and IPv6 literals (optionally with a scope id)
    private final static Pattern PING_TARGET_PATTERN = Pattern.compile("[A-Za-z0-9_.:%][A-Za-z0-9_.:%-]*");

    /**
     * Default pause in milliseconds before each ping, used when the configured interval is zero or
     * negative.
     */
    private final static int WAIT_BETWEEN_TESTS = 200;
    /**
     * Default per-ping timeout in milliseconds; converted per OS when the command is built.
     */
    private final static int CONNECTION_TIMEOUT = 2000;

    /**
     * Default number of ping runs, used when the configured count is zero or negative.
     */
    private final static int NUMBER_OF_TESTS = 5;

    /**
     * Stays null until internalMeasurement finishes its loop; it is then replaced on every
     * successful run.
     */
    private IcmpResult icmpResult;

    private final MeasurementConfiguration config;

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
            .getLogger(IcmpMeasurement.class.getName());
    
    /**
     * Host name or IP literal passed to ping; it is set by runMeasurementRaw or runMeasurement
     * just before internalMeasurement reads it.
     */
    private String pingTarget;

    /**
     * Mutates the passed configuration in place, so any other holder of the same object sees these
     * defaults afterwards.
     */
    public IcmpMeasurement(MeasurementConfiguration config) {
        this.config = config;

        if (this.config.getNumberOfIcmpResponseTimeTests() <= 0) {
            LOGGER.debug("No number of response time tests set, set default number of test to " + NUMBER_OF_TESTS + ".");
            this.config.setNumberOfIcmpResponseTimeTests(NUMBER_OF_TESTS);
        }
        if (this.config.getIcmpRttConnectTimeoutMs() <= 0) {
            LOGGER.debug("No valid response time connect timeout set, set default to " + CONNECTION_TIMEOUT + " ms.");
            this.config.setIcmpRttConnectTimeoutMs(CONNECTION_TIMEOUT);
        }
        if (this.config.getIcmpRttIntervalMs() <= 0) {
            LOGGER.debug("No valid response time interval set, set default to " + WAIT_BETWEEN_TESTS + " ms.");
            this.config.setIcmpRttIntervalMs(WAIT_BETWEEN_TESTS);
        }
    }

    /**
     * Intermediate results listener.
     * Allows to receive updates while measurement of the concrete test is in progress
     */
    private Listener listener;

    /**
     * Optional; when set, it receives an intermediate result after every run of the loop.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void prepareMeasurement() throws PerformanceException {
        // nothing to do - no setup required
    }

    /**
     * Runs the measurement against the configured reference server name, or, if none is set,
     * against the configured reference server IP.
     *
     * This method does not check if the target is reachable or not.
     *
     * @throws PerformanceException when the parameters in the configuration are incomplete or wrong.
     */
    public void runMeasurementRaw() throws PerformanceException {
        // Reachability is not checked here.
        // Either an explicit server name or explicit IP address must be specified!
        if (config.getReferenceServer() != null && !config.getReferenceServer().isEmpty()) {
            // A non-empty server name is pinged as given, leaving name resolution to the ping
            // command, and no IP is written back to the configuration.
            pingTarget = config.getReferenceServer();
            internalMeasurement();
        } else if (config.getReferenceServerIp() != null) {
            runMeasurement();
        } else {
            throw new PerformanceException("ICMPMeasurement.runMeasurementRaw() called without any reference server information.");
        }
    }

    /**
     * Resolves the reference name to an address when no IP is configured, and stores it in the
     * configuration, so later calls reuse that address instead of resolving again.
     */
    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start ICMP Measurement: " + config.getReferenceServer() + "/IP:" + config.getReferenceServerIp());

        IpAddressUtils refServer = null;

        //try to get refServerIP
        if (config.getReferenceServerIp() == null) {
            try {
                refServer = new IpAddressUtils(config.getReferenceServer());
                // With forceIpv4 the IPv4 address is chosen; otherwise getIPAddress decides, and a
                // null returned here is caught by the check below.
                config.setReferenceServerIp(config.isForceIpv4() ? refServer.getIPv4Address() : refServer.getIPAddress());
            } catch (UnknownHostException e) {
                LOGGER.fatal("Could not get IP Address of Reference Server " + config.getReferenceServer(), e);
                throw new PerformanceException("Could not get IP Address of Reference System "
                        + config.getReferenceServer() + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        }

        // Reached either when resolution yielded no address of the requested family or when a
        // configured IP was never set; the message includes both families to show which was
        // missing.
        if (config.getReferenceServerIp() == null) {
            throw new PerformanceException("IcmpMeasurement with invalid reference server ip: "
                    + config.getReferenceServer()
                    + ", forceV4=" + config.isForceIpv4()
                    + ", refServerV4=" + ((refServer != null) ? refServer.getIPv4Address() : "--")
                    + ", refServerV6=" + ((refServer != null) ? refServer.getIPv6Address() : "--"));
        }
        // Pings the literal address text, so the command does not repeat the name lookup.
        pingTarget = config.getReferenceServerIp().getHostAddress();
        internalMeasurement();
    }


    /**
     * Requires pingTarget to be set by one of the run methods first. The target is checked, the
     * command is built, then every run is executed, parsed and stored. Any
     * non-PerformanceException thrown along the way, including one from closing the process, is
     * wrapped.
     */
    private void internalMeasurement() throws PerformanceException {
        // The command is later joined with spaces into one string, and this pattern admits no
        // whitespace and no leading '-', so the target cannot split into extra tokens or be read
        // as an option.
        if (pingTarget == null || !PING_TARGET_PATTERN.matcher(pingTarget).matches()) {
            throw new PerformanceException("Invalid ICMP target: " + pingTarget);
        }
        // check whether the fallback command process is registered
        boolean useFallback = PluginRegistry.optional(PluginKey.persistentCommandProcess(), null)
                .map(FallbackPersistentCommandProcess.class::isInstance).orElse(false);
        if (useFallback) {
            LOGGER.debug("Using Fallback variant of PersistentCommandProcess for this ICMP measurement!");
        }

        // try-with-resources closes the process after the loop even when a run or the parsing
        // throws.
        try (PersistentCommandProcess process = PersistentCommandProcess.createForCurrentOs(useFallback)) {
            //try to start the executer
            process.start("ICMP" + (useFallback ? "-fallback" : ""));

            String targetHost = pingTarget;
            LOGGER.debug("Using IP: " + targetHost);

            // Shared by every intermediate snapshot and the final result, so all of them carry the
            // same start time.
            Date testStartTime = new Date();

            List<Long> icmpList = new ArrayList<>();
            List<Long> ttlList = new ArrayList<>();
            List<Long> jitterList = new ArrayList<>();
            List<Boolean> validList = new ArrayList<>();

            // packet loss state
            boolean packetLoss = false;
            // Counts output lines that checkPacketLoss flags across all runs, not distinct
            // packets.
            long lostPackets = 0;

            List<String> pingCommand = new ArrayList<>();

            //start building command for process
            Pattern pattern;
            Pattern patternPL;
            Pattern additionalPattern;

            // Unix and macOS share the reply and loss regexes; only the command name and flags
            // differ below.
            if (SystemDetection.isUnix() || SystemDetection.isMac()) {
                pattern = Pattern.compile(PING_REGEX_UNIX);
                patternPL = Pattern.compile(PING_PACKET_LOSS_UNIX);
                additionalPattern = Pattern.compile(PING_PACKET_LOSS_MAC);
                // IPv6 handling applies only to a literal IPv6 target; a host name, or any target
                // when forceIpv4 is set, takes the plain ping branch.
                if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(targetHost)) {
                    Optional<String> opt = OsCommandTask.findUnixCommand("ping6");
                    if (opt.isEmpty() && SystemDetection.isMac()) {
                        throw new PerformanceException("The command 'ping6' is not installed on this system.");
                        // some systems provide 'ping' only (and not 'ping6') therefore we use ping instead of failing early
                    } else if (opt.isEmpty() && SystemDetection.isUnix()) {
                        opt = OsCommandTask.findUnixCommand("ping");
                    }
                    String command = opt.orElseThrow(() -> new PerformanceException("The command 'ping6' is not installed on this system."));
                    List<String> params = new ArrayList<>();
                    // A plain ping used for an IPv6 target needs "-6" to select the address
                    // family.
                    if (command.equals("ping")) {
                        params.add("-6");
                    }
                    params.addAll(Arrays.asList("-c", String.valueOf(1)));
                    if (!SystemDetection.isMac()) {
                        // The timeout is given in whole seconds here, e.g. 2000 ms becomes "-W 2",
                        // while 1500 becomes 1 and anything under 1000 becomes 0 through integer
                        // division.
                        params.addAll(Arrays.asList("-W", String.valueOf(config.getIcmpRttConnectTimeoutMs() / 1000)));
                    }
                    // For local IPv6 we need to add a network interface to the ping target (e.g.
                    // fe80::5257:4aab:d3f6:2565%eth0). For global IPv6 addresses, we can simply
                    // use ping target (i.e. IPv6 address) as is.
                    String target = config.getInterface().map(iface -> pingTarget + "%" + iface).orElse(pingTarget);
                    // With an interface configured, the target gets a "%iface" suffix, e.g.
                    // "fe80::1%eth0"; the target pattern above already admits '%'.
                    params.add(target);
                    pingCommand.add(command);
                    pingCommand.addAll(params);
                } else {
                    String command = OsCommandTask.findUnixCommand("ping")
                            .orElseThrow(() -> new PerformanceException("The command 'ping' is not installed on this system."));
                    pingCommand.add(command);
                    // macOS receives the timeout in milliseconds and other Unix systems in
                    // seconds, so 2000 ms yields "-W 2000" or "-W 2".
                    pingCommand.addAll(List.of("-c", String.valueOf(1), "-W",
                            String.valueOf(SystemDetection.isMac() ? config.getIcmpRttConnectTimeoutMs() : config.getIcmpRttConnectTimeoutMs() / 1000), pingTarget));
                }

            } else if (SystemDetection.isWindows()) {
                // No follow-up pattern on Windows; checkPacketLoss reads the lost count directly
                // from group 3.
                patternPL = Pattern.compile(PING_PACKET_LOSS_WIN);
                additionalPattern = null;
                if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(targetHost)) {
                    pattern = Pattern.compile(PING_REGEX_WIN_IPv6);
                    // Windows takes "-w" in milliseconds and "-n 1" for a single echo request.
                    pingCommand.addAll(List.of("ping", "-6", targetHost, "-w", String.valueOf(config.getIcmpRttConnectTimeoutMs()), "-n", String.valueOf(1)));
                } else {
                    pattern = Pattern.compile(PING_REGEX_WIN_IPv4);
                    pingCommand.addAll(List.of("ping", targetHost, "-w", String.valueOf(config.getIcmpRttConnectTimeoutMs()), "-n", String.valueOf(1)));
                }
            } else {
                LOGGER.debug("Could not detect OS, skip test.");
                throw new PerformanceException("Could not detect OS.");
            }

            //Start doing the test
            LOGGER.debug("ICMP Measurement - Run " + config.getNumberOfIcmpResponseTimeTests() + " Tests");

            // The command result of the last iteration - this value is used for error reporting
            List<String> lastPingOutput = null;
            List<String> lastPingError = null;
            // One ping per iteration; the configured count was forced positive in the constructor.
            for (int i = 0; i < config.getNumberOfIcmpResponseTimeTests(); i++) {
                try {
                    //Sleep for the configured interval
                    Thread.sleep(config.getIcmpRttIntervalMs());
                } catch (InterruptedException e) {
                    // The pause comes before every ping, including the first. Once the interrupt
                    // flag is restored, each later sleep throws at once, so the remaining runs
                    // follow without waiting.
                    LOGGER.warn("Could not Sleep between RTT Tests.", e);
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                }

                //run ping command
                List<String> pingOutput = List.of();
                List<String> pingError = List.of();
                try {
                    // Each ping is bounded by a five-second wait, separate from the ping's own
                    // timeout. On failure the output stays an empty list, so the run falls through
                    // to the -1 placeholders.
                    pingOutput = process.executeCommand(String.join(" ", pingCommand), 5, TimeUnit.SECONDS).join().lines().toList();
                }
                catch (Exception e) {
                    // Holds the exception message and, if present, the process's last error; kept
                    // only for the failure report after the loop.
                    pingError = new ArrayList<>();
                    pingError.add(e.getMessage());
                    if (process.getLastError() != null) {
                        pingError.add(process.getLastError().getMessage());
                    }
                }

                LOGGER.debug("ICMP Measurement - response " + pingOutput);
                LOGGER.debug("ICMP Measurement - error " + pingError);

                //parse results, depending on OS
                boolean found = false;
                // Snapshot used to decide whether this run itself reported loss.
                long lostBefore = lostPackets;

                if (SystemDetection.isUnix() || SystemDetection.isMac()) {
                    for (String line : pingOutput) {
                        Matcher m = pattern.matcher(line);
                        if (m.find()) {
                            // Milliseconds times 1000 * 1000, e.g. "12.34" gives 12340000. Every
                            // matching line adds an entry, so icmpList can grow by more than one
                            // per run.
                            icmpList.add(Math.round(Double.parseDouble(m.group(3)) * 1000 * 1000));    //ICMP
                            ttlList.add(Long.parseLong(m.group(2)));                                    //TTL
                            LOGGER.debug("ICMP Measurement - " + m.group(3) + " ms and TTL " + m.group(2));
                            found = true;
                        }
                        if (checkPacketLoss(patternPL, additionalPattern, line)) {
                            packetLoss = true;
                            lostPackets++;
                        }
                    }
                } else if (SystemDetection.isWindows()) {
                    for (String line : pingOutput) {
                        Matcher m = pattern.matcher(line);
                        if (m.find()) {
                            if (NetworkUtils.isValidIpv6(targetHost)) {
                                // Whole milliseconds are scaled the same way as on Unix, e.g. "3"
                                // gives 3000000, so all platforms share one unit.
                                icmpList.add(Math.round(Double.parseDouble(m.group(1)) * 1000 * 1000));    //ICMP
                                ttlList.add(-1L);                                                         //TTL not available for IPv6
                                LOGGER.debug("ICMP Measurement - " + m.group(1) + " ms");
                            } else {
                                icmpList.add(Math.round(Double.parseDouble(m.group(2)) * 1000 * 1000));    //ICMP
                                ttlList.add(Long.parseLong(m.group(3)));                                    //TTL
                                LOGGER.debug("ICMP Measurement - " + m.group(2) + " ms and TTL " + m.group(3));
                            }
                            found = true;
                        }
                        if (checkPacketLoss(patternPL, additionalPattern, line)) {
                            packetLoss = true;
                            lostPackets++;
                        }
                    }
                }

                //add -1 placeholders if no value found
                if (!found) {
                    // Keeps icmpList and ttlList aligned with the run count when no reply line
                    // matched.
                    icmpList.add(-1L);
                    ttlList.add(-1L);
                }
                // A run is valid if it got a reply or reported loss itself.
                validList.add(found || lostPackets > lostBefore);
                // Overwritten every run, so only the final run's output and errors reach the
                // report.
                lastPingOutput = pingOutput;
                lastPingError = pingError;

                //check for jitter against the last valid value
                int size = icmpList.size();
                // The first run produces no jitter entry, so jitterList stays one shorter than
                // icmpList.
                if (size > 1) {
                    long current = icmpList.get(size - 1);
                    if (current >= 0) {
                        // Walks back to the nearest earlier non-negative time. For icmpList [10,
                        // -1, 14] the third run skips -1, reaches 10, and adds 4; the second run
                        // added -1 because its own value was negative.
                        int index = 2;
                        long last;
                        do {
                            last = icmpList.get(size - index);
                            index++;
                        } while ((size - index) >= 0 && last < 0);
                        // No earlier valid time exists, so -1 marks jitter as not computable.
                        if (last < 0) {
                            jitterList.add(-1L);
                        } else {
                            jitterList.add(Math.abs(current - last));
                        }
                    } else {
                        jitterList.add(-1L);
                    }
                }

                // Runs once per loop iteration, with ping as the 1-based run number.
                if (listener != null) {
                    int ping = i + 1;
                    // Copies are taken so that later appends in this loop do not change what the
                    // listener receives.
                    List<Long> icmp = new ArrayList<>(icmpList);
                    List<Long> ttl = new ArrayList<>(ttlList);
                    List<Long> jitter = new ArrayList<>(jitterList);
                    List<Boolean> valid = new ArrayList<>(validList);
                    boolean pl = packetLoss;
                    long lost = lostPackets;
                    // Each notification starts a new thread, so listener calls may overlap one
                    // another and arrive in any order.
                    new Thread(() -> listener.notify(ping, new IcmpResult(testStartTime, icmp, ttl, jitter, valid, ping, pl, lost))).start();
                }
            }

            // Inspect that this measurement captured valid results
            if (validList.stream().noneMatch(v -> v)) {
                // Effectively final copies so the lambda can capture the last run's output and
                // errors.
                final List<String> output = lastPingOutput;
                final List<String> error = lastPingError;
                PluginRegistry.optional(PluginKey.report(), null).ifPresent(s -> {
                    s.reportThrowable(ReportService.Source.ICMP_MEASUREMENT_INVALID, new PerformanceException("No valid ICMP measurements found."),
                            false, String.join("\n", output), String.join("\n", error));
                });
            }

            // The configured count is recorded as the number of runs, not the number of replies
            // received.
            icmpResult = new IcmpResult(testStartTime, icmpList, ttlList, jitterList, validList, config.getNumberOfIcmpResponseTimeTests(), packetLoss, lostPackets);

            LOGGER.trace(icmpResult.toString());
            LOGGER.debug("END of ICMP Measurement");
        } catch (Exception e) {
            // PerformanceExceptions thrown above keep their message; anything else is wrapped.
            if (e instanceof PerformanceException pe) {
                throw pe;
            } else {
                throw new PerformanceException(e);
            }
        }
    }

    /**
     * Parses one output line for a loss summary. On Windows it reports loss when group 3 is above
     * zero; on Unix and macOS it reports loss when sent and received differ, e.g. 1 and 0, or when
     * a lost count is found in the remainder. A line that does not match returns false.
     */
    private boolean checkPacketLoss(Pattern pattern, Pattern additionalPattern, String line) {
        Matcher m = pattern.matcher(line);

        if (m.find()) {
            //the packet loss output format depends on the OS

            int sent = -1;
            int received = -1;
            int lost = -1;

            try {
                //-1 = This field was not captured from the operating system
                if (SystemDetection.isWindows()) {
                    // Sent and received stay -1 on Windows, since only the lost count decides
                    // there.
                    lost = Integer.parseInt(m.group(3));
                } else if (SystemDetection.isUnix() || SystemDetection.isMac()) {
                    // A NumberFormatException here leaves the later fields at -1, which the checks
                    // below treat as not captured.
                    sent = Integer.parseInt(m.group(1));
                    received = Integer.parseInt(m.group(2));
                    String timedOut = m.group(3);

                    //if we do not enter this statement there is no error displayed
                    if (additionalPattern != null && timedOut != null && !timedOut.isEmpty()) {
                        // The remainder is searched for a second number following ", "; any value
                        // found, even 0, counts as loss below because only -1 is excluded.
                        Matcher mLost = additionalPattern.matcher(timedOut);
                        if (mLost.find()) {
                            lost = Integer.parseInt(mLost.group(1));
                        }
                    }
                }

            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse send or received packet count: " + e.getMessage(), e);
            }

            //return if there was an error
            if (SystemDetection.isWindows()) {
                // A lost count of 0 or a failed parse gives false.
                return lost > 0;
            } else if (SystemDetection.isUnix() || SystemDetection.isMac()) {
                // Sent and received must both have parsed before their difference counts.
                return (sent != -1 && received != -1 && (sent-received) != 0) || (lost != -1);
            }
        }
        //No error was returned
        return false;
    }

    @Override
    public IcmpResult getResult() {
        // Null until a measurement has completed.
        return icmpResult;
    }

    @Override
    public Long getCurrentResult() {
        // Reads the average from the stored result, so it depends on a completed run having set
        // icmpResult.
        return icmpResult.getIcmpAvg();
    }

    /**
     * Left empty; intermediate updates go through the Listener interface from inside the loop
     * instead.
     */
    @Override
    public void notifyListener() {
    }
    
    /**
     * Receives the 1-based run number and a snapshot result built from the lists up to that run.
     */
    public interface Listener {
        void notify(long ping, IcmpResult result);
    }
}
