/*
 * Derives a list of network-limitation findings from measurement data handed in through fluent
 * setters. analyse() is the only way to get a builder, since the constructor is private. The with*
 * methods only store values in fields. getLimitations then runs the checks in a fixed order, each
 * appending to one shared list, and that order is the order of the result. interfaceInformation
 * must be set before getLimitations runs, because several checks call it without a null test. The
 * other inputs may be left unset, in which case the checks that need them log and skip.
 */
package ch.dorlavo.speedtest.library.measurement.limitations;

import ch.dorlavo.speedtest.library.data.services.Server;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection;
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.network.WirelessRadioTypeUtils;
import ch.dorlavo.speedtest.library.utils.network.speeds.NetworkCardSpeeds;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * <p>
 * creates one or more instances of {@link NetworkLimitation} objects for the provided parameters.
 * </p>
 * <p>features:
 *   <ul>
 *     <li>network card limitations</li>
 *     <li>WLAN limitations</li>
 *     <li>mobile network limitations</li>
 *     <li>satellite link limitations</li>
 *     <li>ISP server vs shaping speed issues</li>
 *     <li>outdated OS</li>
 *     <li>VPN connections</li>
 *   </ul>
 * </p>
 * <p>Please make sure to see {@link NetworkLimitationCode} for more details
 * on what is detected.</p>
 */
public class NetworkLimitationsBuilder {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(
            NetworkLimitationsBuilder.class.getName());
    /**
     * Read by the Ethernet, WLAN, mobile and VPN checks; none of them test it for null.
     */
    private InterfaceInformation interfaceInformation;
    private String refServerFQDN;
    private Long refServerMaxDownloadSpeedBps;
    /**
     * Boxed so that null means the shaping speed is unknown; every comparison against it first
     * checks for null.
     */
    private Long ispShapingSpeedDownBps;
    private Long ispShapingSpeedUpBps;
    private Long ispAccessSpeedDownBps;
    private Long ispAccessSpeedUpBps;

    /**
     * Used in {@link #checkISPRefServerSpeeds(ArrayList)}. One of these needs to be in
     * the {@link #externalHostname} to pass the check.
     */
    private List<String> ispDomainNames;
    private String externalHostname;
    /**
     * Primitive, so it stays 0 until withAverageRTTs is called; checkSATConnection treats both
     * RTTs being 0 as "not supplied".
     */
    private long avgRttTcpNs;
    private long avgRttIcmpNs;
    private Server server;
    /**
     * When true, only the IPv4 path in checkVPNConnection can report a VPN limitation.
     */
    private boolean forceIPv4;
    private IpAddressUtils serverHostnameResolver;

    private NetworkLimitationsBuilder() {
    }

    /**
     * Static factory returning a fresh builder with all fields unset. A builder keeps its fields
     * between getLimitations calls, so one instance can be analysed more than once.
     */
    public static NetworkLimitationsBuilder analyse() {
        return new NetworkLimitationsBuilder();
    }

    public NetworkLimitationsBuilder withInterfaceInformation(InterfaceInformation ii) {
        this.interfaceInformation = ii;
        return this;
    }

    public NetworkLimitationsBuilder withAccessSpeeds(long accessSpeedDownBps, long accessSpeedUpBps) {
        this.ispAccessSpeedDownBps = accessSpeedDownBps;
        this.ispAccessSpeedUpBps = accessSpeedUpBps;
        return this;
    }

    /**
     * To detect limitations, we must have access ISP provided
     * shaping speeds and possible defaults.
     *
     * @return this {@link NetworkLimitationsBuilder}
     */
    public NetworkLimitationsBuilder withShapingSpeeds(
            Long shapingSpeedDownBps, Long shapingSpeedUpBps) {
        this.ispShapingSpeedDownBps = shapingSpeedDownBps;
        this.ispShapingSpeedUpBps = shapingSpeedUpBps;
        return this;
    }

    public NetworkLimitationsBuilder withAverageRTTs(long avgRttTcpNs, long avgRttIcmpNs) {
        this.avgRttTcpNs = avgRttTcpNs;
        this.avgRttIcmpNs = avgRttIcmpNs;
        return this;
    }

    public NetworkLimitationsBuilder withExternalHostname(String externalHostname) {
        this.externalHostname = externalHostname;
        return this;
    }

    public NetworkLimitationsBuilder withRefServerData(String refServerFQDN,
                                                       long maxSpeedBps,
                                                       List<String> ispDomainNames) {
        this.refServerFQDN = refServerFQDN;
        this.refServerMaxDownloadSpeedBps = maxSpeedBps;
        this.ispDomainNames = ispDomainNames;
        return this;
    }

    public NetworkLimitationsBuilder withAdditionalServerInformation(
            Server server, boolean forceIPv4, IpAddressUtils serverHostnameResolver) {
        this.server = server;
        this.forceIPv4 = forceIPv4;
        this.serverHostnameResolver = serverHostnameResolver;
        return this;
    }

    /**
     * Each call builds a new list and reruns every check against the current field values. Several
     * codes can appear together, for example an Ethernet speed code plus NLE01201, or the WLAN
     * rate and signal codes together.
     */
    public List<NetworkLimitation> getLimitations() {

        ArrayList<NetworkLimitation> limitations = new ArrayList<>();

        checkEthernet(limitations);

        checkWireless(limitations);

        checkMobile(limitations);

        checkUSBEthernet(limitations);

        checkSATConnection(limitations);

        checkISPRefServerSpeeds(limitations);

        checkOSVersion(limitations);

        checkVPNConnection(limitations);

        return limitations;
    }

    /**
     * WLAN measurements are left to checkWireless, so a Wi-Fi link never gets an Ethernet speed
     * code.
     */
    private void checkEthernet(ArrayList<NetworkLimitation> limitations) {

        if (interfaceInformation.isWlanMeasurement()) {
            return;
        }

        if (interfaceInformation.getSpeed() != null) {

            // intValue truncates, so a reported 99.9 becomes 99. That value matches no switch case
            // and adds no speed code, though it can still trigger the hardware check below.
            int speed = Double.valueOf(interfaceInformation.getSpeed()).intValue();

            // This is false unless both shaping speeds were set, so without withShapingSpeeds a 10
            // or 100 link gets the code without the "limited" variant. The link speed is in Mbps
            // and the shaping speeds in bps.
            boolean isLimited = (ispShapingSpeedDownBps != null
                    && ispShapingSpeedUpBps != null)
                    && (speed * 1_000_000L <= ispShapingSpeedDownBps || speed * 1_000_000L <= ispShapingSpeedUpBps);

            // Only the six listed link speeds add a code; any other value falls through with
            // nothing added. For example, a 100 Mbps link with shaping down at 150,000,000 bps
            // gives 100 * 1,000,000 = 100,000,000 <= 150,000,000, so NLE01105 is added rather than
            // NLE01005.
            switch (speed) {
                case 10:
                    if (isLimited) {
                        limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01106));
                    } else {
                        limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01006));
                    }
                    break;
                case 100:
                    if (isLimited) {
                        limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01105));
                    } else {
                        limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01005));
                    }
                    break;
                case 1000:
                    limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01004));
                    break;
                case 2500:
                    limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01003));
                    break;
                case 5000:
                    limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01002));
                    break;
                case 10000:
                    limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE01001));
                    break;
            }

            // we have speed of network interface, now check network interface card's supported speeds
            String networkDeviceId = interfaceInformation.getValue("networkDeviceId");

            // fallback in case networkDeviceId is null
            if (networkDeviceId == null) {
                networkDeviceId = interfaceInformation.getInterfaceName();
            }

            // With neither a device id nor an interface name, the supported-speed comparison is
            // skipped.
            if (networkDeviceId != null) {
                NetworkCardSpeeds instance = NetworkCardSpeeds.getInstance();
                if (instance != null) {
                    List<Integer> speeds = instance.getSupportedSpeedsInMbpsForName(networkDeviceId);
                    if (speeds != null) {
                        // get highest supported speed
                        Optional<Integer> maxSupportedSpeed = speeds.stream().filter(Objects::nonNull).max(Integer::compareTo);
                        if (maxSupportedSpeed.isPresent()) {
                            if (speed < maxSupportedSpeed.get()) {
                                NetworkLimitation hwLimitation = NetworkLimitation.of(NetworkLimitationCode.NLE01201);
                                hwLimitation.getMetaData().put("currentSpeed", speed);
                                hwLimitation.getMetaData().put("maximumSpeed", maxSupportedSpeed.get());
                                hwLimitation.getMetaData().put("supportedSpeeds", speeds);
                                limitations.add(hwLimitation);
                            }
                        }
                    }
                }
            }

        } else {
            LOGGER.warn("interface speed was null, cannot determine limitations");
        }
    }

    /**
     * Does nothing when the interface has no WLAN. When WLAN exists but the measurement was not
     * over it, the method only logs.
     */
    private void checkWireless(ArrayList<NetworkLimitation> limitations) {
        if (!interfaceInformation.hasWlan()) {
            return;
        }

        if (interfaceInformation.isWlanMeasurement()) {
            try {
                // If either WLAN value does not parse, the NumberFormatException skips all three
                // rate and signal checks. The radio-type comparison after the catch still runs.
                int speed = Double.valueOf(interfaceInformation.getWlanResv()).intValue();
                int wlanSignalPegel = Double.valueOf(interfaceInformation.getWlanSignalPegel()).intValue();

                // The WLAN rate is in Mbps and the shaping speeds in bps.
                if (ispShapingSpeedDownBps != null && ispShapingSpeedUpBps != null
                        && (speed * 1_000_000L <= ispShapingSpeedDownBps || speed * 1_000_000L <= ispShapingSpeedUpBps)) {
                    NetworkLimitation limit = NetworkLimitation.of(NetworkLimitationCode.NLE02004);
                    limit.getMetaData().put("wlanDataRate", speed);
                    limit.getMetaData().put("ispShapingSpeedDownBps", ispShapingSpeedDownBps);
                    limit.getMetaData().put("ispShapingSpeedUpBps", ispShapingSpeedUpBps);

                    limitations.add(limit);
                }

                // The threshold of 50 is inclusive, so a signal value of exactly 50 is reported as
                // NLE02001.
                if (wlanSignalPegel <= 50) {
                    NetworkLimitation limit = NetworkLimitation.of(NetworkLimitationCode.NLE02001);
                    limit.getMetaData().put("wlanSignalPegel", wlanSignalPegel);
                    limitations.add(limit);
                }

                if (speed < 100) {
                    limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE02003));
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("error in limitation detection", e);
            }


            String connectedRadioType = interfaceInformation.getWlanRadioType();
            List<String> supportedRadioTypes = interfaceInformation.getSupportedRadioTypes();

            if (connectedRadioType != null && supportedRadioTypes != null && supportedRadioTypes.size() > 0) {
                // An empty Optional from the utility means no verdict, and nothing is added. Only
                // an explicit false adds NLE02002.
                WirelessRadioTypeUtils.isBestSupportedWirelessRadioType(supportedRadioTypes, connectedRadioType).ifPresent(isBest -> {
                    if (!isBest) {
                        limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE02002));
                    }
                });
            }

        } else {
            LOGGER.info("The interface has WLAN but measurement was not WLAN?");
        }

    }

    /**
     * Any measurement flagged as mobile gets NLE03001, with no further conditions.
     */
    private void checkMobile(ArrayList<NetworkLimitation> limitations) {
        if (interfaceInformation.isMobileMeasurement()) {
            limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE03001));
        }
    }

    private void checkUSBEthernet(ArrayList<NetworkLimitation> limitations) {
        // no check is performed
    }

    /**
     * Compare ping RTT results and determine from that if SAT connection is used.
     */
    private void checkSATConnection(ArrayList<NetworkLimitation> limitations) {

        // Runs as soon as one of the two RTTs is non-zero, so a single supplied value is still
        // classified.
        if (avgRttIcmpNs == 0 && avgRttTcpNs == 0) {
            LOGGER.warn("unable to checkSATConnection, pass them to NetworkLimitationsBuilder using withAverageRTTs");
            return;
        }

        SatelliteConnectionDetection.Result satelliteState =
                SatelliteConnectionDetection.classifyRttResultsNs(avgRttIcmpNs, avgRttTcpNs);

        if (satelliteState.isSatellite()) {
            NetworkLimitation satLimitation = NetworkLimitation.of(NetworkLimitationCode.NLE99002);

            satLimitation.getMetaData().put("avgRttTcpNs", avgRttTcpNs);
            satLimitation.getMetaData().put("avgRttIcmpNs", avgRttIcmpNs);
            // The whole classification result is stored as metadata, not just the satellite flag.
            satLimitation.getMetaData().put("satelliteType", satelliteState);
            limitations.add(satLimitation);
        }

    }


    /**
     * Needs withRefServerData to have been called; otherwise refServerMaxDownloadSpeedBps is null
     * and the method returns first.
     */
    private void checkISPRefServerSpeeds(ArrayList<NetworkLimitation> limitations) {

        if (this.refServerMaxDownloadSpeedBps == null) {
            return;
        }

        // if no ispDomainNames were set, we cannot determine this
        if (ispDomainNames == null) {
            LOGGER.info("can't check ISP ref server speeds since we can't do the mapping.");
            return;
        }

        // Only do this for non IP addresses.
        if (externalHostname != null && (!NetworkUtils.isValidIpv4(externalHostname) && !NetworkUtils.isValidIpv6(externalHostname))) {
            // hostname can't be mapped to an  ISP using its domain name
            if (ispDomainNames.stream().noneMatch(domain ->
                    externalHostname.endsWith(domain))) {
                // Example: hostname "host.example.net" with domain list ["example.net"] passes and
                // adds nothing. With a list that has no matching suffix, NLE04001 is added. A null
                // or literal-IP hostname never reaches this test.
                limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE04001));
            }
        }

        // can't determine this
        if (ispShapingSpeedDownBps == null) {
            // NLE04001 may already have been added by this point; only the speed comparison
            // depends on a shaping speed.
            return;
        }

        // download shaping speed exceeds the maximum speed of the ref server
        if (ispShapingSpeedDownBps > refServerMaxDownloadSpeedBps) {
            // Example: shaping down at 2,000,000,000 bps against a reference server maximum of
            // 1,000,000,000 bps adds NLE04002. Equal values add nothing.
            limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE04002));
        }

    }

    /**
     * Looks at the host running this code, not at the measured interface. NLE05001 is added only
     * on Windows and only when compareSystemVersion("10") returns a positive number; other systems
     * never get it.
     */
    private void checkOSVersion(ArrayList<NetworkLimitation> limitations) {
        // if we are Windows >= 10, then we are OK, else warn
        if (SystemDetection.isWindows()
                && (SystemDetection.compareSystemVersion("10") > 0)) {
            limitations.add(NetworkLimitation.of(NetworkLimitationCode.NLE05001));
        }
    }

    private void checkVPNConnection(ArrayList<NetworkLimitation> limitations) {
        VPNDetection.Results vpn = interfaceInformation.getVpn();
        if (vpn == null) {
            LOGGER.debug("No VPN information found. Cannot check VPN limitation.");
            return;
        }
        // Both per-family results are read before the server test, so vpn.getIpv4() and
        // vpn.getIpv6() are used even when the method then returns for lack of server data.
        boolean vpnV4 = VPNDetection.ResultType.VPN_CONNECTION == vpn.getIpv4().getType();
        boolean vpnV6 = VPNDetection.ResultType.VPN_CONNECTION == vpn.getIpv6().getType();
        if (server == null) {
            LOGGER.debug("No server data found. Cannot check VPN limitation.");
            return;
        }
        // Boolean.TRUE.equals turns a null address-family flag into false.
        boolean serverV4 = Boolean.TRUE.equals(server.isIpv4());
        boolean serverV6 = Boolean.TRUE.equals(server.isIpv6());

        // serverHostnameResolver is called only once server is known to be non-null. It must have
        // been supplied together with server via withAdditionalServerInformation.
        boolean hasV4 = serverHostnameResolver.getIPv4Address() != null;
        boolean hasV6 = serverHostnameResolver.getIPv6Address() != null;

        // A limitation needs VPN, server support and a resolved address on the same address
        // family. Example: VPN on IPv6 with forceIPv4 true blocks the IPv6 path, so the result
        // then depends only on the IPv4 side.
        if ((vpnV6 && serverV6 && hasV6 && !forceIPv4) || (vpnV4 && serverV4 && hasV4)) {
            addVPNLimitation(limitations, vpn);
        }
    }

    /**
     * Records the type and details of all three VPN results, including the unclassified one, under
     * dotted keys. A consumer can therefore see both families even if only one of them triggered
     * the limitation.
     */
    private void addVPNLimitation(
            ArrayList<NetworkLimitation> limitations, VPNDetection.Results vpn) {
        NetworkLimitation limitation = NetworkLimitation.of(NetworkLimitationCode.NLE06001);
        limitation.getMetaData().put("type.ipv4", vpn.getIpv4().getType());
        limitation.getMetaData().put("details.ipv4", vpn.getIpv4().getDetails());
        limitation.getMetaData().put("type.ipv6", vpn.getIpv6().getType());
        limitation.getMetaData().put("details.ipv6", vpn.getIpv6().getDetails());
        limitation.getMetaData().put("type.unclassified", vpn.getUnclassified().getType());
        limitation.getMetaData().put("details.unclassified", vpn.getUnclassified().getDetails());
        limitations.add(limitation);
    }
}
