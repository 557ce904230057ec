/*
 * Gathers network interface details for the running operating system and turns them into
 * limitation and information codes for a speed test. Each constructor stores the subscription
 * speeds and reference server data and resolves the server through IpAddressUtils. It then calls
 * analyse and prepareInformation in that order, because prepareInformation reads the CheckOsAccess
 * object that analyse creates. analyse swaps in the InterfaceInformation filled by a Windows,
 * macOS or Linux task, and prepareInformation adds WLAN channel counts to it and refills its
 * limitation and information lists. Test results, the server and the IPv4 flag set later through
 * setters only take effect when prepareInformation is called again.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.services.Server;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.limitations.NetworkLimitationsBuilder;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.CheckOsAccess;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class runs all OS specific tasks. Mostly collecting information from OS.
 */
public class NetworkInformationTask {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkInformationTask.class.getName());
	/**
	 * Reference server used by the no-argument constructor.
	 */
	private static String DEFAULT_SERVER = "measurement-server.example";

	/**
	 * Channels are kept as strings because prepareInformation looks up the interface's channel
	 * string with indexOf. The entries just before and after that position count as neighbors, so
	 * the order of each list matters.
	 */
	private static List<String> NEIGHBOR_2GHZ_CHANNEL_LIST = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13");
	/**
	 * The lower and upper 5 GHz channels are separate lists, so 64 and 100 are never counted as
	 * neighbors of each other. The first and last entry of each list have only one neighbor.
	 */
	private static List<String> NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST = Arrays.asList("36", "40", "44", "48", "52", "56", "60", "64");
	private static List<String> NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST = Arrays.asList("100", "104", "108", "112", "116", "120", "124", "128", "132", "136", "140", "149", "153", "157", "161", "165");

	/**
	 * Starts as a placeholder created in the constructor, so it is non-null even when no OS branch
	 * replaces it or macOS access is missing.
	 */
	private InterfaceInformation ii;
	private Long subscriptionDownMax;
	private Long subscriptionUpMax;
	private String connectionType;
	private String refServer;
	/**
	 * Resolved form of refServer. Whether it has an IPv6 address decides the flag passed to each
	 * OS task, and it is also handed to the limitations builder.
	 */
	private IpAddressUtils refServerIAU;
	/**
	 * Zero when a constructor without this parameter is used.
	 */
	private long refServerMaxSpeedBps;
	private TcpDownloadResult testDownResult;
	private TcpUploadResult testUpResult;
	private TcpRttResult testRttResult;
	private IcmpResult testIcmpResult;
	/**
	 * Set to true only when prepareInformation ran with OS access and built the limitations.
	 */
	private Boolean isReady = false;
	private String externalHostname;
	private CheckOsAccess access;
	private List<String> ispDomainList;
	private Boolean rootAccess = false;
	private Server server;
	private boolean forceIPv4;

	/**
	 * Main constructor that all others delegate to. Their defaults are zero speeds, an empty
	 * connection type, zero reference speed, a null domain list and hostname, and false root
	 * access.
	 */
	public NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String connectionType,
			String refServer, long refServerMaxSpeedBps, List<String> ispDomainList, String externalHostname, Boolean rootAccess)
			throws UnknownHostException {

		this.subscriptionDownMax = subscriptionDownMax;
		this.subscriptionUpMax = subscriptionUpMax;
		this.connectionType = connectionType;
		this.refServer = refServer;
		// Must be resolved before analyse, because every OS task is told whether the reference
		// server has an IPv6 address.
		this.refServerIAU = new IpAddressUtils(refServer);
		this.refServerMaxSpeedBps = refServerMaxSpeedBps;
		this.externalHostname = externalHostname;
		this.ispDomainList = ispDomainList;
		this.rootAccess = rootAccess;
		this.ii = new InterfaceInformation("default");

		LOGGER.debug("Run OS specific tasks with subsciptionDownMax-" + subscriptionDownMax + ", subsciptionUpMax-"
				+ subscriptionUpMax + ", connectionType-" + connectionType);

		// now analyse, depending on the operating system
		this.analyse();
		// now prepare all information based on the given variables
		// e.g. if ethernet card is slower that user download speed we give a
		// hint
		this.prepareInformation();
	}

	public NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String connectionType,
			String refServer, long refServerMaxSpeedBps, List<String> ispDomainList, String externalHostname)
			throws UnknownHostException {
		this(subscriptionDownMax, subscriptionUpMax, connectionType, refServer, refServerMaxSpeedBps, ispDomainList, externalHostname, false);
	}

	public NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String connectionType, String refServer, Boolean rootAccess)
			throws UnknownHostException {
		this(subscriptionDownMax, subscriptionUpMax, connectionType, refServer, 0, null, null, rootAccess);
	}

	public NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String connectionType, String refServer)
			throws UnknownHostException {
		this(subscriptionDownMax, subscriptionUpMax, connectionType, refServer, 0, null, null, false);
	}

	/**
	 * Uses DEFAULT_SERVER as the reference, with zero subscription speeds.
	 */
	public NetworkInformationTask() throws UnknownHostException {
		this(0L, 0L, "", DEFAULT_SERVER, 0, null, null, false);
	}

	public NetworkInformationTask(String refServer) throws UnknownHostException {
		this(0L, 0L, "", refServer, 0, null, null, false);
	}

	public NetworkInformationTask(String refServer, Boolean rootAccess) throws UnknownHostException {
		this(0L, 0L, "", refServer, 0, null, null, rootAccess);
	}

	public NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String refServer)
			throws UnknownHostException {
		this(subscriptionDownMax, subscriptionUpMax, "", refServer, 0, null, null, false);
	}

	/**
	 * Creates the CheckOsAccess object before choosing an OS branch; prepareInformation
	 * dereferences it, so analyse must run first. If none of the three detections match, ii keeps
	 * its placeholder.
	 */
	private void analyse() {
		this.access = new CheckOsAccess();

		LOGGER.debug("Detect System OS ...");
		// The checks run in the order Windows, Mac, Unix, and the first match wins.
		if (SystemDetection.isWindows()) {
			this.analyseWindows();
		} else if (SystemDetection.isMac()) {
			this.analyseMac();
		} else if (SystemDetection.isUnix()) {
			this.analyseLinux(this.rootAccess);
		}
	}

	private void analyseWindows() {
		LOGGER.debug("Analyse Windows ...");
		// The boolean tells the task whether the reference server resolved to an IPv6 address.
		final InterfaceInformationTaskWindows iit = new InterfaceInformationTaskWindows(refServerIAU.getIPv6Address() != null);
		iit.execute();
		this.ii = iit.getInterfaceInformation();
	}

	/**
	 * Only the Linux task receives the root access flag.
	 */
	private void analyseLinux(final Boolean rootAccess) {
		LOGGER.debug("Analyse Linux ...");
		final InterfaceInformationTaskLinux iit = new InterfaceInformationTaskLinux(refServerIAU.getIPv6Address() != null, rootAccess);
		iit.execute();
		this.ii = iit.getInterfaceInformation();
	}

	private void analyseMac() {
		LOGGER.debug("Analyse MacOs ...");

		// Unlike the Windows and Linux branches, the macOS branch skips analysis entirely without
		// OS access, so the placeholder InterfaceInformation is kept.
		if (!this.access.haveOsAccess()) {
			LOGGER.debug("No access to system ...");
			return;
		}

		final InterfaceInformationTaskMacOs iit = new InterfaceInformationTaskMacOs(refServerIAU.getIPv6Address() != null);
		iit.execute();
		this.ii = iit.getInterfaceInformation();
	}

	/**
	 * Public so it can be rerun after the test results, server or forceIPv4 are set. The RTT and
	 * ICMP averages fall back to 0 while their results are null, as they are during construction.
	 */
	public void prepareInformation() {
		// define empty variables
		long sameChannel = 0;
		long neighborChannel = 0;
		List<String> neighborChannelList = new ArrayList<String>();

		// wlan check if we catch information
		if (this.ii.isWlanMeasurement() && this.ii.getWlanChannel() != null) {
			// define the current connected channel and his neighbor channel
			// check this channel in the list of all channels and check how many
			// neighbor the channel has
			String connectedChannel = this.ii.getWlanChannel();

			// we check in which channel list the current channel is
			// and take the index position of the channel;
			// entries before and after that index are the neighbor channels
			if (Long.parseLong(connectedChannel) <= 13) {
				// Example: channel "7" sits at index 6, so "8" and "6" are added; "13" at index 12
				// has no successor and adds only "12"; "1" adds only "2". A channel string that is
				// not a number makes Long.parseLong throw NumberFormatException out of this
				// method, and so out of the constructor.
				int idx = NEIGHBOR_2GHZ_CHANNEL_LIST.indexOf(connectedChannel);
				if (idx >= 0 && (idx + 1) < NEIGHBOR_2GHZ_CHANNEL_LIST.size()) {
					neighborChannelList.add(NEIGHBOR_2GHZ_CHANNEL_LIST.get(idx + 1));
				}
				if (idx > 0) {
					neighborChannelList.add(NEIGHBOR_2GHZ_CHANNEL_LIST.get(idx - 1));
				}
			}
			// Both 5 GHz lists are searched for any channel of 36 or more. A channel is in at most
			// one of them, so the other indexOf returns -1 and adds nothing. Examples: "64" adds
			// only "60", "100" adds only "104", "165" adds only "161". Channels 14 to 35 match
			// neither branch and get no neighbors.
			if (Long.parseLong(connectedChannel) >= 36) {
				// same logic as before
				int idx = NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.indexOf(connectedChannel);
				if (idx >= 0 && (idx + 1) < NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.size()) {
					neighborChannelList.add(NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.get(idx + 1));
				}
				if (idx > 0) {
					neighborChannelList.add(NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.get(idx - 1));
				}
			}
			if (Long.parseLong(connectedChannel) >= 36) {
				// same logic as before
				int idx = NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.indexOf(connectedChannel);
				if (idx >= 0 && (idx + 1) < NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.size()) {
					neighborChannelList.add(NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.get(idx + 1));
				}
				if (idx > 0) {
					neighborChannelList.add(NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.get(idx - 1));
				}
			}

			// all necessary information is prepared
			// now loop over all information for finding a suitable same and
			// neighbor channel
			for (WlanInformation wlanInformation : ii.getWlanInfo()) {
				for (BssidInformation bssidInformation : wlanInformation.getBssidList()) {
					// A BSSID on the same channel counts only if it is not the connected one, so a
					// single access point gives 0.
					if (connectedChannel.equals(bssidInformation.getChannel()) && !bssidInformation.isConnected()) {
						sameChannel++;
					}
					// Every BSSID on a neighbor channel counts, whatever its SSID, so several
					// BSSIDs of one network each add 1.
					if (neighborChannelList.contains(bssidInformation.getChannel())) {
						neighborChannel++;
					}
				}
			}

			// Counts are stored as strings through setValue under these keys.
			this.ii.setValue("sameChannel", "" + sameChannel);
			this.ii.setValue("neighborChannel", "" + neighborChannel);
			// numberOfWlan counts WlanInformation entries (one per SSID), not BSSIDs.
			this.ii.setValue("numberOfWlan", "" + this.ii.getWlanInfo().size());
			LOGGER.trace("Number of Wlan Networks: " + this.ii.getWlanInfo().size() + " Current Channel: "
					+ connectedChannel + " sameChannel: " + sameChannel + " neighbor: " + neighborChannel);
		} else {
			// Without a WLAN measurement or a known channel, only the network count is stored and
			// the same and neighbor counts are not set.
			this.ii.setValue("numberOfWlan", "" + this.ii.getWlanInfo().size());
		}

		// reset previous results before analysing again
		this.ii.getLimit().clear();
		this.ii.getInfo().clear();

		// Without OS access only NI002 is recorded, no limitations are built and isReady is not
		// set.
		if (!this.access.haveOsAccess()) {
			this.ii.addInfo(NetworkInformation.NI002);
		}
		else {
			// The builder receives the interface data, subscription speeds, external hostname,
			// reference server data, average RTTs and server options held by this task.
			List<NetworkLimitation> limitations = NetworkLimitationsBuilder.analyse().withInterfaceInformation(this.ii)
					.withShapingSpeeds(subscriptionDownMax, subscriptionUpMax)
					.withExternalHostname(externalHostname)
					.withRefServerData(refServer, refServerMaxSpeedBps, ispDomainList)
					.withAverageRTTs(this.testRttResult != null ? testRttResult.getRttAvg() : 0L,
							testIcmpResult != null ? testIcmpResult.getIcmpAvg().longValue() : 0L)
					.withAdditionalServerInformation(server, forceIPv4, refServerIAU)
					.getLimitations();

			// Each limitation is added through addLimit onto the freshly cleared list.
			limitations.forEach(limit -> this.ii.addLimit(limit));
			this.isReady = true;
		}
	}

	/**
	 * Logs without the per-network WLAN details.
	 */
	public void logNetworInformation() {
		logNetworInformation(false);
	}

	/**
	 * Writes everything at debug level. Limitation and information codes are joined with ", ", and
	 * "none" is logged for an empty list.
	 */
	public void logNetworInformation(boolean withWiFiInfos) {
		LOGGER.debug("Measurement over:             " + (ii.isWlanMeasurement() ? "WLAN"
				: (ii.isMobileMeasurement() ? "MOBILE" : "LAN")));
		LOGGER.debug("Detect gateway IPv4:          " + ii.getDefaultGatewayIpv4());
		LOGGER.debug("Detect gateway MAC:           " + ii.getDefaultGatewayMac());
		LOGGER.debug("Detect gateway IPv6:          " + ii.getDefaultGatewayIpv6());
		LOGGER.debug("Detect IPv4:                  " + ii.getIpv4Address());
		LOGGER.debug("Detect IPv6:                  " + ii.getIpv6Address());
		LOGGER.debug("Detect Network Chip:          " + ii.getManufacturer());
		LOGGER.debug("Detect MAC:                   " + ii.getMacAddress());
		LOGGER.debug("Detect NIC Speed:             " + ii.getPhySpeedWithUnit());

		LOGGER.debug("Detect DNS with Server:       " + ii.getDnsTestServer());
		LOGGER.debug("Detect DNS Server Name:       " + ii.getDnsServerName());
		LOGGER.debug("Detect DNS Server IP:         " + ii.getDnsServerIpAddress());

		LOGGER.debug("Has System WLAN:              " + (ii.hasWlan() ? "YES" : "NO"));
		LOGGER.debug("Detect wlan chip:             " + ii.getWlanChip());
		LOGGER.debug("Detect wlan mac:              " + ii.getWlanMac());
		LOGGER.debug("Detect wlan device mac:       " + ii.getWlanRouterMac());
		LOGGER.debug("Detect wlan radio type:       " + ii.getWlanRadioType());
		LOGGER.debug("Detect wlan channel:          " + ii.getWlanChannel());
		LOGGER.debug("Detect wlan receive rate:     " + ii.getWlanResvWithUnit());
		LOGGER.debug("Detect wlan transmit rate:    " + ii.getWlanTranWithUnit());
		LOGGER.debug("Detect wlan signal pegel:     " + ii.getWlanSignalWithUnit());
		LOGGER.debug("Number of wlan networks:      " + ii.getWlanNumberOfNetworks());
		LOGGER.debug("Number same wlan channel:     " + ii.getWlanNumberOfSameChannel());
		LOGGER.debug("Number neighbor wlan channel: " + ii.getWlanNumberOfNeighborChannel());

		LOGGER.debug("Has System MOBILE:            " + (ii.hasMobile() ? "YES" : "NO"));
		LOGGER.debug("Detect mobile chip:           " + ii.getMobileChip());
		LOGGER.debug("Detect mobile mac:            " + ii.getMobileMac());
		LOGGER.debug("Detect mobile class:          " + ii.getMobileClass());
		LOGGER.debug("Detect mobile provider:       " + ii.getMobileProvider());
		LOGGER.debug("Detect mobile MCC:            " + ii.getMobileMcc());
		LOGGER.debug("Detect mobile MNC:            " + ii.getMobileMnc());
		LOGGER.debug("Detect mobile ConnType:       " + ii.getMobileConnectionType());
		LOGGER.debug("Detect mobile signal pegel:   " + ii.getMobileSignalWithUnit());
		LOGGER.debug("Detect mobile RSSI:           " + ii.getMobileRssiWithUnit());
		LOGGER.debug("Detect mobile RSCP:           " + ii.getMobileRscpWithUnit());
		
		StringBuilder sb = null;
		if (!ii.getLimit().isEmpty()) {
			sb = new StringBuilder();
			for (NetworkLimitation nl : ii.getLimit()) {
				sb.append(nl.getCode().limitationCode + ", ");
			}
		}
		// Example: codes A and B build "A, B, ", and the substring drops the last two characters
		// to give "A, B".
		LOGGER.debug("Detected Limitations: " + (sb == null ? "none" : sb.substring(0, sb.length() - 2)));
		
		sb = null;
		if (!ii.getInfo().isEmpty()) {
			sb = new StringBuilder();
			for (NetworkInformation ni : ii.getInfo()) {
				sb.append(ni.informationCode + ", ");
			}
		}
		LOGGER.debug("Network Information: " + (sb == null ? "none" : sb.substring(0, sb.length() - 2)));

		// Per-network details are logged only on request, each through
		// WlanInformation.toString(SpeedtestLogger).
		if (withWiFiInfos && !ii.getWlanInfo().isEmpty()) {
			LOGGER.debug("WLAN Information for available Networks");
			for (WlanInformation wlanInfo : ii.getWlanInfo()) {
				wlanInfo.toString(LOGGER);
			}
		}
	}

	public InterfaceInformation getInterfaceInformation() {
		return this.ii;
	}

	/**
	 * Reports whether a prepareInformation run with OS access has completed.
	 */
	public Boolean isAnalyseFinished() {
		return this.isReady;
	}

	/**
	 * Only stored; prepareInformation does not read the download or upload result.
	 */
	public void setTestDownResult(TcpDownloadResult testDownResult) {
		this.testDownResult = testDownResult;
	}

	public void setTestUpResult(TcpUploadResult testUpResult) {
		this.testUpResult = testUpResult;
	}

	/**
	 * Feeds the average RTT passed to the limitations builder, but only on the next
	 * prepareInformation call.
	 */
	public void setTestRttResult(TcpRttResult testRttResult) {
		this.testRttResult = testRttResult;
	}

	public void setTestIcmpResult(IcmpResult testIcmpResult) {
		this.testIcmpResult = testIcmpResult;
	}

	/**
	 * @return the testDownResult
	 */
	public TcpDownloadResult getTestDownResult() {
		return testDownResult;
	}

	/**
	 * @return the testUpResult
	 */
	public TcpUploadResult getTestUpResult() {
		return testUpResult;
	}

	/**
	 * @return the testRttResult
	 */
	public TcpRttResult getTestRttResult() {
		return testRttResult;
	}

	/**
	 * @return the testIcmpResult
	 */
	public IcmpResult getTestIcmpResult() {
		return testIcmpResult;
	}

	/**
	 * Passed to the limitations builder together with forceIPv4 and refServerIAU on the next
	 * prepareInformation call.
	 */
	public void setServer(Server server) {
		this.server = server;
	}

	public Server getServer() {
		return server;
	}

	public void setForceIPv4(boolean forceIPv4) {
		this.forceIPv4 = forceIPv4;
	}

	public boolean isForceIPv4() {
		return forceIPv4;
	}

	@Override
	public String toString() {
		// Builds a multi-line summary with the same fields as logNetworInformation. It lists each
		// limitation on its own line with code and description, and appends the long-format WLAN
		// details whenever any networks are present.
		StringBuilder sb = new StringBuilder();

		sb.append("Measurement over:             "
				+ (ii.isWlanMeasurement() ? "WLAN" : (ii.isMobileMeasurement() ? "MOBILE" : "LAN")) + "\n");
		sb.append("Gateway IPv4:                 " + ii.getDefaultGatewayIpv4() + "\n");
		sb.append("Gateway MAC:                  " + ii.getDefaultGatewayMac() + "\n");
		sb.append("Gateway IPv6:                 " + ii.getDefaultGatewayIpv6() + "\n");
		sb.append("IPv4:                         " + ii.getIpv4Address() + "\n");
		sb.append("IPv6:                         " + ii.getIpv6Address() + "\n");
		sb.append("MAC:                          " + ii.getMacAddress() + "\n");
		sb.append("Network Chip:                 " + ii.getManufacturer() + "\n");
		sb.append("NIC Speed:                    " + ii.getPhySpeedWithUnit() + "\n");

		sb.append("DNS with Server:              " + ii.getDnsTestServer() + "\n");
		sb.append("DNS Server Name:              " + ii.getDnsServerName() + "\n");
		sb.append("DNS Server IP:                " + ii.getDnsServerIpAddress() + "\n");

		sb.append("Has System WLAN:              " + (ii.hasWlan() ? "YES" : "NO") + "\n");
		sb.append("Wlan chip:                    " + ii.getWlanChip() + "\n");
		sb.append("Wlan mac:                     " + ii.getWlanMac() + "\n");
		sb.append("Wlan device mac:              " + ii.getWlanRouterMac() + "\n");
		sb.append("Wlan radio type:              " + ii.getWlanRadioType() + "\n");
		sb.append("Wlan channel:                 " + ii.getWlanChannel() + "\n");
		sb.append("Wlan receive rate:            " + ii.getWlanResvWithUnit() + "\n");
		sb.append("Wlan transmit rate:           " + ii.getWlanTranWithUnit() + "\n");
		sb.append("Wlan signal pegel:            " + ii.getWlanSignalWithUnit() + "\n");
		sb.append("Number of wlan networks:      " + ii.getWlanNumberOfNetworks() + "\n");
		sb.append("Number same wlan channel:     " + ii.getWlanNumberOfSameChannel() + "\n");
		sb.append("Number neighbor wlan channel: " + ii.getWlanNumberOfNeighborChannel() + "\n");

		sb.append("Has System MOBILE:            " + (ii.hasMobile() ? "YES" : "NO") + "\n");
		sb.append("Mobile chip:                  " + ii.getMobileChip() + "\n");
		sb.append("Mobile mac:                   " + ii.getMobileMac() + "\n");
		sb.append("Mobile class:                 " + ii.getMobileClass() + "\n");
		sb.append("Mobile provider:              " + ii.getMobileProvider() + "\n");
		sb.append("Mobile MCC:                   " + ii.getMobileMcc() + "\n");
		sb.append("Mobile MNC:                   " + ii.getMobileMnc() + "\n");
		sb.append("Mobile ConnType:              " + ii.getMobileConnectionType() + "\n");
		sb.append("Mobile signal pegel:          " + ii.getMobileSignalWithUnit() + "\n");
		sb.append("Mobile RSSI:                  " + ii.getMobileRssiWithUnit() + "\n");
		sb.append("Mobile RSCP:                  " + ii.getMobileRscpWithUnit() + "\n");
		
		// print out all detected Limitations with code and description
		sb.append("Detected Limitations:         ");
		for (NetworkLimitation limit: ii.getLimit()) {
			sb.append(
				String.format("\n%s - %s", limit.getCode().limitationCode, limit.getCode().description));
		}
		sb.append("\n");
		
		sb.append("Network Information:          ");
		if (!ii.getInfo().isEmpty()) {
			for (NetworkInformation ni : ii.getInfo()) {
				sb.append(ni.informationCode + ", ");
			}
		}
		sb.append("\n");

		// print all WLAN Information
		if (!ii.getWlanInfo().isEmpty()) {
			sb.append("WLAN Information for available Networks");
			for (WlanInformation wlanInfo : ii.getWlanInfo()) {
				sb.append(wlanInfo.toString());
			}
		}

		return sb.toString();
	}


	/**
	 * Returns whether the limitation code NLE99002 occurred in this measurement, which indicates a satellite
	 * connection.
	 *
	 * @return true if a satellite connection was detected
	 */
	public boolean isSatelliteDetected() {
		// Reads the limitations from the latest prepareInformation run, so it is false when that
		// run had no OS access.
		return ii.getLimit().stream().anyMatch(nl -> nl.getCode() == NetworkLimitationCode.NLE99002);
	}
}
