/*
 * Gathers the macOS network state for a speed test by running command-line tools and merging their
 * output into one InterfaceInformation. execute() asks route for the IPv4 and IPv6 default
 * gateways and the outgoing interface, then asks ifconfig for that interface's addresses and link
 * speed, then parses system_profiler JSON for adapters and WLAN details. It then takes the gateway
 * MAC from arp, nearby networks from the airport tool when none were found yet, and the DNS server
 * from nslookup. The steps run in a fixed order because later steps read values set by earlier
 * ones, such as defaultGatewayIpv4, networkDeviceId and wlanConnectedSSID. When a command's stdout
 * cannot be read, execute() logs the failure and treats the output as empty.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

/**
 * Implementation for mac os x
 */
public class InterfaceInformationTaskMacOs extends InterfaceInformationTaskShared {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskMacOs.class.getName());

    /**
     * Cleared at the start of every execute() and given exactly one entry at its end, so it is
     * empty before the first run or if a run stops early.
     */
    private final List<InterfaceInformation> interfaceInformation = new ArrayList<>();     // only one item ;-)

    /**
     * Stores the flag in the field inherited from InterfaceInformationTaskShared.
     */
    public InterfaceInformationTaskMacOs(Boolean isRefSerIpv6) {
        this.isRefSerIpv6 = isRefSerIpv6;
    }

    @Override
    public void execute() {
        // Clearing first keeps repeated runs from piling up results, so index 0 always refers to
        // the latest run.
        interfaceInformation.clear();

        // Stays empty when route is missing or prints no interface line, and is then passed to
        // ifconfig as an empty argument.
        String interfaceName = "";
        InterfaceInformation ii = new InterfaceInformation(interfaceName);     // only one item ;-)

        checkVPN(ii);


        Pattern patternIpv4 = Pattern.compile("inet ((\\d{1,3}\\.){3}\\d{1,3})");
        // The hex run must be followed directly by " prefixlen", so a zoned address like
        // "fe80::1%en0 prefixlen 64" does not match, while "inet6 2001:db8::5 prefixlen 64" yields
        // "2001:db8::5". The last matching line wins.
        Pattern patternIpv6 = Pattern.compile("inet6 ([0-9a-f:]+) prefixlen");
        // For "media: autoselect (1000baseT <full-duplex>)" group 1 is "1000".
        Pattern patternSpeed = Pattern.compile("((\\d{1,5}))baseT");

        //
        // route -n get 8.8.8.8
        // route -n get -inet6 2001:4860:4860::8888
        //

        Optional<String> routeCommand = OsCommandTask.findUnixCommand("route");
        if (routeCommand.isPresent()) {
            // -n keeps addresses numeric, and LANG=EN keeps the labels in English so that the
            // "gateway" and "interface" keys below match.
            OsCommandTask task = new OsCommandTask(routeCommand.get(), "-n", "get", "8.8.8.8");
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
                String[] tokens = Tokenizer.parse(line, ':', true, true);
                if ("gateway".equals(tokens[0])) {
                    ii.setValue("defaultGatewayIpv4", tokens[1]);
                } else if ("interface".equals(tokens[0])) {
                    interfaceName = tokens[1];
                }
            }

            //
            // IPv6 gateway
            //
            task = new OsCommandTask("route", "-n", "get", "-inet6", "2001:4860:4860::8888");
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
                String[] tokens = Tokenizer.parse(line, ' ', true, true);
                if ("gateway:".equals(tokens[0])) {
                    // A link-local IPv6 gateway carries a zone suffix such as "fe80::1%en0". The
                    // stored address drops everything from '%' onwards, a gateway without one is
                    // stored whole, and the Raw key keeps the full token.
                    ii.setValue("defaultGatewayIpv6", tokens[1].split("%")[0]);
                    ii.setValue("defaultGatewayIpv6Raw", tokens[1]);
                } else if ("interface:".equals(tokens[0])) {
                    interfaceName = tokens[1];
                }
            }
            // networkDeviceId is set only when route exists; parseWlanData later uses it to pick
            // the matching wireless interface.
            ii.setValue("networkDeviceId", interfaceName);
        }

        //
        // ifconfig en0
        //
        Optional<String> ifconfigCommand = OsCommandTask.findUnixCommand("ifconfig");
        if (ifconfigCommand.isPresent()) {
            OsCommandTask task = new OsCommandTask(ifconfigCommand.get(), interfaceName);
            task.getEnvironment().put("LANG", "EN");
            task.execute();
            List<String> lines;
            try {
                lines = task.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                lines = new ArrayList<>();
            }
            // Each line is tested against all three patterns, and a later match for the same key
            // overwrites an earlier one.
            for (String line : lines) {
                line = line.trim();
                Matcher m = patternIpv4.matcher(line);
                if (m.find()) {
                    ii.setValue("ipv4Address", m.group(1));
                }

                m = patternIpv6.matcher(line);
                if (m.find()) {
                    ii.setValue("ipv6Address", m.group(1));
                }

                m = patternSpeed.matcher(line);
                if (m.find()) {
                    try {
                        ii.setValue("speed", m.group(1));
                    } catch (NumberFormatException e) {
                        LOGGER.debug("Could not get Speed from ifconfig, ...");
                    }
                }
            }
        }

        // Must run before the system_profiler step, because parseNetworkAdapter compares each
        // adapter MAC with ii.getMacAddress().
        updateMacAddress(ii);

        //
        // "system_profiler", "-json", "-detailLevel", "full", "SPNetworkLocationDataType", "SPNetworkDataType", "SPNetworkVolumeDataType", "SPEthernetDataType", "SPAirPortDataType"
        //
        Optional<String> sysProfCommand = OsCommandTask.findUnixCommand("system_profiler");
        if (sysProfCommand.isPresent()){
            // One call requests all five data types, so a single JSON document feeds both
            // parseNetworkAdapter and parseWlanData.
            OsCommandTask task = new OsCommandTask("system_profiler", "-json", "-detailLevel", "full",
                    "SPNetworkLocationDataType", "SPNetworkDataType", "SPNetworkVolumeDataType", "SPEthernetDataType", "SPAirPortDataType");
            task.getEnvironment().put("LANG", "EN");
            task.execute();
            List<String> lines;
            try {
                lines = task.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                lines = new ArrayList<>();
            }
            // Blank lines are removed first so that the check below looks at the last line with
            // content. If that line does not end with '}', one brace is appended before parsing.
            lines = lines.stream().filter(l -> !l.trim().isEmpty()).toList();
            String json = String.join("\n", lines);
            if (!lines.isEmpty() && !lines.get(lines.size()-1).endsWith("}")) {
                LOGGER.warn("Missing closing '}'. Appending it manually!");
                json = json + "}";      // somehow, ... sometimes the closing '}' doesn't show...
            }

            // Adapters are parsed before WLAN data. parseWlanData sets wlanConnectedSSID and
            // wlanSignalPegel, which the airport fallback and the signal bucketing below read.
            parseNetworkAdapter(json, ii);
            parseWlanData(json, ii);
        }

        //
        // Get DefaultGateway MacAddress
        //
        Optional<String> arpCommand = OsCommandTask.findUnixCommand("arp");
        if (arpCommand.isPresent()) {
            OsCommandTask task = new OsCommandTask(arpCommand.get(), "-a");
            task.getEnvironment().put("LANG", "EN");
            // The timeout is raised to 45 seconds for this command only.
            task.setSingleProcessTimeoutSeconds(45);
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
                String[] tokens = Tokenizer.parse(line, ' ', true, true);

                if (tokens.length >= 4) {
                    if (tokens[1].equals("(" + ii.getDefaultGatewayIpv4() + ")")) {
                        ii.setValue("defaultGatewayMac", tokens[3]);
                    }
                }

            }
        }

        //
        // Calculate WLAN Signal Strength
        //
        if (ii.isWlanMeasurement()) {
            try {
                String key = "wlanSignalPegel";
                // Parsing a missing value throws NullPointerException, and parsing a non-number
                // throws NumberFormatException. Both are caught below and leave the value
                // unchanged.
                int strength = Integer.parseInt(ii.getWlanSignalPegel());
                // A value of 0 or more is already the 0..100 score from system_profiler and is
                // kept; only a dBm value is bucketed.
                if (strength >= 0) {
                    ii.setValue(key, String.valueOf(strength));
                } else if (strength >= -50) {
                    ii.setValue(key, "100");
                } else if (strength >= -67) {
                    ii.setValue(key, "80");
                } else if (strength >= -70) {
                    ii.setValue(key, "60");
                } else if (strength >= -80) {
                    ii.setValue(key, "40");
                } else if (strength >= -90) {
                    ii.setValue(key, "20");
                } else {
                    ii.setValue(key, "0");
                }
            } catch (NumberFormatException | NullPointerException e) {
                LOGGER.debug("Could not get wlanSignalPegel, ...");
            }
        }

        // The airport scan runs only when system_profiler gave no list of local networks.
        if (ii.getWlanInfo().isEmpty()) {
            // print SSID/BSSID of AP on different channels
            // "/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport", "-s"
            Optional<String> findFile = OsCommandTask.findUnixFile("/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport");
            if (findFile.isPresent()) {
                OsCommandTask task = new OsCommandTask("/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport", "-s");
                task.getEnvironment().put("LANG", "EN");
                task.execute();
                List<String> lines;
                try {
                    lines = task.getStdoutLines();
                } catch (PerformanceException e) {
                    LOGGER.error(e.getMessage(), e);
                    lines = new ArrayList<>();
                }
                // Group 1 is the SSID, group 2 an optional six-pair BSSID, and group 4 the RSSI
                // digits without the minus sign. Group 5 is the channel with an optional
                // ",+1"/",-1" suffix, and an uppercase column must follow. For "MyNet
                // aa:bb:cc:dd:ee:ff -58  36,+1  Y  US WPA2" this gives "MyNet", the BSSID, "58"
                // and "36,+1".
                Pattern airportPattern = Pattern.compile("(.*)\\s((\\p{XDigit}{2}:){5}\\p{XDigit}{2})?\\s-(\\d*)\\s*(\\d*(?:,[-+]?\\d+)?)\\s+[A-Z]");
                for (String line : lines) {
                    Matcher m = airportPattern.matcher(line);
                    if (m.find()) {
                        String ssid = m.group(1).trim();

                        // Networks are grouped by SSID, so several lines for one SSID add BSSIDs
                        // to the same WlanInformation.
                        Optional<WlanInformation> found = ii.getWlanInfo().stream().filter(i -> i.getSsid().equals(ssid)).findFirst();
                        WlanInformation wlanInfo = found.orElseGet(() -> {
                            WlanInformation i = new WlanInformation();
                            i.setSsid(ssid);
                            return i;
                        });

                        BssidInformation bssidInfo = new BssidInformation();
                        if (m.group(2) != null) {
                            bssidInfo.setBssid(m.group(2).trim());
                        }
                        // A BSSID equal to the router MAC marks the connection directly. Otherwise
                        // any BSSID of the connected SSID is marked.
                        if (bssidInfo.getBssid() != null && bssidInfo.getBssid().equals(ii.getWlanRouterMac())) {
                            bssidInfo.setConnectedToBssid(true);
                        } else if (wlanInfo.getSsid().equals(ii.getValue("wlanConnectedSSID"))) {   // only set this if bssid isn't given
                            bssidInfo.setConnectedToBssid(true);
                        }
                        // The one-argument overload multiplies by -1, so "58" is scored as -58
                        // dBm.
                        bssidInfo.setSignalPegel(calculateSignalPegel(m.group(4).trim()));
                        bssidInfo.setRadioType("");
                        bssidInfo.setChannel(m.group(5).trim());
                        wlanInfo.getBssidList().add(bssidInfo);

                        // Only a newly created WlanInformation is added, so repeated SSIDs do not
                        // create duplicate entries.
                        if (!found.isPresent()) {
                            ii.addWlanInfo(wlanInfo);
                        }
                    }
                }
            }
        }

        if (ii.isWlanMeasurement()) {
            // For WLAN measurements the link speed from ifconfig is replaced by the wlanResv rate,
            // which comes from spairport_network_rate.
            ii.setValue("speed", ii.getWlanResv());     // set bandwidth to wlan bandwidth
        }

        //
        // Get the DNS record "nslookup google.com"
        //
        Optional<String> nslookupCommand = OsCommandTask.findUnixCommand("nslookup");
        if (nslookupCommand.isPresent()) {
            // Set before the task is built because the task reads it back through
            // getDnsTestServer() as the lookup target.
            ii.setValue("dnsTestServer", "google.com");

            OsCommandTask task = new OsCommandTask(nslookupCommand.get(), ii.getDnsTestServer());
            task.getEnvironment().put("LANG", "EN");
            task.execute();
            List<String> lines;
            try {
                lines = task.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                lines = new ArrayList<>();
            }
            // The returned pair holds the server name as its key and the IP address as its value.
            // If nothing is parsed, both DNS fields stay unset.
            getServerAndAddressFromNslookup(lines).ifPresent(serverAndAddress -> {
                ii.setValue("dnsServerName", serverAndAddress.getKey());
                ii.setValue("dnsServerIpAddress", serverAndAddress.getValue());
            });
        }

        // Added only at the very end, so getInterfaceInformation() returns null if this run
        // stopped early.
        interfaceInformation.add(ii);
    }

    /**
     * Builds adapters from the network-location services, enriches them from the network and
     * ethernet sections, and checks each one's UP flag with ifconfig. Only adapters that have a
     * MAC are appended to ii. If the JSON cannot be parsed, the error is logged and nothing is
     * added.
     */
    protected void parseNetworkAdapter(String json, InterfaceInformation ii) {
        try {
            Optional<String> ifconfig = OsCommandTask.findUnixCommand("ifconfig");
            Function<Map<String, Object>, List<NetworkAdapter>> processMap = (map) -> {
                List<NetworkAdapter> adapterList = new ArrayList<>();
                // A missing section is replaced by an empty list, so the loops below simply do
                // nothing for it.
                List<Map<String, Object>> ethData = map.containsKey("SPEthernetDataType") ? (List) map.get("SPEthernetDataType") : Collections.EMPTY_LIST;
                List<Map<String, Object>> nwData = map.containsKey("SPNetworkDataType") ? (List) map.get("SPNetworkDataType") : Collections.EMPTY_LIST;
                List<Map<String, Object>> nwLoc = map.containsKey("SPNetworkLocationDataType") ? (List) map.get("SPNetworkLocationDataType") : Collections.EMPTY_LIST;
                for (Map<String, Object> entry : nwLoc) {
                    if (entry.containsKey("spnetworklocation_services")) {
                        List<Map<String, Object>> services = (List) entry.get("spnetworklocation_services");
                        for (Map<String, Object> device : services) {
                            // Empty service maps are skipped, and adapters without a BSD device
                            // name are dropped, because later lookups match on that name.
                            if (device.isEmpty()) {
                                continue;
                            }
                            NetworkAdapter adapter = processNwLocationService(device);
                            if (adapter.getName() != null && !adapter.getName().isEmpty()) {
                                adapterList.add(adapter);
                            }
                        }
                    }
                }

                // processNwDataType needs the types set by processNwLocationService. The ethernet
                // pass runs after it and overrides the device name and driver where data exists.
                processNwDataType(adapterList, nwData);
                processEthDataType(adapterList, ethData);
                if (ifconfig.isPresent()) {
                    for (NetworkAdapter adapter : adapterList) {
                        OsCommandTask status = new OsCommandTask("ifconfig", adapter.getName());
                        try {
                            status.getEnvironment().put("LANG", "EN");
                            status.execute();
                            boolean up = false;
                            List<String> lines = status.getStdoutLines();
                            // The first ifconfig line carries the flags, as in "en0:
                            // flags=8863<UP,BROADCAST,...>", and a plain substring test for "UP"
                            // is used on it.
                            if (!lines.isEmpty() && lines.get(0).contains("UP")) {
                                up = true;
                            }
                            adapter.setUp(up);
                        } catch (Exception e1) {
                            // A failed check leaves the adapter's up state unchanged, and the
                            // connected flag below is still computed.
                            LOGGER.error("Couldn't check status for '" + adapter.getName() + "': " + e1.getMessage(), e1);
                        }
                        // An adapter counts as connected when its MAC matches the interface MAC,
                        // ignoring case. This check runs only when ifconfig exists.
                        adapter.setConnected(adapter.getMac() != null && adapter.getMac().equalsIgnoreCase(ii.getMacAddress()));
                    }
                }

                // Adapters without a MAC are filtered out only at the end, after they have been
                // queried.
                return adapterList.stream().filter((adapter) -> adapter.getMac() != null).collect(Collectors.toList());
            };

            Map<String, Object> root = Jackson.jsonMapper().readValue(json, new TypeReference<>() {});
            ii.getNetworkAdapterList().addAll(processMap.apply(root));
        } catch (JacksonException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Maps one service entry to an adapter. "Ethernet" and "Bridge" are compared ignoring case,
     * and any type containing "IEEE80211" counts as WLAN. Any other type becomes UNKNOWN, and an
     * entry with no type key leaves the type unset.
     */
    private NetworkAdapter processNwLocationService(Map<String, Object> device) {
        NetworkAdapter adapter = new NetworkAdapter();
        if (device.containsKey("bsd_device_name")) {adapter.setName((String) device.get("bsd_device_name"));}
        if (device.containsKey("hardware_address")) {adapter.setMac((String) device.get("hardware_address"));}
        if (device.containsKey("type")) {
            String typeStr = (String) device.get("type");
            NetworkAdapterType type = NetworkAdapterType.UNKNOWN;
            if (typeStr.equalsIgnoreCase("Ethernet")) {
                type = NetworkAdapterType.ETHERNET;
            } else if (typeStr.equalsIgnoreCase("Bridge")) {
                type = NetworkAdapterType.BRIDGE;
            } else if (typeStr.contains("IEEE80211")) {
                type = NetworkAdapterType.WLAN;
            }
            adapter.setType(type);
        }

        if (device.containsKey("_name")) {adapter.setDeviceName((String) device.get("_name"));}

        return adapter;
    }

    /**
     * Matches network data to adapters by its "interface" value. Only WLAN adapters take their
     * driver from "hardware". An adapter with no matching entry is logged and left as it is.
     */
    private void processNwDataType(List<NetworkAdapter> adapterList, List<Map<String, Object>> nwData){
        for (NetworkAdapter adapter : adapterList) {
            Map<String, Object> data = nwData.stream().filter((map) -> map.containsKey("interface") && map.get("interface").equals(adapter.getName())).findFirst().orElse(null);
            if (data == null) {
                LOGGER.warn("Couldn't find network data for adapter " + adapter.getName() + "(" + adapter.getMac() + ")!");
            } else {
                if (adapter.getType() == NetworkAdapterType.WLAN) {
                    adapter.setDeviceDriver((String) data.getOrDefault("hardware", null));
                }
            }
        }
    }

    /**
     * Ethernet entries are joined to adapters by spethernet_BSD_Device_Name. Entries without that
     * name, or without a matching adapter, are logged and skipped. Firmware is always reset to
     * null.
     */
    private void processEthDataType(List<NetworkAdapter> adapterList, List<Map<String, Object>> ethData) {
        for (Map<String, Object> data : ethData) {
            String name = (String) data.get("spethernet_BSD_Device_Name");
            if (name == null) {
                LOGGER.warn("Couldn't find name for ethernet data!");
                continue;
            }

            NetworkAdapter adapter = adapterList.stream().filter((a) -> name.equals(a.getName())).findFirst().orElse(null);
            if (adapter == null) {
                LOGGER.warn("Couldn't find adapter for ethernet data with name '" + name + "'!");
                continue;
            }
            if (data.containsKey("_name")) {adapter.setDeviceName((String) data.get("_name"));}
            if (data.containsKey("spethernet_driver")) {adapter.setDeviceDriver((String) data.get("spethernet_driver"));}
            if (data.containsKey("spethernet_revision-id")) {adapter.setDeviceDriverVersion((String) data.get("spethernet_revision-id"));}
            if (data.containsKey("spethernet_vendor-id")) {adapter.setDeviceVendor((String) data.get("spethernet_vendor-id"));}
            adapter.setDeviceFirmware(null);
        }
    }

    /**
     * The -1 multiplier turns the airport tool's unsigned RSSI digits into negative dBm.
     */
    private String calculateSignalPegel(String pegel) {
        return calculateSignalPegel(pegel, -1);
    }

    /**
     * pegel must be an integer string, or Integer.parseInt throws NumberFormatException. Values
     * inside the -30..-90 range are rounded with Math.round on floats, so -71 gives 47.5, which
     * rounds to 48.
     */
    private String calculateSignalPegel(String pegel, int mult) {
        // The score is piecewise linear through fixed points: -30 dBm is 100, -67 is 75, -70 is
        // 50, -80 is 25 and -90 is 0. For example, -50 gives 75 + (-17 * -0.6756757) = 86.49,
        // which rounds to 86.
        int dbm = Integer.parseInt(pegel) * mult;
        if (dbm >= -30) {
            pegel = String.valueOf(100);
        } else if (dbm >= -67 && dbm < -30) {
            pegel = String.valueOf(Math.round(75f + ((-67f - dbm) * -0.6756757f)));
        } else if (dbm >= -70 && dbm < -67) {
            pegel = String.valueOf(Math.round(50f + ((-70f - dbm) * -8.333333f)));
        } else if (dbm >= -80 && dbm < -70) {
            pegel = String.valueOf(Math.round(25f + ((-80f - dbm) * -2.5f)));
        } else if (dbm >= -90 && dbm < -80) {
            pegel = String.valueOf(Math.round(0f + ((-90f - dbm) * -2.5f)));
        } else {
            pegel = String.valueOf(0);
        }
        return pegel;
    }

    /**
     * Reads the SPAirPortDataType section. For each entry that lists interfaces, it picks the one
     * whose _name equals networkDeviceId, or else the first non-empty interface. If
     * networkDeviceId is null, no name matches and the first non-empty one is used. JSON errors
     * are logged and nothing is set.
     */
    protected void parseWlanData(String json, InterfaceInformation ii) {
        try {
            Consumer<Map<String, Object>> processMap = (map) -> {
                List<Map<String, Object>> airport = map.containsKey("SPAirPortDataType") ? (List) map.get("SPAirPortDataType") : Collections.EMPTY_LIST;
                if (airport.isEmpty()) {
                    // No airport device -> return
                    return;
                }
                for (Map<String, Object> entry : airport) {
                    if (entry.containsKey("spairport_airport_interfaces")) {
                        List<Map<String, Object>> interfaces = (List) entry.get("spairport_airport_interfaces");
                        String ifaceName = ii.getValue("networkDeviceId");
                        Optional.ofNullable(map.get("_name")).map(Object::toString).ifPresent((v) -> ii.setValue("interfaceName", v));
                        Map<String, Object> iface = interfaces.stream().filter((i) -> !i.isEmpty()).filter((i) -> i.get("_name").equals(ifaceName))
                                .findFirst().orElseGet(() -> interfaces.stream().filter((i) -> !i.isEmpty()).findFirst().orElse(Collections.emptyMap()));
                        if (!iface.isEmpty()) {
                            processWlanInterfaceData(ii, iface);
                        }
                    }
                }
            };

            Map<String, Object> root = Jackson.jsonMapper().readValue(json, new TypeReference<>() {});
            processMap.accept(root);
        } catch (JacksonException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Copies card and connection details into ii, then records each visible network as a BSSID
     * entry grouped by SSID.
     */
    private void processWlanInterfaceData(InterfaceInformation ii, Map<String, Object> map) {
        Optional.ofNullable(map.get("_name")).map(Object::toString).ifPresent((v) -> ii.setValue("interfaceName", v));
        Optional.ofNullable(map.get("spairport_wireless_card_type")).map(Object::toString).ifPresent((v) -> ii.setValue("wlanChip", v));
        Optional.ofNullable(map.get("spairport_wireless_mac_address")).map(Object::toString).ifPresent((v) -> ii.setValue("wlanMac", v));
        if (map.containsKey("spairport_current_network_information")) {
            Map<String, Object> connectedWlan = (Map) map.get("spairport_current_network_information");
            Optional.ofNullable(connectedWlan.get("_name")).map(Object::toString).ifPresent((v) -> ii.setValue("wlanConnectedSSID", v));
            Optional.ofNullable(connectedWlan.get("spairport_network_phymode")).map(Object::toString).ifPresent((v) -> ii.setValue("wlanRadioType", v));
            Optional.ofNullable(connectedWlan.get("spairport_network_channel")).map(Object::toString).ifPresent((v) -> {
                // "149 (5GHz, 80MHz)" splits into "149", "(5GHz," and "80MHz)", giving channel
                // "149" and width "80MHz" once the ")" is removed.
                String[] s = v.split(" ");

                ii.setValue("wlanChannel", s[0]);
                if (s.length > 2) {
                    ii.setValue("wlanChannelWidth", s[2].endsWith(")") ? s[2].substring(0, s[2].length()-1) : s[2]);
                }
            });
            Optional.ofNullable(connectedWlan.get("spairport_network_rate")).map(Object::toString).ifPresent((v) -> {
                ii.setValue("wlanResv", v);
                ii.setValue("wlanTran", v);
            });
            Optional.ofNullable(connectedWlan.get("spairport_signal_noise")).map(Object::toString).ifPresent((v) -> {
                // "-58 dBm / -92 dBm" gives signal "-58", which is stored as the score 81, and
                // noise "-92". Because the score is already 0..100, execute() keeps it unchanged.
                String[] s = v.trim().split(" / ");
                ii.setValue("wlanSignalPegel", calculateSignalPegel(s[0].trim().split(" ")[0], 1));
                if (s.length > 1) {
                    ii.setValue("wlanSignalNoise", s[1].trim().split(" ")[0]);
                }
            });
        }

        // The list of other local networks is preferred. The list of local networks is used only
        // when the first key is absent.
        List<Map<String, Object>> wirelessNetworks = null;
        if (map.containsKey("spairport_airport_other_local_wireless_networks")) {
            wirelessNetworks = (List<Map<String, Object>>) map.get("spairport_airport_other_local_wireless_networks");
        } else if (map.containsKey("spairport_airport_local_wireless_networks")) {
            wirelessNetworks = (List<Map<String, Object>>) map.get("spairport_airport_local_wireless_networks");
        }

        // The counter starts at zero for each call, so placeholder BSSIDs are unique only within
        // this interface's list: 00:00:00:00:00:00, then ...:01, and so on.
        long macCounter = 0L;
        if (wirelessNetworks != null && !wirelessNetworks.isEmpty()) {
            // "36 (5GHz, 80MHz)" gives channel "36" and band "5GHz". A "2GHz" band is rewritten to
            // "2.4GHz".
            Pattern pChannelBandWidth = Pattern.compile("(\\d+)\\s+\\((\\d+[.,]?\\d*GHz),\\s(\\d+MHz)\\)");
            // "-61 dBm / -94 dBm" gives group 1 "-61", which is scored with multiplier 1.
            Pattern pSignalNoise = Pattern.compile("([+-]?\\d+)\\sdBm\\s+\\/\\s+([+-]?\\d+)\\sdBm");
            for (Map<String, Object> entry : wirelessNetworks) {
                String ssid = entry.get("_name").toString();

                Optional<WlanInformation> found = ii.getWlanInfo().stream().filter(i -> i.getSsid().equals(ssid)).findFirst();
                WlanInformation wlanInfo = found.orElseGet(() -> {
                    WlanInformation i = new WlanInformation();
                    i.setSsid(ssid);
                    return i;
                });

                BssidInformation bssidInfo = new BssidInformation();
                // no real BSSID available, use a generated placeholder
                bssidInfo.setBssid(longToMac(macCounter++));
                bssidInfo.setIsRealBSSID(false);
                Object cbw = entry.get("spairport_network_channel");
                if (cbw != null) {
                    Matcher m = pChannelBandWidth.matcher(cbw.toString());
                    if (m.find()) {
                        bssidInfo.setChannel(m.group(1));
                        String band = m.group(2);
                        if (band.equals("2GHz")) {
                            band = "2.4GHz";
                        }
                        bssidInfo.setBand(band);
                    }
                }
                Object phyMode = entry.get("spairport_network_phymode");
                if (phyMode != null) {
                    bssidInfo.setRadioType(phyMode.toString());
                }
                Object sn = entry.get("spairport_signal_noise");
                if (sn != null) {
                    Matcher m = pSignalNoise.matcher(sn.toString());
                    if (m.find()) {
                        bssidInfo.setSignalPegel(calculateSignalPegel(m.group(1), 1));
                    }
                }

                // No real BSSID is available here, so every entry of the connected SSID is marked
                // as connected.
                if (wlanInfo.getSsid().equals(ii.getValue("wlanConnectedSSID"))) {
                    bssidInfo.setConnectedToBssid(true);
                }

                wlanInfo.getBssidList().add(bssidInfo);
                if (!found.isPresent()) {
                    ii.addWlanInfo(wlanInfo);
                }
            }
        }
    }

    /**
     * Formats the value as at least 12 uppercase hex digits and splits after every second
     * character using the \G lookbehind, so 10 becomes "00:00:00:00:00:0A".
     */
    private String longToMac(long mac) {
        return String.join(":", Arrays.asList(String.format("%012X", mac).split("(?<=\\G.{2})")));
    }


    /**
     * Returns null before the first execute() or after a run that did not finish.
     */
    public InterfaceInformation getInterfaceInformation() {
        if (interfaceInformation.isEmpty()) {
            return null;
        }
        return interfaceInformation.get(0);
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this task.
     */
    public List<InterfaceInformation> getInterfaceInformations() {
        return interfaceInformation;
    }


    /**
     * Returns null when the pattern has no groups or does not match. The group index must not
     * exceed the pattern's group count.
     */
    private String find(String string, Pattern pattern, int group) {
        Matcher m = pattern.matcher(string);
        if (m.groupCount() == 0)
            return null;

        if (m.find()) {
            return m.group(group);
        }
        return null;
    }





    /**
     * Pairs a compiled pattern with the capture group to read from it. The one-argument
     * constructor uses group 1.
     */
    private static class ParsingDescriptor {

        private final Pattern pattern;
        private final int group;

        public ParsingDescriptor(String pattern, int group) {
            this.pattern = Pattern.compile(pattern);
            this.group = group;
        }

        public ParsingDescriptor(String pattern) {
            this(pattern, 1);
        }

        public Pattern getPattern() {
            return pattern;
        }

        public int getGroup() {
            return group;
        }
    }
}
