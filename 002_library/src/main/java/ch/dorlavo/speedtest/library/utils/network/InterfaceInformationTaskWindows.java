/*
 * Collects network details on Windows by running console tools and parsing their text or JSON
 * output into one InterfaceInformation object. The tools are route print, PowerShell
 * Get-NetAdapter, Get-CimInstance or wmic, arp, netsh wlan and mbn, and nslookup. execute runs the
 * steps in a fixed order because later steps read values stored by earlier ones: the routing table
 * supplies the default gateway that picks the arp row, the MAC from updateMacAddress picks the WMI
 * row and the connected adapter, and the router MAC from the WLAN interface block marks the
 * connected BSSID. A command whose output cannot be read is logged and treated as an empty line
 * list, and the field parsers catch index and number errors, so a missing field stays unset
 * instead of ending the run. The result is read through getInterfaceInformation once execute has
 * finished.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.Jackson;
import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.PluginKey;
import ch.dorlavo.speedtest.library.utils.PluginRegistry;
import ch.dorlavo.speedtest.library.utils.ReportService;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;
import ch.dorlavo.speedtest.library.utils.os.SystemInfo;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoException;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

public class InterfaceInformationTaskWindows extends InterfaceInformationTaskShared {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskWindows.class.getName());
	private static final String CMD = "cmd.exe";
	private static final String NETSH = "netsh";

	/**
	 * Windows system info shared by all instances. It is filled at most once, on the first Windows
	 * 11 run that can collect it, and later runs reuse it instead of collecting again.
	 */
	private static SystemInfoWindows info = null;

	/**
	 * Result of the latest execute call. Each run replaces it with a new object, so
	 * getInterfaceInformation returns null until execute has run once.
	 */
	private InterfaceInformation ii;

	/**
	 * Only stores the flag in the inherited isRefSerIpv6 field; no command runs until execute.
	 */
	public InterfaceInformationTaskWindows(Boolean isRefSerIpv6) {
		this.isRefSerIpv6 = isRefSerIpv6;
	}

	@Override
	public void execute() {
		boolean isWin11v24h2up = false;
		// Collection is tried with true first and, if that throws, once more with false. If both
		// throw, info stays null and the build check below leaves the flag false.
		if (SystemDetection.isWindows11() && info == null) {
			//for win11 determine if the build is 24H2 or newer
			try {
				SystemInfo systemInfo = GetSystemInfo.collect(true);
				if (systemInfo instanceof SystemInfoWindows windowsInfo) {
					info = windowsInfo;
				}
			} catch (SystemInfoException e1) {
				try {
					SystemInfo systemInfo = GetSystemInfo.collect(false);
					if (systemInfo instanceof SystemInfoWindows windowsInfo) {
						info = windowsInfo;
					}
				} catch (SystemInfoException e) {
					//nothing to do here
				}
			}
		}
		if (SystemDetection.isWindows11() && info != null && info.getOsDetailedVersion() != null) {
			// The third dot-separated part is read as the build number. For example, "10.0.26100"
			// gives 26100, which is at least 26000, so the flag becomes true. A version with fewer
			// than three parts gives a null build and false.
			String[] split = info.getOsDetailedVersion().split("\\.");
			Integer build = split.length > 2 ? Integer.valueOf(split[2]) : null;
			isWin11v24h2up = build != null && build >= 26000;
		}
		
		LOGGER.debug("Windows 11 build >= 24H2? " + isWin11v24h2up);
		// A new object for each run, so values from an earlier run never carry over.
		ii = new InterfaceInformation("");		
		/**
		 * Check if VPN is used
		 */
		checkVPN(ii);

		/**
		 * Network Interface Information - IP-Address, Mac Address & Default Gateway
		 */
		int metricV4 = Integer.MAX_VALUE;
		// Every metric starts at Integer.MAX_VALUE, so the first matching route always wins and a
		// later one replaces it only with a strictly lower metric.
		int metricV6 = Integer.MAX_VALUE;
		int metricGwV6 = Integer.MAX_VALUE;
		OsCommandTask task = new OsCommandTask(CMD,"/c","route","print");
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		List<String> lines;
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		for (String line : lines) {
			line = line.trim();
			String[] tokens = Tokenizer.parse(line,' ',true,true);
			// IPv4 default routes have five columns: destination, netmask, gateway, interface
			// address and metric. With two such rows of metric 25 and 35, the first sets gateway
			// and address and the second is ignored because 35 is not below 25.
			if ((tokens.length == 5) && tokens[0].equals("0.0.0.0")) {
				if (Integer.parseInt(tokens[4]) < metricV4) {
					ii.setValue("defaultGatewayIpv4", tokens[2]);
					ii.setValue("ipv4Address", tokens[3]);
					metricV4 = Integer.parseInt(tokens[4]);
				}
			}
			// IPv6 route rows have four columns: interface index, metric, destination and gateway.
			// The "::/0" destination is the default route, and its gateway with the lowest metric
			// is kept.
			if (tokens.length == 4 && tokens[2].equals("::/0") && Integer.parseInt(tokens[1]) < metricGwV6) {
				ii.setValue("defaultGatewayIpv6", tokens[3]);
				metricGwV6 = Integer.parseInt(tokens[1]);
			}
			// Three-column rows whose destination ends in "/128" are host routes. Link-local
			// fe80:: and 2001:0: entries are skipped, and the four-character "/128" suffix is cut
			// off before storing the lowest-metric one as the IPv6 address.
			if ((tokens.length == 3) && (!tokens[2].contains("fe80::") && !tokens[2].contains("2001:0:")) && "/128".equals(tokens[2].subSequence(tokens[2].length()-4, tokens[2].length()))) { //has ipv6
				if (Integer.parseInt(tokens[1]) < metricV6) {
					ii.setValue("ipv6Address", tokens[2].substring(0, tokens[2].length() - 4));
					metricV6 = Integer.parseInt(tokens[1]);
				}
			}
		}
		LOGGER.debug("InterfaceInformation > detected IPv4 Address: " + ii.getIpv4Address());
		LOGGER.debug("InterfaceInformation > detected Gateway for IPv4 Address: " + ii.getDefaultGatewayIpv4());
		LOGGER.debug("InterfaceInformation > detected IPv6 Address: " + ii.getIpv6Address());
		LOGGER.debug("InterfaceInformation > detected Gateway for IPv6 Address: " + ii.getDefaultGatewayIpv6());

		// The MAC stored here is what later steps compare against: the WMI row lookup and the
		// connected flag of each adapter in parseNetworkAdapter.
		updateMacAddress(ii);
		LOGGER.debug("InterfaceInformation > detected Mac Address: " + ii.getMacAddress());

		Double version = null;
		try {
			// A plain value such as "10.0" parses to 10.0. A value with a second dot, such as
			// "10.0.19045", throws, leaves version null and skips the adapter listing below.
			version = Double.parseDouble(SystemDetection.getSystemVersion());
		} catch (NumberFormatException e) {
			LOGGER.warn("Couldn't parse Windows version " + SystemDetection.getSystemVersion() + " into a double value!", e);
		}
		
		/**
		 * Getting all network interfaces
		 */
		if (version != null && version >= 10.0) {
			// The adapter listing needs version 10.0 or higher. All output lines are joined back
			// into one JSON text for parseNetworkAdapter.
			task = new OsCommandTask(CMD,"/c","powershell", "-NoProfile", "Get-NetAdapter -Physical | Select-Object -Property Name,InterfaceIndex,InterfaceDescription,MacAddress,MediaType,DriverDescription,DriverName,DriverVersion,DriverProvider,Status | ConvertTo-Json");
			task.getEnvironment().put("LANG", "EN");
			task.execute();
			try {
				lines = task.getStdoutLines();
			} catch (PerformanceException e) {
				LOGGER.error(e.getMessage(), e);
				lines = new ArrayList<>();
			}
			String json =  String.join("\n", lines);
			parseNetworkAdapter(json, ii);
		}
		
		/**
		 * Default gateway MAC address
		 */
		task = new OsCommandTask(CMD,"/c","arp","-A");
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		for (String line : lines) {
			line = line.trim();
			String[] tokens = Tokenizer.parse(line,' ',true,true);
			// arp -A rows have three columns: internet address, physical address and type. Only
			// the row of the IPv4 default gateway found above is used. Its dash-separated MAC is
			// rebuilt with colons, so "aa-bb-cc-dd-ee-ff" becomes "aa:bb:cc:dd:ee:ff". Fewer than
			// six parts throws and leaves the value unset.
			if ((tokens.length == 3) && tokens[0].equals(ii.getDefaultGatewayIpv4())) {
				String[] macTokens = Tokenizer.parse(tokens[1],'-',true,true);
				try {
					ii.setValue("defaultGatewayMac", macTokens[0].concat(":").concat(macTokens[1]).concat(":").concat(macTokens[2]).concat(":").concat(macTokens[3]).concat(":").concat(macTokens[4]).concat(":").concat(macTokens[5]));
				} catch (IndexOutOfBoundsException e) {
					LOGGER.debug("Could not get defaultGatewayMac, ...");
				}
			}
		}

		// A WMI row matches when its MAC equals the MAC stored on ii, or when both are null. The
		// first match sets the device id and the speed, converted from bits per second to Mbit/s:
		// "1000000000" divided by 1000 twice gives 1000.0.
		getWMIData(Arrays.asList("GUID","MACAddress", "Speed"), rows -> {

			for(Map<String,String> data : rows) {

				// This return leaves the whole handler, not only the current row, so no later row
				// is checked. Both getWMIData paths put one entry per key into every row.
				if(data.size() != 3) {
					return;
				}

				String guid = data.get("GUID");
				String mac = data.get("MACAddress");
				String speed = data.get("Speed");

				if((ii.getMacAddress() == null && mac == null) || (ii.getMacAddress() != null && ii.getMacAddress().equals(mac))) {

					ii.setValue("networkDeviceId", guid);

					try {
						ii.setValue("speed", String.valueOf((Double.parseDouble(speed) / 1000.0) / 1000.0));
					} catch (NumberFormatException e) {
						LOGGER.debug("Could not get speed, ...");
					}

					break;
				}

			} //for

		});


		/**
		 * WLAN
		 */

		/**
		 * WLAN - Interface Configuration Information
		 */
		task = new OsCommandTask(CMD,"/c",NETSH,"wlan","show","interfaces");
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		// This must run before the WLAN network step, because the wlanRouterMac it stores marks
		// the connected BSSID there. The wlanResv it stores is also the fallback speed further
		// down.
		parseWlanInterfaces(lines, ii);

		/**
		 * WLAN Driver Information
		 */
		task = new OsCommandTask(CMD,"/c",NETSH,"wlan","show","drivers");
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		//wlanVendor
		try {
			// The driver output is read by fixed line positions 4, 5 and 10, taking the value
			// after the colon with any '%' removed. Shorter output throws
			// IndexOutOfBoundsException, which is caught and leaves the field unset.
			String line = lines.get(4).trim();
			String[] tokens = Tokenizer.parse(line, ':', true, true);
			ii.setValue("wlanVendor", tokens[1].replace("%", ""));
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get wlanVendor, ...");
		}
		//wlanProvider
		try {
			String line = lines.get(5).trim();
			String[] tokens = Tokenizer.parse(line, ':', true, true);
			ii.setValue("wlanProvider", tokens[1].replace("%", ""));
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get wlanProvider, ...");
		}
		//wlanSupportedRadioTypes
		try {
			String line = lines.get(10).trim();
			String[] tokens = Tokenizer.parse(line, ':', true, true);
			String supportedTypes = tokens[1].replace("%", "");
			if (supportedTypes.contains("802")) { //only accept the line if it actually lists radio types
				// Space-separated types are turned into a comma list, for example "802.11b 802.11g
				// 802.11n" becomes "802.11b,802.11g,802.11n".
				ii.setValue("wlanSupportedRadioTypes", String.join(",", supportedTypes.split(" ")));
			} else {
				LOGGER.debug("wlanSupportedRadioTypes - selected radio types line but didn't contain any radio types");
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get wlanSupportedRadioTypes, ...");
		}

		//wlan networks and their BSSIDs
		Optional<List<WlanInformation>> wlanInfo;
		try {
			// If a wlanInfo plugin is registered, its list replaces whatever ii held. Any
			// exception while getting or querying it falls back to parsing netsh output.
			wlanInfo = PluginRegistry.optional(PluginKey.wlanInfo(),null).map(wli -> wli.getWlanWlanInformation());
		} catch (Exception e) {
			LOGGER.error("WlanInformationService not available! Using default method.", e);
			wlanInfo = Optional.empty();
		}
		if (wlanInfo.isPresent()) {
			ii.getWlanInfo().clear();
			ii.getWlanInfo().addAll(wlanInfo.get());
			ii.getWlanInfo().forEach(wlan -> wlan.getBssidList().forEach(bssid -> {
				// The connected BSSID is found by a case-insensitive compare with wlanRouterMac.
				// The netsh path in parseWifiNetworks compares case-sensitively.
				if (bssid.getBssid().equalsIgnoreCase(ii.getWlanRouterMac())) {
					bssid.setConnectedToBssid(true);
				}
			}));
		} else {

			/**
			 * WLAN - SSID and BSSID and configurations of Wi-Fi networks
			 */
			task = new OsCommandTask(CMD, "/c", "powershell", "-NoProfile", "$PSDefaultParameterValues['*:Encoding'] = 'utf8'; netsh wlan show networks mode=bssid");
			task.getEnvironment().put("LANG", "EN");
			task.execute();
			try {
				lines = task.getStdoutLines();
			} catch (PerformanceException e) {
				LOGGER.error(e.getMessage(), e);
				lines = new ArrayList<>();
			}
			parseWifiNetworks(lines, ii);

		}
		// fall back to the wlan receive rate if no speed was found
		if (ii.isWlanMeasurement() && ii.getValue("speed") == null) {
			ii.setValue("speed", ii.getWlanResv());
		}

		/**
		 * Mobile
		 */

		/**
		 * Mobile - Interface Configuration Information
		 */
		task = new OsCommandTask(CMD,"/c",NETSH,"mbn","show","interfaces");
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		//mobileConnectionName
		try {
			// The mbn interface output is read by fixed line positions: 3, 6, 11, 13 and 14, 16,
			// 18 and 19. Each value is the text after the first colon.
			String line = lines.get(3).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			ii.setValue("mobileConnectionName", tokens[1]);
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileConnectionName, ...");
		}
		//mobileMac
		try {
			String line = lines.get(6).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);			
			// The colon tokenizer also splits the MAC value, so its six parts are tokens 1 to 6
			// and are joined back with ':'.
			ii.setValue("mobileMac", tokens[1].concat(":").concat(tokens[2]).concat(":").concat(tokens[3]).concat(":").concat(tokens[4]).concat(":").concat(tokens[5]).concat(":").concat(tokens[6]));
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileMac, ...");
		}
		//mobileClass
		try {
			String line = lines.get(11).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			ii.setValue("mobileClass", tokens[1]);
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileClass, ...");
		}
		//mobileChip
		try {
			StringBuilder mobileChip = new StringBuilder();
			String line = lines.get(13).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			mobileChip.append(tokens[1]);
			mobileChip.append(" - ");
			line = lines.get(14).trim();
			tokens = Tokenizer.parse(line,':',true,true);
			mobileChip.append(tokens[1]);
			ii.setValue("mobileChip", mobileChip.toString());
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileChip, ...");
		}
		//mobileProvider
		try {
			String line = lines.get(16).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			ii.setValue("mobileProvider", tokens[1]);
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileProvider, ...");
		}
		//mobileSignalPegel
		try {
			String line = lines.get(18).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			ii.setValue("mobileSignalPegel", tokens[1].replace("%", ""));
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileSignalPegel, ...");
		}
		//mobileRssi & mobileRscp
		try {
			String line = lines.get(19).trim();
			String[] tokens = Tokenizer.parse(line,':',true,true);
			// The value is split again at spaces. The first part becomes mobileRssi, and the
			// second part, without its first character, becomes mobileRscp.
			tokens = Tokenizer.parse(tokens[1],' ',true,true);
			ii.setValue("mobileRssi", tokens[0]);
			ii.setValue("mobileRscp", tokens[1].substring(1, tokens[1].length()));
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			LOGGER.debug("Could not get mobileRssi and mobileRscp, ...");
		}

		// Connection details are fetched only when an interface name was found, because that name
		// is quoted into the interface= argument.
		if (ii.getMobileConnectionName() != null) {
			/**
			 * Mobile - Interface Connection Information
			 */
			task = new OsCommandTask(CMD,"/c",NETSH,"mbn","show","connection","interface=","\"".concat(ii.getMobileConnectionName()).concat("\""));
			task.getEnvironment().put("LANG", "EN");
			task.execute();
			try {
				lines = task.getStdoutLines();
			} catch (PerformanceException e) {
				LOGGER.error(e.getMessage(), e);
				lines = new ArrayList<>();
			}
			//mobileMcc & mobileMnc
			try {
				String line = lines.get(7).trim();
				String[] tokens = Tokenizer.parse(line,':',true,true);
				// The first three characters are the MCC and the rest the MNC, for example "22801"
				// gives MCC "228" and MNC "01". A value shorter than three characters throws and
				// leaves both unset.
				ii.setValue("mobileMcc", tokens[1].substring(0, 3));
				ii.setValue("mobileMnc", tokens[1].substring(3));
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				LOGGER.debug("Could not get mobileMcc and mobileMnc, ...");
			}
			//mobileConnectionType
			try {
				String line = lines.get(8).trim();
				String[] tokens = Tokenizer.parse(line,':',true,true);
				ii.setValue("mobileConnectionType", tokens[1]);
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				LOGGER.debug("Could not get mobileConnectionType, ...");
			}
		}

		if(ii.isMobileMeasurement()) {

			// For mobile measurements, the speed comes from the enabled adapter whose trimmed
			// NetConnectionId equals the mobile connection name. This replaces any speed set
			// earlier, including the WLAN fallback.
			getWMIData(Arrays.asList("GUID","NetConnectionId", "Speed"), rows -> {

				for (Map<String, String> data : rows) {

					if(data.size() != 3) {
						return;
					}

					String connectionId = data.get("NetConnectionId");
					String speed = data.get("Speed");

					if (ii.getMobileConnectionName() != null && ii.getMobileConnectionName().equals(connectionId.trim())) {
						try {
							ii.setValue("speed", String.valueOf((Double.parseDouble(speed) / 1000.0) / 1000.0));
						} catch (NumberFormatException e) {
							LOGGER.error(e.getMessage(), e);
						}
						break;
					}

				}

			});
		}

		/**
		 * DNS
		 */
		ii.setValue("dnsTestServer", "google.com");
		
		/**
		 * DNS - Server name and IP Address of DNS Server
		 */
		task = new OsCommandTask(CMD,"/c", "nslookup", ii.getDnsTestServer());
		task.getEnvironment().put("LANG", "EN");
		task.execute();
		try {
			lines = task.getStdoutLines();
		} catch (PerformanceException e) {
			LOGGER.error(e.getMessage(), e);
			lines = new ArrayList<>();
		}
		// The DNS fields are set only when the helper returns a pair: its key becomes the server
		// name and its value the server address.
		getServerAndAddressFromNslookup(lines).ifPresent(serverAndAddress -> {
			ii.setValue("dnsServerName", serverAndAddress.getKey());
			ii.setValue("dnsServerIpAddress", serverAndAddress.getValue());
		});

	}

	/**
	 * Turns the Get-NetAdapter JSON into NetworkAdapter entries on ii. MAC dashes become colons,
	 * and MediaType "802.3" maps to ETHERNET, a value containing "802.11" to WLAN and anything
	 * else to UNKNOWN. Status "up" in any case marks the adapter up, and firmware is always null.
	 * An adapter counts as connected when its MAC equals ii's MAC ignoring case, so
	 * updateMacAddress must run first. A parse error is logged and adds no adapter.
	 */
	protected void parseNetworkAdapter(String json, InterfaceInformation ii) {
		try {
			Function<Map<String, Object>, NetworkAdapter> processMap = (map) -> {
				NetworkAdapter adapter = new NetworkAdapter();
				if(map.containsKey("Name")) {
					adapter.setName((String)map.get("Name"));
				}
				if(map.containsKey("MacAddress")) {
					adapter.setMac(((String) map.get("MacAddress")).replace("-", ":"));
				}
				if(map.containsKey("MediaType")) {
					String typeString = (String) map.get("MediaType");
					NetworkAdapterType type = NetworkAdapterType.UNKNOWN;
					if ("802.3".equals(typeString)) {
						type = NetworkAdapterType.ETHERNET;
					} else if (typeString.contains("802.11")) {
						type = NetworkAdapterType.WLAN;
					}
					adapter.setType(type);
				}
				if(map.containsKey("DriverDescription")) {
					adapter.setDeviceName((String) map.get("DriverDescription"));
				}
				if(map.containsKey("DriverName")) {
					adapter.setDeviceDriver((String) map.get("DriverName"));
				}
				if(map.containsKey("DriverVersion")) {
					adapter.setDeviceDriverVersion((String) map.get("DriverVersion"));
				}
				if(map.containsKey("DriverProvider")) {
					adapter.setDeviceVendor((String) map.get("DriverProvider"));
				}
				adapter.setDeviceFirmware(null);
				if(map.containsKey("Status")) {
					adapter.setUp("up".equalsIgnoreCase((String) map.get("Status")));
				}
				adapter.setConnected(adapter.getMac() != null && adapter.getMac().equalsIgnoreCase(ii.getMacAddress()));
		return adapter;
			};
			json = json.trim();
			// ConvertTo-Json writes a single adapter as a bare object, so it is wrapped in
			// brackets to always read a list. An empty text is left as it is.
			if (!json.isEmpty() && !json.startsWith("[") && !json.endsWith("]")) {
				json = "[" + json + "]";
			}
			List<Map<String, Object>> root = Jackson.jsonMapper().readValue(json, getTypeListMapString());

			for (Map<String, Object> map : root) {
				ii.addNetworkAdapter(processMap.apply(map));
			}

		} catch (JacksonException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * The anonymous subclass keeps the full generic type List<Map<String,Object>>, so Jackson
	 * builds maps instead of failing on a raw List.
	 */
	private TypeReference<List<Map<String,Object>>> getTypeListMapString() {
		return new TypeReference<List<Map<String,Object>>>(){};
	}

	/**
	 * Same as the three-argument form with forceWMIC false, so the tool is chosen by the OS
	 * version.
	 */
	protected void getWMIData(List<String> keys, Consumer<List<Map<String,String>>> handleData) {
		getWMIData(keys, false, handleData);
	}

	// Gets the data via PowerShell Get-CimInstance if the os version is >= 11 and wmic isn't forced, otherwise via wmic
	protected void getWMIData(List<String> keys, boolean forceWMIC, Consumer<List<Map<String,String>>> handleData) {

		// The version is the second word of the system name. "Windows 11" gives 11.0 and uses the
		// CIM query, while "Windows 10" gives 10.0 and uses wmic. A one-word name or a non-numeric
		// second word leaves version null, which also uses wmic.
		String[] nameSplit = SystemDetection.getSystemName().split(" ");
		Double version = null;
		if(nameSplit.length > 1) {
			try {
				version = Double.parseDouble(nameSplit[1]);
			} catch (NumberFormatException e) {
				LOGGER.warn("Couldn't parse Windows version from name " + SystemDetection.getSystemName() + " into a double value!", e);
			}
		}

		List<Map<String,String>> rows = new ArrayList<>();

		if(version == null || version < 11 || forceWMIC) {

			// wmic takes the property list comma-joined without spaces, and only adapters with
			// NetEnabled=true are listed.
			String keysString = String.join(",", keys.toArray(new String[0]));
			OsCommandTask task = new OsCommandTask(CMD, "/c", "wmic", "NIC", "where", "NetEnabled=true", "get", keysString);
			task.getEnvironment().put("LANG", "EN");
			task.execute();
			List<String> lines;
			try {
				lines = task.getStdoutLines();
			} catch (PerformanceException e) {
				LOGGER.error(e.getMessage(), e);
				lines = new ArrayList<>();
			}

			for (String line : lines) {

				line = line.trim();

				// The header row starts with the first key's name and is skipped, as are blank
				// lines.
				if (line.isEmpty() || line.startsWith(keys.get(0))) {
					continue;
				}

				String[] tokens = Tokenizer.parse(line, ' ', true, true);

				if (tokens.length != keys.size()) {
					// A wmic row whose column count differs from the key count, for example a
					// value containing spaces, cannot be mapped by position and is skipped.
					continue;
				}

				Map<String,String> data = new HashMap<>();

				for(int i = 0; i<keys.size(); i++) {
					// Columns are mapped by position, so token i is stored under key i.
					data.put(keys.get(i), tokens[i]);
				}

				rows.add(data);

			}

		} else {

			// The CIM query takes the keys joined with ", " in its Select-Object list. It keeps
			// only adapters whose NetEnabled is true and prints JSON, wrapped below like in
			// parseNetworkAdapter.
			String keysString = String.join(", ", keys.toArray(new String[0]));
			OsCommandTask task = new OsCommandTask(CMD, "/c", "powershell", "-NoProfile", "Get-CimInstance -ClassName Win32_NetworkAdapter | Where-Object { $_.NetEnabled -eq $true } | Select-Object " + keysString + " | ConvertTo-Json");
			task.getEnvironment().put("LANG", "EN");
			task.execute();
			List<String> lines;
			try {
				lines = task.getStdoutLines();
			} catch (PerformanceException e) {
				LOGGER.error(e.getMessage(), e);
				lines = new ArrayList<>();
			}
			String json =  String.join("\n", lines).trim();
			if (!json.isEmpty() && !json.startsWith("[") && !json.endsWith("]")) {
				json = "[" + json + "]";
			}
			try {
				List<Map<String, Object>> rootList = Jackson.jsonMapper().readValue(json, getTypeListMapString());
				// An empty JSON list returns here without calling handleData, so the callback does
				// not run at all. On a parse error, the callback still runs with an empty row
				// list.
				if(rootList.isEmpty()) {
					return;
				}
				for(Map<String, Object> map : rootList) {
					Map<String,String> data = new HashMap<>();
					for(String key : keys) {
						Object value = map.get(key);
						// A key that is missing or null in the JSON is stored with a null value,
						// so every row still has one entry per key and passes the callers' size
						// check.
						data.put(key, value == null ? null : value.toString());
					}
					rows.add(data);
				}

			} catch (JacksonException e) {
				LOGGER.error(e.getMessage(), e);
			}

		}

		// The wmic path always reaches this call, even with no rows.
		handleData.accept(rows);

	}
	
	/**
	 * Parses netsh wlan show interfaces into blocks of key/value pairs separated by blank lines.
	 * It then picks the block of the connected interface and stores chip, MAC, router MAC and, for
	 * connected blocks, the radio type, channel, band, rates and signal level. Nothing is stored
	 * when no block has at least four pairs.
	 */
	protected void parseWlanInterfaces(List<String> lines, InterfaceInformation ii) {
		Pattern pBssid = Pattern.compile("BSSID|Point.*?SSID");
		Pattern pMacAddr = Pattern.compile("((?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2})(.*)");
		// Group 1 is a number with a '.' or ',' decimal part, group 2 the MHz or GHz unit, and
		// group 3 the rest of the text. For example, "2,4 GHz" gives "2,4" and "GHz".
		Pattern pBandValue = Pattern.compile("([-+]?(?:0|[1-9][0-9*]*)(?:[.,][0-9]+)?)(?:.*?)([mMgG][hH]z)(.*)");
		List<List<Pair<String, String>>> wlanInterfaces = new ArrayList<>();
		List<Pair<String, String>> currentInterface = new ArrayList<>();

		for (String line : lines) {
			// A blank line starts and registers a new block. Lines before the first blank line go
			// into the initial list, which is never registered, so they are ignored.
			if (line.trim().isEmpty()) {
				currentInterface = new ArrayList<>();
				wlanInterfaces.add(currentInterface);
				continue;
			}
			String[] tokens = Tokenizer.parse(line, ':', true, true);
			// A line without a colon continues the previous key: it is added as another pair under
			// that key. With no previous pair in the block, the line is dropped.
			if (tokens.length < 2) {
				if (currentInterface.isEmpty()) {
					continue;
				}
				Pair<String, String> lastEntry = currentInterface.get(currentInterface.size() - 1);
				currentInterface.add(Pair.of(lastEntry.getKey(), tokens[0]));
			} else if (tokens.length == 2) {
				currentInterface.add(Pair.of(tokens[0], tokens[1]));
			} else {
				// More than two tokens means the value itself contained colons, as a MAC does.
				// Everything after the key is joined back with ':', so a MAC value keeps its full
				// colon form.
				String value = Arrays.stream(tokens).skip(1).collect(Collectors.joining(":"));
				currentInterface.add(Pair.of(tokens[0], value));
			}
		}
		List<List<Pair<String, String>>> toRemove = new ArrayList<>();
		for (List<Pair<String, String>> iface : wlanInterfaces) {
			// Blocks with fewer than four pairs are dropped, which also makes the position 3 read
			// for wlanMac below always available.
			if (iface.size() < 4) {
				toRemove.add(iface);
			}
		}
		wlanInterfaces.removeAll(toRemove);
		List<Pair<String, String>> useInterface = null;
		// The first block with a key matching pBssid is taken as the connected interface. Without
		// such a block, the first remaining one is used.
		for (List<Pair<String, String>> iface : wlanInterfaces) {
			for (Pair<String, String> entry : iface) {
				Matcher m = pBssid.matcher(entry.getKey());
				if (m.find()) {
					useInterface = iface;
					break;
				}
			}
			if (useInterface != null) {
				break;
			}
		}

		if (useInterface == null && !wlanInterfaces.isEmpty()) {
			LOGGER.warn("Could not find a connected interface, using the first one");
			useInterface = wlanInterfaces.get(0);
		}

		if (useInterface == null) {
			LOGGER.warn("No connected interface found, cannot determine wlan interface");
			return;
		}

		if (useInterface.size() > 1) {
			// The chip and the MAC are taken by position: the values of the second and fourth
			// pairs of the block.
			ii.setValue("wlanChip", useInterface.get(1).getValue());
		}
		if (useInterface.size() > 3) {
			ii.setValue("wlanMac", useInterface.get(3).getValue());
		}
		boolean isConnected = false;
		for (int i = 0; i<useInterface.size(); i++) {
			Pair<String,String> entry = useInterface.get(i);
			Matcher mBssid = pBssid.matcher(entry.getKey());
			if (mBssid.find()) {
				isConnected = true;
				// When the value holds a colon MAC, only the MAC (group 1) is kept and any
				// trailing text is dropped. Otherwise the whole value is stored.
				Matcher m = pMacAddr.matcher(entry.getValue());
				if (!m.find()) {
					ii.setValue("wlanRouterMac", entry.getValue());
				} else {
					ii.setValue("wlanRouterMac", m.group(1));
				}
				break;
			}
		}
		// Radio details are read only from a connected block. In one pass, a single entry is
		// checked against each rule in turn, and some rules move the index forward to read the
		// following entries.
		if (isConnected) {
			for (int i = 0; i<useInterface.size(); i++) {
				Pair<String,String> entry = useInterface.get(i);
				if (entry.getValue().contains("802.11")) {
					ii.setValue("wlanRadioType", entry.getValue());
				}

				if(entry.getKey().toLowerCase().contains("chann") || entry.getKey().toLowerCase().contains("kanal") || entry.getKey().toLowerCase().contains("canal")) {
					ii.setValue("wlanChannel", entry.getValue());
				}

				if (entry.getKey().toLowerCase().contains("bssid")) {
					Matcher m = pMacAddr.matcher(entry.getValue());
					// When text after the BSSID MAC starts with "Band", the next entry holds the
					// band value. If the text after its unit contains "anal", the entry after that
					// is taken as the channel.
					if (m.find() && m.group(2).startsWith("Band")) {
						i++;
						entry = useInterface.get(i);
						Matcher m2 = pBandValue.matcher(entry.getValue());
						if (m2.find()) {
							ii.setValue("wlanBand", m2.group(1) + " " +  m2.group(2));
							i++;
							entry = useInterface.get(i);
							if (m2.group(3).contains("anal")) {
								ii.setValue("wlanChannel", entry.getValue());
								i++;
								entry = useInterface.get(i);
							}
						}
					}
				}

				// The first rate key gives the receive rate and the next entry the transmit rate,
				// with Mbit values kept as they are: "866.7" stays 866.7.
				if (entry.getKey().toLowerCase().contains("mbit/s") || entry.getKey().toLowerCase().contains("mbits/s") || entry.getKey().toLowerCase().contains("mbps")) {
					try {
						ii.setValue("wlanResv", "" + Double.parseDouble(entry.getValue()));
					} catch (NumberFormatException e) {
						LOGGER.warn("wlanResv: Cannot parse " + entry.getValue() + " as Double (MBit/s)");
					}

					i++;
					entry = useInterface.get(i);
					try {
						ii.setValue("wlanTran", "" + Double.parseDouble(entry.getValue()));
					} catch (NumberFormatException e) {
						LOGGER.warn("wlanTran: Cannot parse " + entry.getValue() + " as Double (MBit/s)");
					}

					i++;
					entry = useInterface.get(i);
				}

				// Gbit values are scaled to Mbit/s, so "2" becomes 2000.0 for wlanResv, and the
				// next entry likewise for wlanTran.
				if (entry.getKey().toLowerCase().contains("gbit/s") || entry.getKey().toLowerCase().contains("gbits/s") || entry.getKey().toLowerCase().contains("gbps")) {
					try {
						ii.setValue("wlanResv", "" + (Double.parseDouble(entry.getValue()) * 1000));
					} catch (NumberFormatException e) {
						LOGGER.warn("wlanResv: Cannot parse " + entry.getValue() + " as Double (GBit/s)");
					}

					i++;
					entry = useInterface.get(i);
					try {
						ii.setValue("wlanTran", "" + (Double.parseDouble(entry.getValue()) * 1000));
					} catch (NumberFormatException e) {
						LOGGER.warn("wlanTran: Cannot parse " + entry.getValue() + " as Double (GBit/s)");
					}

					i++;
					entry = useInterface.get(i);
				}

				// Any value containing '%' is taken as the signal level, so "87%" is stored as
				// "87".
				if (entry.getValue().contains("%")) {
					ii.setValue("wlanSignalPegel", entry.getValue().replace("%", ""));
				}

				// On Windows 11, every entry whose value matches a number and a MHz or GHz unit
				// sets wlanBand, so the last matching entry wins.
				if (SystemDetection.isWindows11()) {
					// band value, e.g. "5 GHz", "Bis zu 5 GHz" or "2,4 GHz"
					Matcher m = pBandValue.matcher(entry.getValue());
					if (m.find())
						ii.setValue("wlanBand", m.group(1) + " " + m.group(2));
				}
			}
		}
	}
	
	/**
	 * Walks the netsh wlan show networks mode=bssid output by fixed line offsets. Each SSID line
	 * starts a WlanInformation, and each following BSSID line starts a BssidInformation filled
	 * from the lines after it. Each field is checked and its valid flag cleared when it looks
	 * wrong, and the collected validation errors are sent with the raw output to the report
	 * plugin, if one is registered.
	 */
	protected void parseWifiNetworks(List<String> lines, InterfaceInformation ii) {

		Pattern pBand = Pattern.compile("([-+]?(?:0|[1-9][0-9*]*)(?:[.,][0-9]+)?)(?:.*?)([mMgG][hH]z)");

		List<String> notes = new ArrayList<>();
		WlanInformation wlanInfo;
		BssidInformation bssidInfo;
		String line;
		BssidInformation.WifiMode mode;
		// Returns true once the index is past the last line. Inside the BSSID loop, the break only
		// leaves that loop, so the network is still added without the current BSSID. In the SSID
		// part, it ends the whole parse.
		Function<Integer,Boolean> abort = i -> {
			if(i >= lines.size()) {
				LOGGER.warn("Not enough lines to parse wifi network information, breaking out of wifi network parsing.");
				return true;
			}
			return false;
		};

		for(int i = 0; i<lines.size(); i++) { //parse WIFI output lines
			
			line = lines.get(i).trim();
			
			if (line.startsWith("SSID")) {

				wlanInfo = new WlanInformation();

				line = lines.get(i);
				wlanInfo.setSsid(getSsid(line));

				i++;
				if (abort.apply(i)) {
					break;
				}
				line = lines.get(i);
				mode = getMode(line);

				// From the network type line, three lines are skipped to reach the first BSSID
				// line of the network.
				i+=3;
				if(abort.apply(i)) {
					break;
				}

				// When this loop stops at a non-BSSID line, the outer for loop's i++ steps past
				// that line before looking for the next SSID.
				while(lines.get(i).trim().startsWith("BSSID")) {

					bssidInfo = new BssidInformation();

					line = lines.get(i);
					bssidInfo.setBssid(getBssid(line));
					bssidInfo.setMode(mode);

					i++;
					if (abort.apply(i)) {
						break;
					}

					// A BSSID is valid only when it has exactly six colon-separated parts.
					if(isNullOrEmpty(bssidInfo.getBssid()) || bssidInfo.getBssid().split(":").length != 6) {
						bssidInfo.validBSSID = false;
					}

					if(bssidInfo.getMode() == null) {
						bssidInfo.validMode = false;
					}

					// The connected BSSID is found by an exact, case-sensitive match with the
					// router MAC from parseWlanInterfaces.
					if (bssidInfo.getBssid().equals(ii.getWlanRouterMac())) {
						bssidInfo.setConnectedToBssid(true);
					}

					line = lines.get(i);
					bssidInfo.setSignalPegel(getSignalPegel(line));

					i++;
					if(abort.apply(i)) {
						break;
					}

					try {
						// The signal level must parse as an integer, such as "87". Otherwise it is
						// still stored but flagged invalid.
						Integer.parseInt(bssidInfo.getSignalPegel());
					} catch (Exception e) {
						bssidInfo.validSignalPegel = false;
					}

					bssidInfo.setRadioType(getValue(lines.get(i)));

					i++;
					if(abort.apply(i)) {
						break;
					}

					if(isNullOrEmpty(bssidInfo.getRadioType()) || !bssidInfo.getRadioType().contains("802.11")) {
						bssidInfo.validRadioType = false;
					}

					// A band line is read only on Windows 11 and only when the line starts with
					// "Band". Otherwise this line is read as the channel.
					if (SystemDetection.isWindows11() && lines.get(i).trim().startsWith("Band")) {
						// band value, e.g. "5 GHz", "Bis zu 5 GHz" or "2,4 GHz"
						String value = getValue(lines.get(i));
						Matcher m = pBand.matcher(value);
						if (m.find())
							value = m.group(1) + " " + m.group(2);

						bssidInfo.setBand(value);
						i++;
						if(abort.apply(i)) {
							break;
						}

						if(isNullOrEmpty(bssidInfo.getBand()) || !bssidInfo.getBand().contains("GHz")) {
							bssidInfo.validBand = false;
						}
					}

					bssidInfo.setChannel(getValue(lines.get(i)));

					i++;
					if(abort.apply(i)) {
						break;
					}

					try {
						Integer.parseInt(bssidInfo.getChannel());
					} catch (Exception e) {
						bssidInfo.validChannel = false;
					}

					// Skips the detail lines to reach the next BSSID line. On Windows 11: an
					// optional detail line, four lines when a "BSS" line follows, then four lines
					// when a qos line follows, otherwise two. On other versions: an optional
					// detail line, then two lines.
					if (SystemDetection.isWindows11()) {

						if(lines.get(i).trim().toLowerCase().contains("detail")) {
							i++;
						}
						if(abort.apply(i)) {
							break;
						}
						if(lines.get(i).trim().startsWith("BSS")) {
							i+=4;
						}
						if(abort.apply(i)) {
							break;
						}
						if(lines.get(i).trim().toLowerCase().contains("qos")) {
							i+=4;
						} else {
							i+=2;
						}
						if(abort.apply(i)) {
							break;
						}
					} else {
						if(lines.get(i).trim().toLowerCase().contains("detail")) {
							i++;
						}
						if(abort.apply(i)) {
							break;
						}
						i+=2;
						if(abort.apply(i)) {
							break;
						}
					}

					wlanInfo.getBssidList().add(bssidInfo);

				}

				ii.addWlanInfo(wlanInfo);

			}
			
		}

		// Errors are gathered from every invalid BSSID held by ii, not only from those added in
		// this call.
		ii.getWlanInfo().forEach(wi -> {

			wi.getBssidList().stream().map(bi -> bi.isValid() ? null : bi.getValidationError()).filter(Objects::nonNull).forEach(notes::add);

		});

		if(!notes.isEmpty()) {
			// A report is sent only when at least one BSSID was invalid and a report plugin is
			// registered. It carries the error notes and the full raw command output.
			PluginRegistry.optional(PluginKey.report(),null).ifPresent(s -> s.reportThrowable(ReportService.Source.INTERFACE_INFO_WINDOWS_WIFI_NETWORKS, new PerformanceException("InterfaceInformationTaskWindows.parseWifiNetworks() detected parsing problems."), false, String.join("\n", notes),String.join("\n", lines)));
		}

	}

	private boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private String getValue(String line) {
		String[] tokens = Tokenizer.parse(line,':',true,true);
		// Returns the text after the first colon. A line without a colon-separated value throws
		// IndexOutOfBoundsException.
		return tokens[1];
	}

	private String getSignalPegel(String line) {
		String[] tokens = Tokenizer.parse(line,':',true,true);
		return tokens[1].replace("%", "");
	}

	private String getBssid(String line) {
		String[] tokens = Tokenizer.parse(line,':',true,true);
		// The colon tokenizer splits the MAC itself, so after the "BSSID n" token its six parts
		// are tokens 1 to 6, joined back with ':'.
		return tokens[1].concat(":").concat(tokens[2]).concat(":").concat(tokens[3]).concat(":").concat(tokens[4]).concat(":").concat(tokens[5]).concat(":").concat(tokens[6]);
	}

	private String getSsid(String line) {
		String[] tokens = Tokenizer.parse(line,':',true,true);
		if(tokens.length > 1) {
			return tokens[1];
		} else {
			// A line without a colon returns its only token.
			return tokens[0];
		}
	}

	private BssidInformation.WifiMode getMode(String line) {
		String[] tokens = Tokenizer.parse(line, ':', true, true);
		String mode = tokens.length > 1 ? tokens[1] : tokens[0];
		mode = mode.toLowerCase();
		mode = mode.trim();
		// The value is lowercased and trimmed before the prefix checks, so "Infrastructure" maps
		// to INFRASTRUCTURE, as does an empty value. Anything unrecognised returns null, which
		// parseWifiNetworks flags as an invalid mode.
		if(mode.isEmpty() || mode.startsWith("infra")) {
			return BssidInformation.WifiMode.INFRASTRUCTURE;
		} else if(mode.startsWith("mesh")) {
			return BssidInformation.WifiMode.MESH;
		} else if(mode.startsWith("adhoc")) {
			return BssidInformation.WifiMode.ADHOC;
		} else if(mode.startsWith("ap")) {
			return BssidInformation.WifiMode.AP;
		}
		return null;
	}
	
	/**
	 * Returns the object built by the latest execute call, or null before the first one.
	 */
	public InterfaceInformation getInterfaceInformation() {
		return ii;
	}
}
