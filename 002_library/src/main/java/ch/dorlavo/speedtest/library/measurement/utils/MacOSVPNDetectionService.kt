/*
 * Works out whether IPv4 and IPv6 traffic leaves through a VPN on macOS by running shell commands
 * and parsing their text output. check first lists the connected network services with scutil and
 * compares each service's interface with the default-route interface reported by route. If that
 * classifies neither address family, it parses the netstat routing table instead: it takes the
 * default row of the Internet or Internet6 block and tests that row's interface name against
 * tunnel prefixes. Command errors go to a callback that logs them through the lazily created
 * logger.
 */
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger

internal class MacOSVPNDetectionService : VPNDetectionService {
  private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

  override fun check(): VPNDetection.Results {
    // Try to find out by using the scutil command.
    val byScutil: VPNDetection.Results? = byScutilsCommand()
    // The scutil result is used only when at least one family differs from UNKNOWN. A result that
    // has only `unclassified` set falls through to netstat.
    if (byScutil != null && (VPNDetection.ResultType.UNKNOWN != byScutil.ipv4.type || VPNDetection.ResultType.UNKNOWN != byScutil.ipv6.type)) {
      return byScutil
    }

    // If the previous check was not possible try to fall back to netstat.
    val byNetstats: VPNDetection.Results? = byNetstatCommand()
    if (byNetstats != null) {
      return byNetstats
    }

    // Finally, report no VPN if nothing worked.
    return VPNDetection.Results(
      ipv4 = VPNDetection.Result(type = VPNDetection.ResultType.NO_VPN),
      ipv6 = VPNDetection.Result(type = VPNDetection.ResultType.NO_VPN))
  }

  private fun byScutilsCommand(): VPNDetection.Results? {
    val items: MutableMap<String, String> = LinkedHashMap()
    val lines: List<String> = executeCommandForStandardOutput("scutil", "--nc", "list") { logger.error(it.message, it) }
    lines.forEach {
      // Lines that do not match the pattern are skipped.
      val regexMatch: MatchResult = SCUTIL_NC_LIST_REGEX.find(it) ?: return@forEach
      val groups: List<String> = regexMatch.groupValues
      // Group 1 is the literal asterisk and group 2 the connection state. Group 3 is the service
      // id, and groups 4 and 6 form the readable label.
      if ("*" == groups[1] && "Connected" == groups[2]) {
        val id = groups[3]
        val text = groups[4] + ": " + groups[6]
        // LinkedHashMap keeps listing order, so the later firstOrNull picks the first connected
        // service. A repeated id overwrites its earlier label.
        items[id] = text
      }
    }

    if (items.isEmpty()) {
      return null
    }

    var result: VPNDetection.Results = VPNDetection.Results()
    val defaultIPv4Interface: String? = getDefaultRoutingInterface(v6 = false)
    val defaultIPv6Interface: String? = getDefaultRoutingInterface(v6 = true)
    items.forEach {
      val id: String = it.key
      val text: String = it.value
      // Only the interface is used here; the router value is discarded.
      val (activeInterface, _) = statusData(id)
      // Check for IPv4
      if (activeInterface == defaultIPv4Interface) {
        // If several services sit on the default interface, the one iterated last wins.
        result = result.copy(ipv4 = VPNDetection.Result(VPNDetection.ResultType.VPN_CONNECTION, text))
      }
      // Check for IPv6
      if (activeInterface == defaultIPv6Interface) {
        result = result.copy(ipv6 = VPNDetection.Result(VPNDetection.ResultType.VPN_CONNECTION, text))
      }
    }
    // Ok there is a active VPN somewhere.
    items.entries.firstOrNull()?.let {
      // `unclassified` is set to VPN_UP for the first connected service whenever any service is
      // connected, whether or not it matched a default route.
      result = result.copy(unclassified = VPNDetection.Result(VPNDetection.ResultType.VPN_UP, it.value))
    }
    return result
  }

  private fun statusData(vpnID: String): Pair<String?, String?> {
    val lines = executeCommandForStandardOutput("scutil", "--nc", "status", vpnID) { logger.error(it.message, it) }
    var activeInterface: String? = null
    var router: String? = null
    for (line in lines) {
      val tline = line.trim()
      // Only the first occurrence of each key is kept, and the loop stops once both keys are
      // found.
      if (activeInterface == null && tline.startsWith("InterfaceName : ")) {
        activeInterface = tline.substringAfter("InterfaceName : ")
      }
      if (router == null && tline.startsWith("Router : ")) {
        router = tline.substringAfter("Router : ")
      }
      if (activeInterface != null && router != null) {
        break
      }
    }
    return Pair(activeInterface, router)
  }

  private fun getDefaultRoutingInterface(v6: Boolean = false): String? {
    // The -inet6 flag asks route for the IPv6 default route instead of the IPv4 one.
    val command: Array<String> = if (!v6) arrayOf("route", "-n", "get", "default") else arrayOf("route", "-n", "get", "-inet6", "default")
    val lines: List<String> = executeCommandForStandardOutput(*command) { logger.error(it.message, it) }
    for (line in lines) {
      val tline = line.trim()
      if (tline.startsWith("interface:")) {
        // For example, "interface: utun3" yields "utun3". The method returns null when no such
        // line appears.
        return tline.substringAfter("interface:").trim()
      }
    }
    return null
  }

  private fun byNetstatCommand(): VPNDetection.Results? {
    val lines = executeCommandForStandardOutput("netstat", "-rn") { logger.error(it.message, it) }
    var info: VPNDetection.Results = VPNDetection.Results()

    var interestingLines: List<String>? = findInterestingLines(lines, v6 = false) // IPv4 is default
    logger.trace("Interesting IPv4 lines from netstat: $interestingLines")
    // The default row is checked; without one, the first collected row is.
    (interestingLines?.firstOrNull { it.contains("default") } ?: interestingLines?.firstOrNull())?.let {
      val result: VPNDetection.Result? = checkLine(it)
      if (result != null) {
        info = info.copy(ipv4 = result)
      }
    }

    interestingLines = findInterestingLines(lines, v6 = true)
    logger.trace("Interesting IPv6 lines from netstat: $interestingLines")
    (interestingLines?.firstOrNull { it.contains("default") } ?: interestingLines?.firstOrNull())?.let {
      val result: VPNDetection.Result? = checkLine(it)
      if (result != null) {
        info = info.copy(ipv6 = result)
      }
    }

    // Finally, report no VPN where nothing was found.
    if (info.ipv4 == VPNDetection.Result.UNKNOWN) {
      info = info.copy(ipv4 = VPNDetection.Result(type = VPNDetection.ResultType.NO_VPN))
    }
    if (info.ipv6 == VPNDetection.Result.UNKNOWN) {
      info = info.copy(ipv6 = VPNDetection.Result(type = VPNDetection.ResultType.NO_VPN))
    }

    return info
  }

  private fun findInterestingLines(lines: List<String>, v6: Boolean = false): List<String> {
    // Find the default line
    var inInternetBlock = false
    val candidateLines: MutableList<String> = java.util.ArrayList()
    // The trailing colon keeps "Internet:" from matching the "Internet6:" header.
    val indicator = "Internet" + (if (v6) "6" else "") + ":" // "Internet6:" for IPv6
    for (line in lines) {
      // Check if the current line indicates a "Internet..:" block
      if (line.startsWith(indicator)) {
        inInternetBlock = true
      } else if (inInternetBlock) {
        // If we've reached an empty line, we're out of the "Internet" block
        if (line.isBlank()) {
          // A blank line ends the block, so rows from the following address family are never
          // collected.
          break
        }

        // We are in the "Internet" block and the current line is not "Destination"
        // So we can process the line as interesting
        if (!line.startsWith("Destination")) {
          candidateLines.add(line)
          if (line.contains("default")) {
            // The default route has been found, so stop here.
            break
          }
        }
      }
    }
    return candidateLines
  }

  private fun checkLine(line: String): VPNDetection.Result? {
    // Group 3 of the match holds the interface name.
    val regexMatch: MatchResult? = NETSTAT_RN_REGEX.find(line)
    val data = regexMatch?.groupValues
    // The trace shows the captured groups without the whole match.
    logger.trace("$line => ${data?.subList(1, data.size)}")
    return data?.let {
      val interfaceName = it[3]
      for (candidate in VPN_CANDIDATES) {
        val result: VPNDetection.Result? = checkCandidate(candidate, interfaceName)
        result?.let {
          logger.debug("checkCandidate($candidate, $interfaceName): $it")
          // checkCandidate only ever produces VPN_CONNECTION, so the first matching candidate
          // returns.
          if (VPNDetection.ResultType.VPN_CONNECTION == it.type || VPNDetection.ResultType.VPN_UP == it.type) { return it }
        }
      }
      null
    }
  }

  private fun checkCandidate(candidate: String, interfaceName: String): VPNDetection.Result? {
    // This is a substring match anywhere in the name. "utun3" already matches "tun", and the
    // result carries the full interface name.
    val index: Int = interfaceName.indexOf(candidate)
    return if (index > -1) {
      VPNDetection.Result(VPNDetection.ResultType.VPN_CONNECTION, interfaceName)
    } else {
      null
    }
  }

  companion object {
    private const val SCUTIL_NC_LIST_PATTERN = "(\\*)\\s+\\((Disconnected|Connected)\\)\\s+([a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12})\\s+(\\w+)\\s+(\\([\\w.]+\\)\\s|[\\w\\s\\-\\>]+)\"([\\w\\s-]*)\"?\\s+\\[([\\w.:]+)\\]"
    private val SCUTIL_NC_LIST_REGEX = Regex(pattern = SCUTIL_NC_LIST_PATTERN)

    private const val NETSTAT_RN_PATTERN = "([\\w.:%/]+)\\s+([\\w#:%.]+)\\s+\\w+\\s+(\\w+).*"
    private val NETSTAT_RN_REGEX = Regex(NETSTAT_RN_PATTERN)


    /**
     * Order decides which candidate is logged first; "tun" is tried before "utun".
     */
    private val VPN_CANDIDATES = listOf("tun", "utun", "tap", "ppp")
  }
}
