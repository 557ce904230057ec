/*
 * Measures how long the system resolver takes to resolve a target host, twice in a row, and
 * records which DNS server the operating system reports using. prepareMeasurement must run before
 * runMeasurement. It resolves the reference server into an address stored back in the
 * configuration, and it picks the target host, falling back to a default name. runMeasurement asks
 * lookup for the resolver's name and address, taken from nslookup or resolvectl output. It then
 * times two resolutions of the target in the reference address's IP family and stores everything
 * in a DnsResult that getResult returns.
 */
package ch.dorlavo.speedtest.library.measurement.dns;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformationTaskLinux;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemInfo;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class representing a DNS measurement.
 * The resolution of the target host is timed twice: a first lookup and a second one.
 */
public class DnsMeasurement implements Measurement<Long> {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(DnsMeasurement.class.getName());
    private static final String DNS_RESOLVE_TARGET = "www.google.com";

    private static final String DNS_REF_ERROR = "Could not resolve Reference System IP ";
    private static final String DNS_ERROR = "Could not resolve DNS Test Server ";

    private static final Pattern SERVER_PATTERN  = Pattern.compile("[Ss]erver:\\s*([\\w\\.:]+)");
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("[Aa]d{1,2}ress\\w?:\\s*([\\w\\.:]+)"); // label may be spelled with 'dd' or 'd'

    private final MeasurementConfiguration config;
    /**
     * Stays null until runMeasurement completes, so getResult returns null before that.
     */
    private ch.dorlavo.speedtest.library.data.dns.DnsResult dnsResult;
    /**
     * Set by prepareMeasurement, which therefore must run before runMeasurement.
     */
    private String dnsResolveTarget;

    public DnsMeasurement(MeasurementConfiguration config) {
        this.config = config;
    }

    @Override
    public void prepareMeasurement() throws PerformanceException {
        IpAddressUtils refServer;
        try {
            // The constructor throws UnknownHostException when the reference server cannot be
            // resolved; it is logged and rethrown as PerformanceException.
            refServer = new IpAddressUtils(config.getReferenceServer());
            // The family of the address stored here later decides whether runMeasurement records
            // IPv6 or IPv4 addresses.
            config.setReferenceServerIp(config.isForceIpv4() ? refServer.getIPv4Address() : refServer.getIPAddress());
            LOGGER.info("Using IP: " + config.getReferenceServerIp());
        } catch (java.net.UnknownHostException e) {
            LOGGER.fatal(DNS_REF_ERROR + config.getReferenceServer(), e);
            throw new PerformanceException(DNS_REF_ERROR + config.getReferenceServer() + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
        }

        dnsResolveTarget = Optional.ofNullable(config.getDnsResolveTarget()).orElse(DNS_RESOLVE_TARGET);

        // A null address means no usable address was found for the requested family, so both
        // families are put in the message for diagnosis.
        if (config.getReferenceServerIp() == null) {
            throw new PerformanceException("DnsMeasurement with invalid reference server ip: " + config.getReferenceServer()
                    + ", forceV4=" + config.isForceIpv4()
                    + ", refServerV4=" + refServer.getIPv4Address()
                    + ", refServerV6=" + refServer.getIPv6Address());
        }
    }

    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start DNS Measurement");

        Date testStartTime       = new Date();
        // Stays empty when lookup found no address or the address cannot be resolved; the result
        // then carries null for the resolver's IP.
        Optional<IpAddressUtils> dnsServerIp      = Optional.empty();

        // Get IP address of default DNS server
        Optional<Pair<String,String>> dnsResolver = lookup(dnsResolveTarget); // ns name, ns ip
        try {
            // map(Pair::getValue) is empty both when lookup returned nothing and when the parsed
            // address is null, so both cases skip construction. A resolution failure is only
            // logged and the measurement goes on.
            dnsServerIp = dnsResolver.map(Pair::getValue).isPresent() ? Optional.of(new IpAddressUtils(dnsResolver.get().getValue())) : Optional.empty(); // server's IP
        } catch (java.net.UnknownHostException e) {
            LOGGER.error(DNS_ERROR + dnsResolveTarget, e);
        }

        // The clock starts after lookup, so running the OS command is not part of the timed
        // duration.
        long tmpTime = System.nanoTime();

        // Only the time spent matters here; the address returned by the getter is discarded.
        if (config.getReferenceServerIp() instanceof Inet6Address) {
            try {
                IpAddressUtils dnsResolveTargetIp = new IpAddressUtils(dnsResolveTarget);
                dnsResolveTargetIp.getIPv6Address();
            } catch (java.net.UnknownHostException e) {
                LOGGER.fatal(DNS_ERROR + dnsResolveTarget, e);
                throw new PerformanceException(DNS_ERROR + dnsResolveTarget + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        } else {
            try {
                IpAddressUtils dnsResolveTargetIp = new IpAddressUtils(dnsResolveTarget);
                dnsResolveTargetIp.getIPv4Address();
            } catch (java.net.UnknownHostException e) {
                LOGGER.fatal(DNS_ERROR + dnsResolveTarget, e);
                throw new PerformanceException(DNS_ERROR + dnsResolveTarget + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        }

        // Elapsed time in nanoseconds; a 12 ms resolution gives 12000000.
        long dnsTime1st = System.nanoTime() - tmpTime;

        // ask again
        tmpTime = System.nanoTime();

        // Declared outside the branches because the result needs it; every branch either assigns
        // it or throws, so it is always set below.
        IpAddressUtils dnsResolveTargetIp;
        if (config.getReferenceServerIp() instanceof Inet6Address) {
            try {
                dnsResolveTargetIp = new IpAddressUtils(dnsResolveTarget);
                dnsResolveTargetIp.getIPv6Address();
            } catch (java.net.UnknownHostException e) {
                LOGGER.fatal(DNS_ERROR + dnsResolveTarget, e);
                throw new PerformanceException(DNS_ERROR + dnsResolveTarget + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        } else {
            try {
                dnsResolveTargetIp = new IpAddressUtils(dnsResolveTarget);
                dnsResolveTargetIp.getIPv4Address();
            } catch (java.net.UnknownHostException e) {
                LOGGER.fatal(DNS_ERROR + dnsResolveTarget, e);
                throw new PerformanceException(DNS_ERROR + dnsResolveTarget + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        }
        long dnsTime2nd = System.nanoTime() - tmpTime;

        // The resolver name and address are passed as parsed, even when null, alongside the
        // resolver and target addresses in the reference server's IP family.
        dnsResult = new ch.dorlavo.speedtest.library.data.dns.DnsResult(testStartTime, dnsTime1st, dnsTime2nd,
                dnsResolver.map(Pair::getKey).orElse(null),
                dnsResolver.map(Pair::getValue).orElse(null),
                config.getReferenceServerIp() instanceof Inet6Address ? dnsServerIp.map(IpAddressUtils::getIPv6Address).orElse(null) : dnsServerIp.map(IpAddressUtils::getIPv4Address).orElse(null),
                dnsResolveTarget,
                config.getReferenceServerIp() instanceof Inet6Address ? dnsResolveTargetIp.getIPv6Address() : dnsResolveTargetIp.getIPv4Address());

        LOGGER.trace(dnsResult.toString());
        LOGGER.info("END of DNS Measurement");
    }

    /**
     * Returns the resolver's name and address, or empty when the platform is unknown, no tool can
     * run or nothing is printed. A present pair may still hold null members.
     */
    private Optional<Pair<String,String>> lookup(String dnsResolveTarget) {
        final List<String> lines;

        SystemInfo info;
        try {
            // Any failure while collecting system information makes the lookup give up instead of
            // failing the measurement.
            info = GetSystemInfo.collect(false);
        } catch (Exception e) {
            LOGGER.error("Error during nslookup: " + e.getMessage(), e);
            return Optional.empty();
        }

        // do we know our environment
        if (info == null) {
            return Optional.empty();
        }

        if (info instanceof SystemInfoWindows) {
            // Windows runs nslookup through cmd.exe, and LANG=EN asks for English output, which is
            // what the Server and Address patterns match.
            OsCommandTask task = new OsCommandTask("cmd.exe", "/c", "nslookup", dnsResolveTarget);
            task.getEnvironment().put("LANG", "EN");
            task.execute();

            // get parsed results
            try {
                lines = task.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                return Optional.empty();
            }
        } else {
            // On Linux, resolvectl status names the current DNS server, and a query on that
            // address yields its name. That path returns directly without the regex parsing below;
            // other non-Windows systems go straight to nslookup.
            if (info instanceof SystemInfoLinux) {
                // First try to use resolvectl
                Optional<String> resolvectlCommand = OsCommandTask.findUnixCommand("resolvectl");
                if (resolvectlCommand.isPresent()) {
                    OsCommandTask task = new OsCommandTask(resolvectlCommand.get(), "status");
                    task.getEnvironment().put("LANG", "EN");
                    task.getEnvironment().put("LC_ALL", "EN");
                    task.execute();

                    // get parsed results
                    try {
                        String currentDNSServer = InterfaceInformationTaskLinux.getCurrentDNSServer(task.getStdoutLines());
                        // With no server found, or on an error, control falls through to nslookup.
                        if (currentDNSServer != null) {
                            OsCommandTask reverseLookupTask = new OsCommandTask(resolvectlCommand.get(), "query", currentDNSServer);
                            reverseLookupTask.getEnvironment().put("LANG", "EN");
                            reverseLookupTask.getEnvironment().put("LC_ALL", "EN");
                            reverseLookupTask.execute();

                            String dnsServerName = InterfaceInformationTaskLinux.getCurrentDNSServerName(reverseLookupTask.getStdoutLines(), currentDNSServer);
                            return Optional.of(Pair.of(dnsServerName, currentDNSServer));
                        }
                    } catch (PerformanceException e) {
                        LOGGER.error(e.getMessage(), e);

                        // just continue below
                    }
                }
            }

            // last resort, use the nslookup command
            Optional<String> nslookupCommand = OsCommandTask.findUnixCommand("nslookup");
            // Without nslookup there is no further fallback, so the lookup yields nothing.
            if (!nslookupCommand.isPresent()) {
                LOGGER.error("Could not find nslookup command");
                return Optional.empty();
            }

            OsCommandTask task = new OsCommandTask(nslookupCommand.get(), dnsResolveTarget);
            task.getEnvironment().put("LANG", "EN");
            task.getEnvironment().put("LC_ALL", "EN");
            task.execute();

            // get parsed results
            try {
                lines = task.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                return Optional.empty();
            }
        }

        // Empty output is treated as a failed lookup rather than returning a pair of nulls.
        if (lines == null || lines.isEmpty()) {
            LOGGER.error(DNS_ERROR + dnsResolveTarget);
            return Optional.empty();
        }

        // Either value stays null when no line matches its pattern.
        String server  = null;
        String address = null;
        // The last Server line wins. Only the first Address line is kept: it is the server's, and
        // the resolved target's addresses follow it.
        for (String line : lines) {
            Matcher sm = SERVER_PATTERN.matcher(line);
            if (sm.find())
                server = sm.group(1);

            Matcher am = ADDRESS_PATTERN.matcher(line);
            // Once an address is held, the short-circuit skips matching so later target addresses
            // cannot replace it.
            if (address == null && am.find())
                address = am.group(1);
        }

        // Present even when both values are null; runMeasurement copes by mapping missing values
        // to null.
        return Optional.of(Pair.of(server, address));
    }

    @Override
    public ch.dorlavo.speedtest.library.data.dns.DnsResult getResult() {
        return dnsResult;
    }

    /**
     * There is no intermediate value while the measurement runs, so this returns null.
     */
    @Override
    public Long getCurrentResult() {
        return null;
    }

    /**
     * Does nothing, because the measurement reports no progress.
     */
    @Override
    public void notifyListener() {
    }
}
