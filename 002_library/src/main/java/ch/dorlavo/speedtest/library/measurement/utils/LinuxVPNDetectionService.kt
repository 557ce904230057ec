package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Result
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.ResultType
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Results
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger

/**
 * Implementation of VPN detection for Linux, based on the output of the `ip` command.
 */
internal class LinuxVPNDetectionService : VPNDetectionService {
    /**
     * Logger for debug and error output.
     */
    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    /**
     * Performs the VPN check for IPv4 and IPv6 based on the output of the `ip` command.
     */
    override fun check(): Results {
        return byIpCommand()
    }

    /**
     * Performs the VPN check for IPv4 and IPv6 based on the output of the `ip` command.
     */
    private fun byIpCommand(): Results {
        // IPv4 and IPv6 are prepared and judged independently, so each family can report a
        // different result.
        val (lowestDefaultRouteV4, ipRulesLinesV4, ipRouteLinesPerTableNoV4) = prepareData(false)
        val (lowestDefaultRouteV6, ipRulesLinesV6, ipRouteLinesPerTableNoV6) = prepareData(true)
        return Results(
            determineVpn(lowestDefaultRouteV4, ipRulesLinesV4, ipRouteLinesPerTableNoV4, false)
                ?: Result(ResultType.NO_VPN),
            determineVpn(lowestDefaultRouteV6, ipRulesLinesV6, ipRouteLinesPerTableNoV6, true)
                ?: Result(ResultType.NO_VPN)
        )
    }

    /**
     * Data preparation steps leading to the 3 pieces of data used for the analysis:
     * lowestDefaultRoute, ipRulesLines, ipRouteLinesPerTableNo.
     */
    private fun prepareData(v6: Boolean = false):
            Triple<String?, List<String>, Map<String, List<String>>> {
        val lowestDefaultRoute = getLowestDefaultRoute(v6)
        if (lowestDefaultRoute == null) {
            logger.warn("Could not get lowest default route.")
        } else {
            logger.debug("Lowest default route: $lowestDefaultRoute")
        }
        val ipRulesLines = getIpRulesLines(v6)
        // Keys are the table numbers as text, as they appear in the rule line.
        val ipRouteLinesPerTableNo = mutableMapOf<String, List<String>>()
        for (line in ipRulesLines) {
            val matchTable = IP_RULE_SHOW_REGEX.find(line) ?: continue
            val table = matchTable.groupValues[1]
            val tableNo = table.toIntOrNull() ?: continue
            // The leading number of an `ip rule` line is the rule priority. Only priorities
            // 1..32765 are kept, which leaves out the kernel's built-in rules at 0, 32766 and
            // 32767.
            if (tableNo !in 1..32765) continue
            // Only fwmark rules count, and the last whitespace-separated number on the line is
            // used. For example, "100: not from all fwmark 0x1 lookup 200" gives table "200".
            val matchTableNo = IP_RULE_SHOW_EXT_REGEX.find(line) ?: continue
            val tableNoStr = matchTableNo.groupValues[1]
            // Each qualifying rule runs one extra `ip route show table` command. A table named by
            // several rules is fetched again, and the last result is kept.
            ipRouteLinesPerTableNo[tableNoStr] = getIpRouteLinesPerTableNumber(tableNoStr, v6)
        }
        return Triple(lowestDefaultRoute, ipRulesLines, ipRouteLinesPerTableNo)
    }

    /**
     * The essence of the VPN check after all data is prepared is determining
     * whether there is any VPN-like connection in the `ip a` IP addresses or not.
     */
    private fun determineVpn(
        lowestDefaultRoute: String?,
        ipRulesLines: List<String>,
        ipRouteLinesPerTableNo: Map<String, List<String>>,
        v6: Boolean = false
    ): Result? {
        val cmd = if (!v6) arrayOf("ip", "a") else arrayOf("ip", "-6", "a")
        val ipALines: List<String> = executeCommandForStandardOutput(*cmd) { e -> logger.error(e.message, e) }
        val ipACheckResults: MutableList<Result> = mutableListOf()
        for (ipALine in ipALines) {
            val ipAMatch = IP_A_REGEX.find(ipALine) ?: continue
            val ipAParts = ipAMatch.groupValues
            if (ipAParts.size <= 1) continue
            val iface = ipAParts[1]
            if (ipAParts.size <= 2) continue
            val types = ipAParts[2].split(",")
            if (ipAParts.size <= 3) continue
            val state = ipAParts[3]
            for (candidate in VPN_CANDIDATES) {
                val checkResult = checkCandidate(
                    candidate,
                    iface,
                    types,
                    state,
                    lowestDefaultRoute,
                    ipRulesLines,
                    ipRouteLinesPerTableNo
                )
                if (checkResult != null) {
                    logger.debug("checkCandidate($candidate, $iface, $types, $state): $checkResult")
                    ipACheckResults.add(checkResult)
                    // checkCandidate only returns VPN_UP, VPN_CONNECTION or null, so each
                    // interface adds at most one result: the first candidate that matches.
                    if (checkResult.type == ResultType.VPN_CONNECTION || checkResult.type == ResultType.VPN_UP) {
                        break
                    }
                }
            }
        }
        // The result with the lowest ResultType ordinal wins, so reordering that enum changes
        // which verdict is reported. With no matching interface, this is null and byIpCommand
        // reports NO_VPN.
        return ipACheckResults.minByOrNull { it.type.ordinal }
    }

    /**
     * Returns the default route line of `ip route show` with the lowest metric.
     */
    private fun getLowestDefaultRoute(v6: Boolean = false): String? {
        val cmd = if (!v6) {
            arrayOf("ip", "route", "show")
        } else {
            arrayOf("ip", "-6", "route", "show")
        }
        val ipRouteLines: List<String> = executeCommandForStandardOutput(*cmd) { e -> logger.error(e.message, e) }
        val candidates = mutableMapOf<Int, String>()
        for (ipRouteLine in ipRouteLines) {
            val ipRouteMatch = IP_ROUTE_METRIC_REGEX.find(ipRouteLine)
            // A default route without an explicit metric has metric 0.
            val metricStr = ipRouteMatch?.groupValues?.get(1) ?: if (ipRouteLine.startsWith("default")) "0" else continue
            val metric = metricStr.toIntOrNull() ?: continue
            // Only default routes are considered. When two routes share a metric, the later line
            // replaces the earlier one.
            candidates[metric] = ipRouteLine
        }
        val lowestPair = candidates.minByOrNull { it.key }
        return lowestPair?.value
    }

    /**
     * List of all IP RULE configuration lines.
     */
    private fun getIpRulesLines(v6: Boolean = false): List<String> {
        val cmd = if (!v6) arrayOf("ip", "rule", "show") else arrayOf("ip", "-6", "rule", "show")
        return executeCommandForStandardOutput(*cmd) { e -> logger.error(e.message, e) }
    }

    /**
     * List of the IP routes for the desired IP table number.
     */
    private fun getIpRouteLinesPerTableNumber(tableNoStr: String, v6: Boolean = false): List<String> {
        val cmd = if (!v6) {
            arrayOf("ip", "route", "show", "table", tableNoStr)
        } else {
            arrayOf("ip", "-6", "route", "show", "table", tableNoStr)
        }
        return executeCommandForStandardOutput(*cmd) { e -> logger.error(e.message, e) }
    }

    /**
     * Heuristical checks for this VPN candidate.
     */
    private fun checkCandidate(
        candidate: String,
        iface: String,
        types: List<String>,
        state: String,
        lowestDefaultRoute: String?,
        ipRulesLines: List<String>,
        ipRouteLinesPerTableNo: Map<String, List<String>>
    ): Result? {
        // A POINTOPOINT flag qualifies an interface whatever its name, so the first candidate in
        // the list is enough for it.
        if (!iface.lowercase().contains(candidate) &&
            types.none { it.contains(TYPE_P2P) }) return null // Stick to heuristic approach.
        // Any state other than DOWN counts as up. For example, "3: tun0:
        // <POINTOPOINT,NOARP,UP,LOWER_UP> mtu 1500 state UNKNOWN group default" gives VPN_UP.
        if (types.any { it == TYPE_UP || it == TYPE_LOWER_UP } && state != STATE_DOWN) {
            var resultType = ResultType.VPN_UP
            // Without a parsable default route, only VPN_UP can be reported; the routing checks
            // need its metric.
            if (lowestDefaultRoute != null && (checkIpRoute(iface, lowestDefaultRoute) ||
                    checkIpRules(iface, lowestDefaultRoute, ipRulesLines, ipRouteLinesPerTableNo))
            ) {
                resultType = ResultType.VPN_CONNECTION
            }
            return Result(resultType, "$iface ($types): $state")
        }
        return null
    }

    /**
     * Returns whether the default route edge goes over the given network interface.
     */
    private fun checkIpRoute(iface: String, lowestDefaultRoute: String): Boolean {
        // This is a plain substring test on the whole route line. For example, "default dev tun0
        // metric 50" matches "tun0".
        val result = lowestDefaultRoute.contains(iface)
        logger.debug("checkIpRoute($iface) = $result")
        return result
    }

    /**
     * Returns whether there is an IP rules look-up over the given network interface
     * that leads over a lower metric than the default connection.
     */
    private fun checkIpRules(
        iface: String,
        lowestDefaultRoute: String,
        ipRulesLines: List<String>,
        ipRouteLinesPerTableNo: Map<String, List<String>>
    ): Boolean {
        val ipRouteMatch = IP_ROUTE_METRIC_REGEX.find(lowestDefaultRoute)
        val defaultMetricStr = ipRouteMatch?.groupValues?.get(1) ?: "0"
        val defaultMetric = defaultMetricStr.toIntOrNull()
        if (defaultMetric == null) {
            logger.error("Could not parse lowest default route: $lowestDefaultRoute")
            return false
        }
        for (line in ipRulesLines) {
            val matchTable = IP_RULE_SHOW_REGEX.find(line) ?: continue
            val table = matchTable.groupValues[1]
            val tableNo = table.toIntOrNull() ?: continue
            if (tableNo !in 1..32765) continue
            val matchTableNo = IP_RULE_SHOW_EXT_REGEX.find(line) ?: continue
            val tableNoStr = matchTableNo.groupValues[1]
            // A table that was not fetched is treated as having no routes.
            val ipRouteLinesForTable = ipRouteLinesPerTableNo[tableNoStr] ?: emptyList()
            for (routeLine in ipRouteLinesForTable) {
                // Only default routes in the rule's table with a metric strictly below the main
                // default metric count. For example, a metric of 50 against 100 is true, and 100
                // against 100 is false.
                if (routeLine.contains(iface)) {
                    // Whether the route over this interface requires the VPN to be connected,
                    // depends on the metric (lower number = higher priority).
                    val routeMatch = IP_ROUTE_METRIC_REGEX.find(routeLine) ?: continue
                    val metricStr = routeMatch.groupValues[1]
                    val metric = metricStr.toIntOrNull() ?: continue
                    if (metric < defaultMetric) {
                        logger.debug("checkIpRules($iface) = true")
                        return true
                    }
                }
            }
        }
        logger.debug("checkIpRules($iface) = false")
        return false
    }

    @Suppress("SameParameterValue")
    companion object {
        /**
         * Groups are interface name, comma-separated flags inside <...>, and the word after
         * "state". Lines without a state field are skipped.
         */
        private const val IP_A_PATTERN = """\d+:\s+(\w+):\s+<([\w_\-,]+)>.*?state\s+(\w+)\s+.*"""
        private val IP_A_REGEX = IP_A_PATTERN.toRegex()
        private const val IP_RULE_SHOW_PATTERN = """(\d+):.*"""
        private val IP_RULE_SHOW_REGEX = IP_RULE_SHOW_PATTERN.toRegex()
        private const val IP_RULE_SHOW_EXT_PATTERN = """\d+:.*fwmark.*\s(\d+)\b"""
        private val IP_RULE_SHOW_EXT_REGEX = IP_RULE_SHOW_EXT_PATTERN.toRegex()
        /**
         * Matches only default routes and captures their metric.
         */
        private const val IP_ROUTE_METRIC_PATTERN = """default\s.*metric\s(\d+)"""
        private val IP_ROUTE_METRIC_REGEX = IP_ROUTE_METRIC_PATTERN.toRegex()
        /**
         * Entries are compared against the lowercased interface name, so they must be lowercase.
         */
        private val VPN_CANDIDATES = listOf(
            "tun",
            "tap",
            "vpn",
            "tailscale",
            "wireguard",
            "openvpn",
            "openconnect",
            "nord",
            "proton",
            "surf",
            "ipvanish",
            "norton",
            "total",
            "bitdefender",
            "cyberghost",
            "ppp",
            "l2tp",
            "ipsec",
            "ikev2",
            "ikev1",
            "ike",
            "OpenVPN".lowercase(),       // include the exact product names
            "Cisco AnyConnect".lowercase(),
            "F5 Big IP".lowercase(),
            "VMware VPN".lowercase(),
            "Palo Alto Networks VPN".lowercase(),
            "Cisco IPSec VPN".lowercase()
        )
        private const val TYPE_P2P = "POINTOPOINT"
        private const val TYPE_UP = "UP"
        private const val TYPE_LOWER_UP = "LOWER_UP"
        private const val STATE_DOWN = "DOWN"
    }
}
