/*
 * Collects details about the Linux machine's default network interface into one
 * InterfaceInformation object. execute first reads the kernel routing tables to pick the interface
 * and its IPv4 and IPv6 gateways. It then runs external tools (lshw, arp, ethtool, lspci,
 * iwconfig, then iw or nmcli, and finally resolvectl or nslookup) and parses their output into
 * named values. Every helper writes into the shared interfaceInformation field, so each one
 * depends on execute having created that object first. Tools are launched through
 * createEnglishTask so that their output uses the English labels the regular expressions look for.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

public class InterfaceInformationTaskLinux extends InterfaceInformationTaskShared {

  private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
      .getLogger(InterfaceInformationTaskLinux.class.getName());

  /**
   * Maps a value key to the pattern and capture group used to read it from iwconfig output. The
   * map is a HashMap, so keys are tried in no fixed order. wlanResv and wlanTran share one
   * pattern, so both always receive the same text.
   */
  private static final Map<String, ParsingDescriptor> IWCONFIG_PARSING_DESCRIPTORS = new HashMap<>();

  /**
   * Root of the sysfs tree that getPciId follows to find an interface's PCI device.
   */
  private static final String SYSFS_NET_PATH = "/sys/class/net";
  /**
   * For lspci lines of wired adapters; group 1 is everything after the controller label.
   */
  private static final String INTERFACE_MANUFACTURER_REGEX = ".*Ethernet controller: (.+)";
  /**
   * For lspci lines of wireless adapters; used instead of the wired pattern when getManufacturer
   * is called with wlan true.
   */
  private static final String WLAN_MANUFACTURER_REGEX = ".*Network controller: (.+)";
  
  /**
   * Key-to-pattern map for ethtool output, applied by parseLines in the same way as the iwconfig
   * map.
   */
  private static final Map<String, ParsingDescriptor> ETHTOOL_PARSING_DESCRIPTORS = new HashMap<>();

  /**
   * Stays null until execute creates it, and getInterfaceInformation returns null before then. All
   * fill and parse helpers write into this object.
   */
  private InterfaceInformation interfaceInformation;
  /**
   * Must not be null, because it is unboxed in execute and in fillIwInformationWithRoot.
   */
  private final Boolean rootAccess;

  /**
   * Matches the header line that opens each BSS block in an iw scan; group 1 is the MAC, which
   * also keys the scan cell.
   */
  private static final String IWLIST_BSSID_REGEX = "^BSS\\s((\\p{XDigit}{2}:){5}\\p{XDigit}{2}).*";
  private static final String IWLIST_SSID_REGEX = ".*SSID:\\s(.*)";
  private static final String IWLIST_CHANNEL_REGEX = ".*primary channel:\\s(.*)";
  /**
   * Captures the token after "signal:" only when a space follows it. For example, "signal: -52.00
   * dBm" yields "-52.00".
   */
  private static final String IWLIST_QUALITY_REGEX = ".*signal:\\s(\\S+) ";

  static {
    ETHTOOL_PARSING_DESCRIPTORS.put("linkDetected", new ParsingDescriptor("Link detected: (\\w+)"));
    // Keeps only the digits before the unit. For example, "\tSpeed: 1000Mb/s" yields "1000".
    ETHTOOL_PARSING_DESCRIPTORS.put("speed", new ParsingDescriptor("^\\s*Speed:\\s(\\d+)\\S*$"));
    // Allows a value of up to two words, so that "Port: Twisted Pair" yields "Twisted Pair".
    ETHTOOL_PARSING_DESCRIPTORS.put("port", new ParsingDescriptor("Port: (\\S+ ?\\S*)"));

    IWCONFIG_PARSING_DESCRIPTORS.put("wlanRouterMac", new ParsingDescriptor("Access Point: ((\\p{XDigit}{2}:){5}\\p{XDigit}{2})"));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanRadioType", new ParsingDescriptor("IEEE (\\S+)"));
    // Reads "Bit Rate=433.3 Mb/s   Tx-Power" as "433.3", with "Mb/s" going to the unit key on the
    // next line.
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanResv", new ParsingDescriptor("Bit Rate=(.*?) "));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanResvUnit", new ParsingDescriptor("Bit Rate=.*? (.*?)\\s+"));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanTran", new ParsingDescriptor("Bit Rate=(.*?) "));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanTranUnit", new ParsingDescriptor("Bit Rate=.*? (.*?)\\s+"));
    // Both entries share one pattern and pick different groups. "Link Quality=56/70" stores 56 in
    // wlanSignalPegel1 and 70 in wlanSignalPegel2, which execute later turns into a percentage.
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalPegel1", new ParsingDescriptor(".*Link Quality=(\\d+)/(\\d+)", 1));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalPegel2", new ParsingDescriptor(".*Link Quality=(\\d+)/(\\d+)", 2));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalLevel", new ParsingDescriptor(".*Signal level=(\\S+) ", 1));
    IWCONFIG_PARSING_DESCRIPTORS.put("wlanFrequency", new ParsingDescriptor(".*Frequency:(\\S+) ", 1));
  }

  /**
   * Only stores the two flags; no commands run until execute is called.
   */
  public InterfaceInformationTaskLinux(Boolean isRefSerIpv6, Boolean rootAccess) {
    this.isRefSerIpv6 = isRefSerIpv6;
    this.rootAccess = rootAccess;
  }

  /**
   * Order matters here. The IPv4 route decides the interface and the IPv6 pass only looks at that
   * interface. The MAC comes before lshw parsing because adapters are marked connected by MAC.
   * iwconfig must fill the router MAC before the iw scan can flag the connected BSSID.
   */
  @Override
  public void execute() {
    try {
      // A one-element array lets the lambda update the best metric seen so far, since captured
      // locals must be effectively final.
      int[] lastMetric = {Integer.MAX_VALUE};
      Files.readAllLines(Paths.get("/proc/net/route"), StandardCharsets.UTF_8).forEach(line -> {
        // In the kernel's /proc/net/route format, column 0 is the interface, 1 the destination, 2
        // the gateway and 6 the metric, all written in hex.
        String[] tokens = Tokenizer.parse(line.trim(), '\t', true, true);
        if (tokens.length < 3 || tokens[0].equals("lo") || !tokens[1].equals("00000000") || tokens[2].equals("00000000")) {
          // No default route
          return;
        }
        String gateway = tokens[2];
        int metric = Integer.parseInt(tokens[6]);
        // A default route with a higher or equal metric than an earlier one is skipped, so it
        // does not replace the interface of the better route.
        if (lastMetric[0] <= metric) {
          return;
        }
        // A better route replaces the whole object, so values collected for a worse route's
        // interface are dropped.
        interfaceInformation = new InterfaceInformation(tokens[0]);
        // The kernel writes the gateway as little-endian hex. For example, "0101A8C0" splits into
        // 01,01,A8,C0, is reversed to C0,A8,01,01, and becomes 192.168.1.1.
        if (gateway.length() == 8) {
          List<String> list = splitIntoChunks(gateway, 2, true);
          String ip = String.join(".", list.stream()
            .map(v -> Integer.parseInt(v, 16))
            .map(String::valueOf)
            .toList());
          if (lastMetric[0] > metric) {
            LOGGER.debug("New default gateway found: " + ip + " - metric " + metric);
            interfaceInformation.setValue("defaultGatewayIpv4", ip);
            lastMetric[0] = metric;
          }
        }
        try {
          // If the interface has several IPv4 or global IPv6 addresses, each one overwrites the
          // previous, so the last one enumerated is kept.
          NetworkInterface.getByName(interfaceInformation.getInterfaceName()).getInetAddresses().asIterator().forEachRemaining(addr -> {
            if (addr instanceof Inet4Address ip4) {
              String ip = ip4.getHostAddress();
              LOGGER.trace(ip);
              if (ip.startsWith("/")) {
                ip = ip.substring(1);
              }
              interfaceInformation.setValue("ipv4Address", ip);
            }
            if (addr instanceof Inet6Address ip6) {
              // Take only non-link local addresses
              String ip = ip6.getHostAddress();
              // Removes a scope suffix such as "%eth0" from the address text.
              if (ip.contains("%")) {
                ip = ip.substring(0, ip.indexOf("%"));
              }
              if (!ip6.isLoopbackAddress() && !ip6.isLinkLocalAddress()) {
                LOGGER.trace(ip);
                interfaceInformation.setValue("ipv6Address", ip);
              }
            }
          });
        } catch (SocketException e) {
          LOGGER.error("Error during interface parsing", e);
        }
      });
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
    }
    try {
      int[] lastMetric = {Integer.MAX_VALUE};
      // Each line of /proc/net/ipv6_route has 10 columns: destination, prefix length, source,
      // source prefix length, next hop, metric, reference count, use count, flags and interface
      // name.
      Files.readAllLines(Paths.get("/proc/net/ipv6_route"), StandardCharsets.UTF_8).forEach(line -> {
        String[] tokens = Tokenizer.parse(line.trim(), ' ', true, true);
        if (tokens.length != 10) {
          return;
        }
        String iface = tokens[9];
        // When the IPv4 pass already chose an interface, only that interface's IPv6 routes count.
        // Otherwise, the first IPv6 default route names the interface.
        if (iface.equals("lo") || (interfaceInformation != null && !iface.equals(interfaceInformation.getInterfaceName()))) {
          return;
        }
        if (!tokens[0].equals("00000000000000000000000000000000")) {
          // not the default route
          return;
        }
        if (tokens[4].equals("00000000000000000000000000000000")) {
          // no next hop
          return;
        }
        if (interfaceInformation == null) {
          interfaceInformation = new InterfaceInformation(iface);
        }
        // The 32 hex digits are grouped in fours without zero compression. For example,
        // "fe80000000000000000000000000abcd" becomes "fe80:0000:0000:0000:0000:0000:0000:abcd".
        String nextHop = String.join(":", splitIntoChunks(tokens[4], 4, false));
        // The IPv6 metric is hex, unlike the decimal metric in the IPv4 table; "00000400" is 1024.
        int metric = Integer.parseInt(tokens[5], 16);
        if (lastMetric[0] > metric) {
          interfaceInformation.setValue("defaultGatewayIpv6", nextHop);
          lastMetric[0] = metric;
        }
        
      });
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
    }

    // With no default route in either table, every later step runs against an interface with an
    // empty name.
    if (interfaceInformation == null) {
      interfaceInformation = new InterfaceInformation("");
    }
    
    checkVPN(interfaceInformation);
    updateMacAddress(interfaceInformation);

    Optional<String> lshwCommand = OsCommandTask.findUnixCommand("lshw");
    if (lshwCommand.isPresent()) {
      OsCommandTask task = createEnglishTask("lshw", "-class", "network", "-json");
      task.execute();
      List<String> lines;
      try {
        lines = task.getStdoutLines();
      } catch (PerformanceException e) {
        LOGGER.error(e.getMessage(), e);
        lines = new ArrayList<>();
      }
      // If lshw's output could not be read, an empty string reaches the JSON parser, and any parse
      // error is logged there.
      String json = String.join("\n", lines);
      parseNetworkAdapter(json, interfaceInformation);
    }

    Optional<String> arpCommand = OsCommandTask.findUnixCommand("arp");
    if (arpCommand.isPresent()) {
      OsCommandTask task = createEnglishTask(arpCommand.get(), "-a", "-n");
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
        if (tokens.length < 4) {
          continue;
        }
        if (tokens[1].equals("(" + interfaceInformation.getDefaultGatewayIpv4() + ")")) {
          interfaceInformation.setValue("defaultGatewayMac", tokens[3]);
        }
      }
    }

    // for mac address
    updateMacAddress(interfaceInformation);

    // Any interface name starting with "wl", such as wlan0 or wlp3s0, is treated as wireless.
    boolean isWlan = (interfaceInformation.getInterfaceName().toLowerCase().startsWith("wlan")
        || interfaceInformation.getInterfaceName().toLowerCase().startsWith("wl"));
    
    fillEthtoolInformation();
    
    // The PCI id must be set before the manufacturer lookup that reads it on the next call.
    interfaceInformation.setPciId(getPciId(interfaceInformation.getInterfaceName()));
    
    interfaceInformation.setManufacturer(getManufacturer(interfaceInformation.getPciId(), isWlan));
    
    if (isWlan) {
      interfaceInformation.setWlanInterfaceName(interfaceInformation.getInterfaceName());
      interfaceInformation.setValue("wlanChip", interfaceInformation.getManufacturer());

      // for wifi details like bssid
      fillIwconfigInformation(interfaceInformation.getInterfaceName());
      // wlanMac is set only when iwconfig reported an access point MAC, that is, when the
      // interface is associated.
      if (interfaceInformation.getWlanRouterMac() != null) {
        interfaceInformation.setValue("wlanMac", interfaceInformation.getMacAddress());
      }
    } else { // otherwise check if there is an second interface
      // find a WiFi interface by its name
      try {
        // Takes the first interface whose name starts with "wl" as the secondary wireless
        // interface and stops searching there.
        List<NetworkInterface> nifList = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface iface : nifList) {
          String ifaceName = iface.getName();
          if (ifaceName.toLowerCase().startsWith("wlan") || ifaceName.toLowerCase().startsWith("wl")) {
            LOGGER.debug("Found WiFi interface: " + ifaceName);
            interfaceInformation.setWlanInterfaceName(ifaceName);
            if (iface.getInetAddresses().hasMoreElements()) {
              interfaceInformation.setValue("wlanMac", NetworkUtils.getMacAddress(iface.getInetAddresses().nextElement().getHostAddress()));
            }
            interfaceInformation.setValue("wlanChip", getManufacturer(getPciId(ifaceName), true));
            fillIwconfigInformation(interfaceInformation.getWlanInterfaceName());
            break;
          }
        }
      } catch (SocketException e) {
        LOGGER.error("Error during interface parsing", e);
      }
      // FALLBACK kick the lshw method
      if(!interfaceInformation.hasWlan()) {
        for(NetworkAdapter nwAdapter : interfaceInformation.getNetworkAdapterList()) {
          String ifaceName = nwAdapter.getName();
          if (ifaceName != null && (ifaceName.toLowerCase().startsWith("wlan") || ifaceName.toLowerCase().startsWith("wl"))) {
            LOGGER.debug("Found WiFi interface: " + ifaceName);
            interfaceInformation.setWlanInterfaceName(ifaceName);
            interfaceInformation.setValue("wlanMac", nwAdapter.getMac());
            interfaceInformation.setValue("wlanChip", getManufacturer(getPciId(ifaceName), true));
            fillIwconfigInformation(interfaceInformation.getWlanInterfaceName());
            break;
          }
        }
      }
    }

    if (interfaceInformation.hasWlan()) {
      // With root access, a sudo iw scan lists all visible BSSIDs. Otherwise, nmcli supplies the
      // list.
      if(rootAccess) {
        fillIwInformationWithRoot();
      } else {
        fillNwCLIInformation();
      }

      // we extract the relevant (?) wifi information
      if (interfaceInformation.isWlanMeasurement()) {
        // The transmit bit rate, already scaled to the M unit by fillIwconfigInformation when
        // iwconfig reported G, becomes the interface speed.
        interfaceInformation.setValue("speed", interfaceInformation.getWlanTrans());
        try {
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(0);
          // wifi signal pegel in percent
          double value = Double.parseDouble(interfaceInformation.getValue("wlanSignalPegel1"));
          double reference = Double.parseDouble(interfaceInformation.getValue("wlanSignalPegel2"));
          // With quality 56/70, 56 / 70 * 100 = 80, formatted with no fraction digits in the
          // default locale as "80".
          interfaceInformation.setValue("wlanSignalPegel", nf.format(value / reference * 100d));
        } catch (NumberFormatException e) {
          LOGGER.debug("Could not get wlan signal pegel, ...");
        }
      }
    }

    retrieveDNSServer();

    // Holds the plain interface name, which is empty when no default route was found.
    interfaceInformation.setValue("networkDeviceId", interfaceInformation.getInterfaceName());
  }
  
  /**
   * The lookbehind on \G splits after every chunkSize characters. For example, "0101A8C0" with
   * size 2 gives [01, 01, A8, C0]. A length that is not a multiple of the size leaves a shorter
   * last chunk. reverse turns little-endian byte order around.
   */
  private List<String> splitIntoChunks(String input, int chunkSize, boolean reverse) {
    ArrayList<String> list = new ArrayList<>(Arrays.asList(input.split("(?<=\\G.{" + chunkSize + "})")));
    if (reverse) {
      Collections.reverse(list);
    }
    return list;
  }

  /**
   * Prefers resolvectl; only when it cannot be found does the nslookup fallback run.
   */
  protected void retrieveDNSServer() {
    Optional<String> resolvectlCommand = OsCommandTask.findUnixCommand("resolvectl");
    if (resolvectlCommand.isPresent()) {
      retrieveDNSServerResolvectl(resolvectlCommand.get());
    }
    else {
      retrieveDNSServerFallback();
    }
  }

  /**
   * First tries the structured parse of "resolvectl status". If that finds a server, it stores the
   * server and the name from "resolvectl query <ip>" and returns. Otherwise, a simpler line scan
   * runs. PerformanceException from either command is only logged.
   */
  protected void retrieveDNSServerResolvectl(String cmd) {
    OsCommandTask task = createEnglishTask(cmd, "status");
    task.execute();
    try {
      List<String> lines = task.getStdoutLines();

      // option 1: search for "Current DNS Server"
      String currentDNSServer = getCurrentDNSServer(lines);
      if (currentDNSServer != null) 
      {
        interfaceInformation.setValue("dnsServerIpAddress", currentDNSServer);
        OsCommandTask reverseLookupTask = createEnglishTask(cmd, "query", currentDNSServer);
        reverseLookupTask.execute();

        String dnsServerName = getCurrentDNSServerName(reverseLookupTask.getStdoutLines(), currentDNSServer);
        if (dnsServerName != null)
        {
          interfaceInformation.setValue("dnsServerName", dnsServerName);
        }
        return;
      }

      // fallback: search for "Default Route","Current DNS Server"
      final String DNS_SERVER_KEY = "Current DNS Server:".toLowerCase();
      final String DEFAULT_ROUTE = "Default Route:".toLowerCase();

      // Blocks are separated by blank lines. A block is accepted when both "Default Route: yes"
      // and a current server were seen before its closing blank line. If the output ends without a
      // blank line, the last block's server stays set without that check.
      boolean currentIsDefaultRoute = false;
      for (String line : lines)
      {
        line = line.toLowerCase().trim();
        if (line.startsWith(DNS_SERVER_KEY))
        {
          currentDNSServer = line.substring(DNS_SERVER_KEY.length()).trim();
        }
        else if (line.startsWith(DEFAULT_ROUTE))
        {
          String yesno = line.substring(DEFAULT_ROUTE.length()).trim();
          currentIsDefaultRoute = yesno.equalsIgnoreCase("yes");
        }

        // a new interface begins so reset all variables
        if (line.trim().isEmpty())
        {
          if (currentIsDefaultRoute && currentDNSServer != null)
          {
            break;
          }
          currentDNSServer = null;
          currentIsDefaultRoute = false;
        }
      }

      // check if it was success
      if (currentDNSServer != null)
      {
        interfaceInformation.setValue("dnsServerIpAddress", currentDNSServer);
        OsCommandTask reverseLookupTask = createEnglishTask(cmd, "query", currentDNSServer);
        reverseLookupTask.execute();
        List<String> reverseLookupLines = reverseLookupTask.getStdoutLines();

        String dnsServerName = null;
        for (String reverseLine : reverseLookupLines)
        {
          reverseLine = reverseLine.trim();
          
          // Skips lines without a colon and lines starting with "link"; the text after the first
          // colon on the first remaining line becomes the name.
          if (!reverseLine.contains(":") || reverseLine.toLowerCase().startsWith("link"))
          {
            continue;
          }

          String[] parts = reverseLine.split(":", 2);
          if (parts.length > 1)
          {
            dnsServerName = parts[1].trim();
            break;
          }
        }

        if (dnsServerName != null)
        {
          interfaceInformation.setValue("dnsServerName", dnsServerName);
        }
      }
    } catch (PerformanceException pe) {
      LOGGER.error(pe.getMessage(), pe);
    }
  }

  /**
   * A "Global" block that has a current server wins at once. Otherwise, the last link block in
   * output order whose Protocols contain "+DefaultRoute" or whose "Default Route" contains "yes"
   * supplies the server. Returns null when nothing qualifies.
   */
  public static String getCurrentDNSServer(List<String> resolvectlStatusOutput) {
    Map<String, Map<String, String>> parsed = parseResolvectlStatus(resolvectlStatusOutput);
    LOGGER.debug("Parsed resolvectl status output:\n" + parsed);

    String currentDNSServer = null;

    for (Map.Entry<String, Map<String, String>> entry : parsed.entrySet()) {
      String ifaceOrGlobal = entry.getKey();
      Map<String, String> blockData = entry.getValue();

      if (!blockData.containsKey("Current DNS Server"))
        continue;

      if (ifaceOrGlobal.equals("Global")) {
        currentDNSServer = blockData.get("Current DNS Server");
        break;
      }

      if ((blockData.containsKey("Protocols") && blockData.get("Protocols").contains("+DefaultRoute")) ||
          (blockData.containsKey("Default Route") && blockData.get("Default Route").contains("yes"))) {
        currentDNSServer = blockData.get("Current DNS Server");
      }
    }

    return currentDNSServer;
  }

  /**
   * Returns the first name resolved for currentDNSServer across all links, or null when the query
   * output has none.
   */
  public static String getCurrentDNSServerName(List<String> resolvectlQueryOutput, String currentDNSServer) {
    Map<String, Map<String, List<String>>> reverseLookupResult = parseResolvectlQuery(resolvectlQueryOutput);
    LOGGER.debug("Parsed resolvectl query output:\n" + reverseLookupResult);
    return findFirstResolvedValue(reverseLookupResult, currentDNSServer);
  }

  /**
   * Builds an ordered map from block name ("Global" or the name inside "Link 2 (eth0)") to its
   * key/value pairs. Lines before any block header are ignored. A line that is not a header or
   * "Key: value" is treated as a continuation of the previous key.
   */
  private static Map<String, Map<String, String>> parseResolvectlStatus(List<String> output) {
    Map<String, Map<String, String>> result = new LinkedHashMap<>();
    Pattern linkHeaderPattern = Pattern.compile("^Link\\s+\\d+\\s+\\((.+)\\)$");
    Pattern keyValuePattern = Pattern.compile("^([A-Za-z][A-Za-z .]*):\\s*(.*)$");

    String currentBlock = null;
    String lastKey = null;
    
    for (String rawLine : output) {
      String line = rawLine.trim();
      
      if (line.isEmpty()) {
        lastKey = null;
        continue;
      }
      
      if (line.equals("Global")) {
        currentBlock = line;
        // putIfAbsent lets a repeated header keep adding to the same block instead of clearing it.
        result.putIfAbsent(currentBlock, new LinkedHashMap<>());
        lastKey = null;
        continue;
      }
      
      Matcher linkHeaderMatcher = linkHeaderPattern.matcher(line);
      if (linkHeaderMatcher.matches()) {
        currentBlock = linkHeaderMatcher.group(1).trim();
        result.putIfAbsent(currentBlock, new LinkedHashMap<>());
        lastKey = null;
        continue;
      }
      
      if (currentBlock == null) {
        continue;
      }
      
      Matcher keyValueMatcher = keyValuePattern.matcher(line);
      if (keyValueMatcher.matches()) {
        String key = keyValueMatcher.group(1).trim();
        String value = keyValueMatcher.group(2).trim();
        result.get(currentBlock).put(key, value);
        lastKey = key;
        continue;
      }
      
      if (lastKey != null) {
        Map<String, String> block = result.get(currentBlock);
        block.compute(lastKey, (k, previousValue) -> {
          if (previousValue == null || previousValue.isEmpty()) {
            return line;
          }
          return previousValue + " " + line;
        });
      }
    }
    return result;
  }

  private static Map<String, Map<String, List<String>>> parseResolvectlQuery(List<String> output) {
    Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
    Pattern resolvedLinePattern = Pattern.compile("^\\s*(?:(\\S+):\\s+)?(\\S+)\\s+--\\s+link:\\s+(\\S+)\\s*$");
    String currentTarget = null;
    
    for (String rawLine : output) {
      Matcher matcher = resolvedLinePattern.matcher(rawLine);
      if (!matcher.matches()) {
        continue;
      }
      
      String target = matcher.group(1);
      String resolvedValue = matcher.group(2);
      String iface = matcher.group(3);
      
      if (target != null) {
        currentTarget = target;
      }
      
      if (currentTarget == null) {
        continue;
      }
      
      result
        .computeIfAbsent(iface, ignored -> new LinkedHashMap<>())
        .computeIfAbsent(currentTarget, ignored -> new ArrayList<>())
        .add(resolvedValue);
    }
    return result;
  }
  
  /**
   * Visits links in insertion order and returns the first value of the first non-empty list for
   * target, or null.
   */
  private static String findFirstResolvedValue(
    Map<String, Map<String, List<String>>> resolvectlQueryResult,
    String target
  ) {
    for (Map<String, List<String>> targets : resolvectlQueryResult.values()) {
      List<String> resolvedValues = targets.get(target);
      if (resolvedValues != null && !resolvedValues.isEmpty()) {
        return resolvedValues.get(0);
      }
    }
    return null;
  }

  protected void retrieveDNSServerFallback()
  {
    // The test host is stored before the lookup, and the same stored value is then passed to
    // nslookup.
    interfaceInformation.setValue("dnsTestServer", "google.com");

    Optional<String> nslookupCommand = OsCommandTask.findUnixCommand("nslookup");
    if (nslookupCommand.isPresent()) {
      OsCommandTask task = createEnglishTask(nslookupCommand.get(), interfaceInformation.getDnsTestServer());
      task.execute();
      List<String> lines;
      try {
        lines = task.getStdoutLines();
      } catch (PerformanceException e) {
        LOGGER.error(e.getMessage(), e);
        lines = new ArrayList<>();
      }
      // The pair's key is stored as the server name and its value as the server IP.
      getServerAndAddressFromNslookup(lines).ifPresent(serverAndAddress -> {
        interfaceInformation.setValue("dnsServerName", serverAndAddress.getKey());
        interfaceInformation.setValue("dnsServerIpAddress", serverAndAddress.getValue());
      });
    }
  }

  /**
   * Turns lshw JSON into NetworkAdapter entries on ii. It checks each adapter's up state with ip
   * or ifconfig, and marks an adapter connected when its serial equals ii's MAC. Each lshw object
   * needs "configuration" and "capabilities" maps, since they are read without null checks. Only
   * JSON errors are caught here.
   */
  protected void parseNetworkAdapter(String json, InterfaceInformation ii) {

    try {
      Optional<String> ip = OsCommandTask.findUnixCommand("ip");
      Optional<String> ifconfig = OsCommandTask.findUnixCommand("ifconfig");
      Function<Map<String, Object>, NetworkAdapter> processMap = map -> {
        NetworkAdapter adapter = new NetworkAdapter();

        
        @SuppressWarnings("unchecked")
        Map<String, Object> configuration = (Map<String, Object>) map.get("configuration");
        @SuppressWarnings("unchecked")
        Map<String, Object> capabilities = (Map<String, Object>) map.get("capabilities");
        
        if(map.containsKey("logicalname")) {
          adapter.setName((String) map.get("logicalname"));
        }
        if (map.containsKey("serial")) {
          adapter.setMac((String) map.get("serial"));
        }
        NetworkAdapterType type = NetworkAdapterType.UNKNOWN;
        // Type precedence: an 802.11 "wireless" configuration gives WLAN, a wireless capability
        // gives WIRELESS_OTHER, a true ethernet capability gives ETHERNET, and anything else stays
        // UNKNOWN.
        if (configuration.containsKey("wireless") && ((String) configuration.get("wireless")).contains("802.11")) {
          type = NetworkAdapterType.WLAN;
        } else if (capabilities.containsKey("wireless")) {
          type = NetworkAdapterType.WIRELESS_OTHER;
        } else if (capabilities.containsKey("ethernet") && (Boolean) capabilities.get("ethernet")) {
          type = NetworkAdapterType.ETHERNET;
        }
        adapter.setType(type);
        
        if (map.containsKey("product")) {
          adapter.setDeviceName((String) map.get("product"));
        }
        // The product name is preferred, and the description is used only when the product is
        // missing or empty.
        if ((adapter.getDeviceName() == null || adapter.getDeviceName().isEmpty())
            && map.containsKey("description")) {
          adapter.setDeviceName((String) map.get("description"));
        }
        if (configuration.containsKey("driver")) {
          adapter.setDeviceDriver((String) configuration.get("driver"));
        }
        if (configuration.containsKey("driverversion")) {
          adapter.setDeviceDriverVersion((String) configuration.get("driverversion"));
        }
        if (map.containsKey("vendor")) {
          adapter.setDeviceVendor((String) map.get("vendor"));
        }
        if (configuration.containsKey("firmware")) {
          adapter.setDeviceFirmware((String) configuration.get("firmware"));
        }

        OsCommandTask status = null;
        // Prefers ip over ifconfig. When neither exists, the up state is never set.
        if (ip.isPresent()) {
          status = new OsCommandTask("ip", "link", "show", "dev", adapter.getName());
        } else if (ifconfig.isPresent()) {
          status = createEnglishTask("ifconfig", adapter.getName());
        }
        
        if (status != null) {
          // run command and parse status
          try {          
            status.execute();
            boolean up = false;
            if (ip.isPresent()) {
              for (String l : status.getStdoutLines()) {
                // With ip, any line containing "status up" in any case, or an uppercase "UP" such
                // as the flag in "<BROADCAST,MULTICAST,UP,LOWER_UP>", counts as up.
                if (l.toLowerCase().contains("status up") || l.contains("UP")) {
                  up = true;
                  break;
                }
              }
            } else {
              List<String> lines = status.getStdoutLines();
              // With ifconfig, only the first line's flags are checked, e.g. "eth0:
              // flags=4163<UP,BROADCAST,RUNNING>".
              if (!lines.isEmpty() && lines.get(0).contains("UP")) {
                up = true;
              }
            }
            adapter.setUp(up);
          } catch (Exception e) {
            LOGGER.error("Couldn't check status for '" + adapter.getName() + "': " + e.getMessage(), e);
          }
        }
        // Relies on the MAC of ii having been filled before lshw parsing runs.
        adapter.setConnected(adapter.getMac() != null && adapter.getMac().equalsIgnoreCase(ii.getMacAddress()));
        
        return adapter;
      };

      // lshw prints either a list of adapters or a single adapter object
      if (json.trim().startsWith("[")) {
        List<Map<String, Object>> root = Jackson.jsonMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {
        });
        for(var map : root) {
          ii.addNetworkAdapter(processMap.apply(map));
        }
      } else {
        Map<String, Object> root = Jackson.jsonMapper().readValue(json, new TypeReference<Map<String, Object>>() {
        });
        ii.addNetworkAdapter(processMap.apply(root));
      }
    } catch (JacksonException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * Runs lspci and returns the text after the controller label on the first line that starts with
   * pciId and matches the chosen pattern. Returns null when pciId is null, lspci is missing, or no
   * line matches. The wlan flag is unboxed, so it must not be null.
   */
  private String getManufacturer(String pciId, Boolean wlan) {
    if (pciId == null) {
      return null;
    }
    Optional<String> command = OsCommandTask.findUnixCommand("lspci");
    if (command.isEmpty()) {
      return null;
    }
    OsCommandTask task = createEnglishTask(command.get());
    task.execute();
    List<String> lspciOutput;
    try {      
      lspciOutput = task.getStdoutLines();
    } catch(PerformanceException e) {
      LOGGER.error(e.getMessage(), e);
      lspciOutput = new ArrayList<>();
    }
    for (String lspciLine : lspciOutput) {
      if (lspciLine.startsWith(pciId)) {
        Matcher m = Pattern.compile(wlan ? WLAN_MANUFACTURER_REGEX : INTERFACE_MANUFACTURER_REGEX).matcher(lspciLine);
        if (m.find()) {
          return m.group(1);
        }
      }
    }
    return null;
  }

  /**
   * Follows the sysfs "device" link, whose target name looks like "0000:03:00.0", and cuts the
   * domain before the first colon to get "03:00.0", the form lspci lines start with. Returns null
   * if the resolved name has no colon or resolution fails.
   */
  private String getPciId(String interfaceName) {
    File sysInterfaceEntry = new File(SYSFS_NET_PATH, interfaceName);
    File sysDeviceEntry = new File(sysInterfaceEntry, "device");

    try {
      String deviceName = sysDeviceEntry.getCanonicalFile().getName();
      int i = deviceName.indexOf(':'); // Find and cut off PCI domain
      if (i == -1) {
        return null;
      }
      return deviceName.substring(i + 1);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Feeds ethtool output for the primary interface into the linkDetected, speed and port values.
   * Returns silently if ethtool is missing or its execution throws.
   */
  private void fillEthtoolInformation() {
    Optional<String> command = OsCommandTask.findUnixCommand("ethtool");
    if (command.isEmpty()) {
      return;
    }
    OsCommandTask task = createEnglishTask(command.get(), interfaceInformation.getInterfaceName());
    try {
      task.execute();
    } catch(RuntimeException e) {
      return;
    }
    List<String> ethtoolOutput;
    try {
      ethtoolOutput = task.getStdoutLines();
    } catch (PerformanceException e) {
      LOGGER.error("Could not execute ethtool ..." + e.getMessage());
      ethtoolOutput = new ArrayList<>();
    }

    parseLines(ethtoolOutput, ETHTOOL_PARSING_DESCRIPTORS);
  }

  /**
   * Parses iwconfig output for the given interface, then scales rates reported in a unit starting
   * with "g" by 1000. For example, "Bit Rate=1 Gb/s" turns "1" into "1000". A fractional value
   * such as "1.2" fails Long.parseLong and is left unscaled.
   */
  private void fillIwconfigInformation(String interfaceName) {
    Optional<String> command = OsCommandTask.findUnixCommand("iwconfig");
    if (command.isEmpty()) {
      return;
    }
    OsCommandTask task = createEnglishTask(command.get(), interfaceName);
    task.execute();
    List<String> iwconfigOutput;
    try {
      iwconfigOutput = task.getStdoutLines();
    } catch (PerformanceException e) {
      LOGGER.error(e.getMessage(), e);
      iwconfigOutput = new ArrayList<>();
    }
    parseLines(iwconfigOutput, IWCONFIG_PARSING_DESCRIPTORS);

    // Convert from G to MB
    // Tran
    String unit = interfaceInformation.getValue("wlanTranUnit");
    if (unit != null && unit.toLowerCase().startsWith("g")) {
      String value = interfaceInformation.getWlanTrans();
      if (value != null && !value.isEmpty()) {
        try {
          interfaceInformation.setValue("wlanTran","" + Long.parseLong(value) * 1000L);
        } catch(Exception e) {
          // keep the unconverted value
        }
      }
    }
    //Resv
    unit = interfaceInformation.getValue("wlanResvUnit");
    if (unit != null && unit.toLowerCase().startsWith("g")) {
      String value = interfaceInformation.getWlanResv();
      if (value != null && !value.isEmpty()) {
        try {
          interfaceInformation.setValue("wlanResv","" + Long.parseLong(value) * 1000L);
        } catch(Exception e) {
          // keep the unconverted value
        }
      }
    }
    
  }
  
  /**
   * Runs "sudo iw dev <wlan> scan" and turns each BSS block that has an SSID into a
   * WlanInformation with one BssidInformation. Blocks without an SSID are skipped, and a BSSID
   * matching iwconfig's router MAC is flagged as connected.
   */
  private void fillIwInformationWithRoot() {
    if (!rootAccess) {
      return;
    }
    Optional<String> command = OsCommandTask.findUnixCommand("iw");
    if (command.isEmpty()) {
      return;
    }
    OsCommandTask task = createEnglishTask("sudo", command.get(), "dev", interfaceInformation.getWlanInterfaceName(), "scan");
    task.execute();
    
    List<String> lines;
    try {
      lines = task.getStdoutLines();
    } catch (PerformanceException e) {
      LOGGER.error(e.getMessage(), e);
      lines = new ArrayList<>();
    }

    Pattern wifiBssid = Pattern.compile(IWLIST_BSSID_REGEX);
    Pattern wifiSsid = Pattern.compile(IWLIST_SSID_REGEX);
    Pattern wifiChannel = Pattern.compile(IWLIST_CHANNEL_REGEX);
    Pattern wifiQuality = Pattern.compile(IWLIST_QUALITY_REGEX);

    // Lines before the first BSS header are dropped. Because cells is a HashMap keyed by BSSID, a
    // repeated BSSID replaces its earlier block and cell order is not fixed.
    Map<String, List<String>> cells = new HashMap<>();
    String currentKey = null;

    // Need BSS for quality and then match ESSID for bssid...
    for (String l : lines) {
      Matcher m = wifiBssid.matcher(l);
      if (m.find()) {
        currentKey = m.group(1);
        List<String> content = new ArrayList<>();
        content.add(l);
        cells.put(currentKey, content);
      } else {
        if (currentKey != null) {
          cells.get(currentKey).add(l);
        }
      }
    }
    
    for (var entry : cells.entrySet()) {
      List<String> content = entry.getValue();
      WlanInformation wlanInfo = null;
      BssidInformation bssidInfo = new BssidInformation();
      
      for (String l : content) {
        Matcher m = wifiSsid.matcher(l);
        if (m.find()) {
          wlanInfo = new WlanInformation();
          // get ssid
          String ssid = m.group(1);

          // trim, like iwconfig does
          ssid = ssid.startsWith("\"") ? ssid.substring(1) : ssid;
          ssid = ssid.endsWith("\"") ? ssid.substring(0, ssid.length() - 1) : ssid;
          wlanInfo.setSsid(ssid.trim());
          // yeah we got a valid SSID
          break;
        }
      }
      
      // add only infos with a SSID
      if (wlanInfo == null) {
        //ignore and try the next one...
        continue;
      }
      // Second pass over the same block. The header gives the BSSID, and later lines give the
      // primary channel and the signal strength.
      for (String l : content) {
        Matcher m = wifiBssid.matcher(l);
        if (m.find()) {
          bssidInfo.setBssid(m.group(1).trim());
          bssidInfo.setConnectedToBssid(bssidInfo.getBssid().equalsIgnoreCase(interfaceInformation.getWlanRouterMac()));
        } else {
          m = wifiChannel.matcher(l);
          if (m.find()) {
            bssidInfo.setChannel(m.group(1));
          } else {
            m = wifiQuality.matcher(l);
            if (m.find()) {
              try {
                bssidInfo.setSignalPegel(m.group(1));
              } catch(NumberFormatException e) {
                // If setSignalPegel rejects the text with a NumberFormatException, an empty string
                // is stored instead.
                bssidInfo.setSignalPegel("");
              }
            }
          }
        }
      }
      bssidInfo.setRadioType("");
      // Only the connected BSS supplies wlanChannel.
      if (bssidInfo.isConnected()) {
        interfaceInformation.setValue("wlanChannel", bssidInfo.getChannel());
      }
      wlanInfo.getBssidList().add(bssidInfo);
      interfaceInformation.addWlanInfo(wlanInfo);
    }
  }

  /**
   * Lists visible networks with nmcli in terse mode and groups the BSSIDs by SSID in a TreeMap, so
   * networks are added in SSID order. Each output line must carry all eight requested fields.
   */
  private void fillNwCLIInformation() {
    Optional<String> command = OsCommandTask.findUnixCommand("nmcli");
    if (command.isEmpty()) {
      return;
    }
    OsCommandTask task = createEnglishTask(command.get(), "-t", "-f", "SSID,BSSID,ACTIVE,MODE,CHAN,FREQ,RATE,SIGNAL", "device", "wifi", "list");
    task.execute();
    
    List<String> lines;
    try {
      lines = task.getStdoutLines();
    } catch (PerformanceException e) {
      LOGGER.error(e.getMessage(), e);
      lines = new ArrayList<>();
    }
    final Map<String, WlanInformation> infos = new TreeMap<>();
    for (String line : lines) {
      // Terse output escapes colons inside values as "\:". These are masked as "||" so that the
      // split on ":" yields the eight fields, and the BSSID is restored afterwards. For example,
      // "Home:AA\:BB\:CC\:DD\:EE\:FF:yes:Infra:6:2437 MHz:130 Mbit/s:70" gives SSID "Home" and
      // BSSID "AA:BB:CC:DD:EE:FF".
      line = line.replace("\\:", "||");
      String[] split = line.split("[:]");
      String ssid = split[0];
      BssidInformation bssid = new BssidInformation();
      bssid.setBssid(split[1].replace("||",":"));
      bssid.setConnectedToBssid("yes".equalsIgnoreCase(split[2]));
      bssid.setMode(getNmCLIMode(split[3]));
      bssid.setChannel(split[4]);
      bssid.setFrequency(split[5]);
      bssid.setRate(split[6]);
      bssid.setSignalPegel(split[7]);
      bssid.setRadioType("");
      // A repeated SSID reuses the stored WlanInformation, so its BSSIDs accumulate in one list;
      // putIfAbsent only stores new entries.
      WlanInformation info = infos.getOrDefault(ssid, new WlanInformation(ssid));
      info.getBssidList().add(bssid);
      infos.putIfAbsent(ssid, info);
    }
    for (WlanInformation info : infos.values()) {
      interfaceInformation.addWlanInfo(info);
    }
  }

  /**
   * Maps nmcli mode text by prefix, ignoring case. Empty text counts as infrastructure, null and
   * unknown modes give null. Whitespace-only text is not treated as empty, so it gives null.
   */
  private BssidInformation.WifiMode getNmCLIMode(String mode) {
    if (mode == null) {
      return null;
    }
    String m = mode.toLowerCase().trim();
    if (mode.isEmpty() || m.startsWith("infra")) {
      return BssidInformation.WifiMode.INFRASTRUCTURE;
    } else if (m.startsWith("mesh")) {
      return BssidInformation.WifiMode.MESH;
    } else if (m.startsWith("adhoc")) {
      return BssidInformation.WifiMode.ADHOC;
    } else if (m.startsWith("ap")) {
      return BssidInformation.WifiMode.AP;
    }
    return null;
  }

  /**
   * Tries every descriptor on every line and stores each non-null match, so a later matching line
   * overwrites an earlier value for the same key.
   */
  private void parseLines(List<String> lines, Map<String, ParsingDescriptor> parsingDescriptors) {
    for (String line : lines) {
      for (Map.Entry<String, ParsingDescriptor> entry : parsingDescriptors.entrySet()) {
        String entryName = entry.getKey();
        ParsingDescriptor pd = entry.getValue();
        String result = find(line, pd.getPattern(), pd.getGroup());
        if (result != null) {
          interfaceInformation.setValue(entryName, result);
        }
      }
    }
  }

  public InterfaceInformation getInterfaceInformation() {
    return interfaceInformation;
  }

  /**
   * LANG and LC_ALL are put into the task's environment before it runs, so the tools print the
   * English labels the patterns expect.
   */
  private OsCommandTask createEnglishTask(String cmd, String... args) {
    OsCommandTask task = new OsCommandTask(cmd, args);
    task.getEnvironment().put("LANG", "EN");
    task.getEnvironment().put("LC_ALL", "EN");
    return task;
  }

  /**
   * Uses find, so a pattern may match anywhere in the line. Returns null for patterns without
   * groups, when there is no match, or when the chosen group did not take part. group must not
   * exceed the pattern's group count.
   */
  private String find(String string, Pattern pattern, int group) {
    Matcher m = pattern.matcher(string);
    if (m.groupCount() == 0) {
      return null;
    }
    if (m.find()) {
      return m.group(group);
    }
    return null;
  }

  /**
   * Pairs a compiled pattern with the index of the capture group whose text becomes the value; the
   * one-argument constructor uses group 1.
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
