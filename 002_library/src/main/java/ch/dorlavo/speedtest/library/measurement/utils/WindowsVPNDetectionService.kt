/*
 * Decides whether Windows sends its IPv4 and IPv6 default traffic through a VPN, using one
 * PowerShell run that returns network adapters, VPN connections and default routes as a single
 * JSON object. check() parses the routes first. It then parses adapters and OS VPNs, and each of
 * those writes itself into the matching route's mutable link fields, so this order must be kept.
 * For each address family it picks the lowest-metric default route linked to an active VPN, tests
 * OS VPNs and then adapters, and falls back to any active VPN. NO_VPN fills whatever is still
 * unknown. A parsing failure is reported and returns a default Results().
 */
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.ReportService
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask

import tools.jackson.module.kotlin.readValue

internal class WindowsVPNDetectionService : VPNDetectionService {

    /**
     * Created on first use, so a service that is built but never checked creates no logger.
     */
    private val logger by lazy { createSpeedtestLogger() }
    /**
     * Looked up lazily from PluginRegistry and may be null; every reporting call goes through a
     * safe call, so reporting is skipped when no report plugin is registered.
     */
    private val report: ReportService? by lazy { PluginRegistry[PluginKey.Report] }

    /**
     * Each query result is wrapped in [array] inside the PowerShell object, so ConvertTo-Json
     * emits a list even for one adapter or route; the `as? List` casts below depend on that shape.
     */
    override fun check(): VPNDetection.Results {
        // The  Get-NetAdapter cmdlet gets a list of the network adapters on the computer.
        // The  Get-VPNConnection cmdlet gets the properties of VPN connections.
        // The  Get-NetRoute cmdlet displays the IP routing table.
        // All commands are combined into one command.

        val task = OsCommandTask(
            CMD, "/c", POWERSHELL, "-NoProfile",
            "\$obj = New-Object -Type PSObject -Property @{" +
                    "'$GET_NET_ADAPTER'=[array]\$(Get-NetAdapter | Sort-Object -Property Status -Descending | Select-Object -Property Name,InterfaceIndex,InterfaceDescription,Status);" +
                    "'$GET_VPN_CON'=[array]\$(Get-VPNConnection | Select-Object -Property $NAME_KEY,ConnectionStatus);" +
                    "'$GET_NET_ROUTE'=[array]\$(Get-NetRoute -DestinationPrefix 0.0.0.0* | Sort-Object -Property InterfaceMetric | Select-Object -Property InterfaceIndex,DestinationPrefix,NextHop,InterfaceAlias,InterfaceMetric,RouteMetric);" +
                    "'$GET_NET_ROUTE6'=[array]\$(Get-NetRoute -DestinationPrefix ::/0 | Sort-Object -Property InterfaceMetric | Select-Object -Property InterfaceIndex,DestinationPrefix,NextHop,InterfaceAlias,InterfaceMetric,RouteMetric)" +
                    "}; \$obj | $TO_JSON"
        )
            .apply {
                // Force English output
                environment["LANG"] = "EN"
                // The LANG variable is put into the environment before execute() so that it
                // applies to the launched process; stdoutLines is read only after this call.
                execute()
            }
        val lines = try {
            // Only PerformanceException is caught here; it is logged, reported and turned into an
            // empty list, which leads to the empty-JSON return below.
            task.stdoutLines!!
        } catch (e: PerformanceException) {
            logger.error(e.message, e)
            reportThrowable(e)
            emptyList()
        }
        // Each line is trimmed before joining, so output made only of blank lines becomes an empty
        // string.
        val json = lines.joinToString(separator = "\n") {
            it.trim()
        }.trim()

        // No output means nothing can be judged, so the default Results() is returned without
        // reporting anything.
        if (json.isEmpty()) {
            return VPNDetection.Results()
        }
        val map = try {
            // Malformed JSON, or a top-level value that is not an object, throws here; the
            // exception is reported and default results are returned.
            jsonMapper().readValue<Map<String, Any?>>(json)
        } catch (e: Exception) {
            reportThrowable(e)
            return VPNDetection.Results()
        }
        val defaultRoutes4 = try {
            // `as? List` gives null when the key is missing or is not a list, which leaves
            // defaultRoutes4 null without failing; a bad field inside processRoutes throws and
            // ends the check.
            val defaultRoutes4 = (map[GET_NET_ROUTE] as? List<Map<String, Any?>>)?.processRoutes()
            logger.debug("Default IPv4 routes: $defaultRoutes4")
            defaultRoutes4
        } catch (e: Exception) {
            reportThrowable(e)
            return VPNDetection.Results()
        }
        val defaultRoutes6 = try {
            val defaultRoutes6 = (map[GET_NET_ROUTE6] as? List<Map<String, Any?>>)?.processRoutes()
            logger.debug("Default IPv6 routes: $defaultRoutes6")
            defaultRoutes6
        } catch (e: Exception) {
            reportThrowable(e)
            return VPNDetection.Results()
        }
        val netAdapters = try {
            // Must run after both route lists exist, because processNetAdapter writes each adapter
            // into the routes with the same interface index.
            val netAdapters = (map[GET_NET_ADAPTER] as? List<Map<String, Any?>>)?.processNetAdapter(defaultRoutes4, defaultRoutes6)
            logger.debug("Net-Adapter: $netAdapters")
            netAdapters
        } catch (e: Exception) {
            reportThrowable(e)
            return VPNDetection.Results()
        }
        val osVpns = try {
            // Also links into the routes, matching by interface alias instead of index, so it too
            // must follow route parsing.
            val osVpns = (map[GET_VPN_CON] as? List<Map<String, Any?>>)?.processOsVpn(defaultRoutes4, defaultRoutes6)
            logger.debug("VPN-Connection: $osVpns")
            osVpns
        } catch (e: Exception) {
            reportThrowable(e)
            return VPNDetection.Results()
        }
        // Reads the osVpn and netAdapter links, so it only works after both linking steps above.
        val defaultRoute4 = defaultRoutes4?.defaultRoute()
        val defaultRoute6 = defaultRoutes6?.defaultRoute()

        var results = VPNDetection.Results()

        // Check OS VPN first, then the network adapter.
        if (defaultRoute4 != null) {
            testOsVpn(defaultRoute4)?.let {
                results = results.copy(ipv4 = it)
            }
        }
        if (defaultRoute6 != null) {
            testOsVpn(defaultRoute6)?.let {
                results = results.copy(ipv6 = it)
            }
        }
        if (results.ipv4 != VPNDetection.Result.UNKNOWN && results.ipv6 != VPNDetection.Result.UNKNOWN) {
            // Return the results if the VPN status for both, IPv4 and IPv6, was found.
            return results
        }

        // Runs when at least one family is still unknown, and overwrites that family's OS VPN
        // result too whenever the same route is also linked to an adapter.
        if (defaultRoute4 != null) {
            testNetAdapter(defaultRoute4)?.let {
                results = results.copy(ipv4 = it)
            }
        }
        if (defaultRoute6 != null) {
            testNetAdapter(defaultRoute6)?.let {
                results = results.copy(ipv6 = it)
            }
        }
        if (results.ipv4 != VPNDetection.Result.UNKNOWN && results.ipv6 != VPNDetection.Result.UNKNOWN) {
            // Return the results if the VPN status for both, IPv4 and IPv6, was found.
            return results
        }

        // If the previous checks did not find the VPN status, fall back to the first active OS VPN
        // or the first active VPN candidate network adapter.
        osVpns?.firstOrNull { it.status }?.let {
            results = results.copy(
                results.ipv4,
                results.ipv6,
                VPNDetection.Result(VPNDetection.ResultType.VPN_UP, it.name + " (OS VPN)")
            )
        }
        netAdapters?.firstOrNull { it.vpnCandidate && it.status }?.let {
            results = results.copy(
                results.ipv4,
                results.ipv6,
                VPNDetection.Result(
                    VPNDetection.ResultType.VPN_UP,
                    it.name + (it.interfaceDescription?.let { " ($it)" } ?: "") + " (Network Adapter)"
                )
            )
        }
        // A family that had no qualifying route or link gets NO_VPN, so a run that reaches this
        // point never returns UNKNOWN for either family.
        if (results.ipv4 == VPNDetection.Result.UNKNOWN) {
            results = results.copy(ipv4 = VPNDetection.Result(VPNDetection.ResultType.NO_VPN))
        }
        if (results.ipv6 == VPNDetection.Result.UNKNOWN) {
            results = results.copy(ipv6 = VPNDetection.Result(VPNDetection.ResultType.NO_VPN))
        }

        return results
    }

    /**
     * Alias and index are optional, but route metric, prefix and next hop use hard casts, so a
     * missing or non-Int value throws and check() returns default results.
     */
    private fun List<Map<String, Any?>>.processRoutes(): List<DefaultRoute> {
        return this.map {
            val interfaceAlias = it[INTERFACE_ALIAS] as? String
            val interfaceIndex = it[INTERFACE_INDEX] as? Int
            // The interface metric can be null.
            val interfaceMetric = it[INTERFACE_METRIC] as Int? ?: 0.also { _ ->
                logger.warn("Interface metric is 'null' for interface ${it[INTERFACE_ALIAS]}." + (report?.let { " Reporting this incident." } ?: ""))

                report?.reportEvent(
                    ReportService.Source.VPN_DETECTION_WINDOWS_INVALID_METRIC,
                    "speedtest_lib_vpn_detection_win_invalid_metric",
                    mapOf(
                        "interface_alias" to it[INTERFACE_ALIAS],
                        "interface_metric" to it[INTERFACE_METRIC],
                        "route_metric" to it[ROUTE_METRIC],
                        "next_hop" to it[NEXT_HOP]
                    )
                )
            }
            val routeMetric = it[ROUTE_METRIC] as Int
            val destinationPrefix = it[DESTINATION_PREFIX] as String
            val nextHop = it[NEXT_HOP] as String
            DefaultRoute(interfaceAlias, interfaceIndex, interfaceMetric, routeMetric, destinationPrefix, nextHop)
        }
    }

    /**
     * An adapter is up only when Status equals "Up"; only the first route per family with the same
     * interface index is linked, and a route with a null index never matches.
     */
    private fun List<Map<String, Any?>>.processNetAdapter(
        defaultRoutes4: List<DefaultRoute>?,
        defaultRoutes6: List<DefaultRoute>?
    ): List<NetAdapter> {
        return this.map {
            // Example: name "Ethernet 2" with description "TAP-Windows Adapter V9" contains "tap"
            // once lowercased, so the adapter becomes a VPN candidate.
            NetAdapter(it[NAME_KEY] as String, it[INTERFACE_DESCRIPTION] as? String, it[INTERFACE_INDEX] as Int, it["Status"] == STATUS_UP).also { netAdapter ->
                VPN_CANDIDATES.forEach { candidate ->
                    if(netAdapter.name.lowercase().contains(candidate) || netAdapter.interfaceDescription?.lowercase()?.contains(candidate) == true) {
                        netAdapter.vpnCandidate = true
                    }
                }
                defaultRoutes4?.firstOrNull { defaultRoute -> defaultRoute.interfaceIndex == netAdapter.interfaceIndex }
                    ?.also { defaultRoute -> defaultRoute.netAdapter = netAdapter }
                defaultRoutes6?.firstOrNull { defaultRoute -> defaultRoute.interfaceIndex == netAdapter.interfaceIndex }
                    ?.also { defaultRoute -> defaultRoute.netAdapter = netAdapter }
            }
        }
    }

    /**
     * A VPN counts as active only when ConnectionStatus equals "Connected"; it links to the first
     * route per family whose interface alias equals its name.
     */
    private fun List<Map<String, Any?>>.processOsVpn(
        defaultRoutes4: List<DefaultRoute>?,
        defaultRoutes6: List<DefaultRoute>?
    ): List<OsVpn> {
        return this.map {
            OsVpn(it[NAME_KEY] as String, it[STATUS_KEY] == STATUS_CONNECTED).also { osVpn ->
                defaultRoutes4?.firstOrNull { defaultRoute -> defaultRoute.interfaceAlias == osVpn.name }
                    ?.also { defaultRoute -> defaultRoute.osVpn = osVpn }
                defaultRoutes6?.firstOrNull { defaultRoute -> defaultRoute.interfaceAlias == osVpn.name }
                    ?.also { defaultRoute -> defaultRoute.osVpn = osVpn }
            }
        }
    }

    /**
     * Keeps routes linked to an OS VPN or to a candidate adapter, and then requires the VPN to be
     * connected or the adapter to be up; sortedBy is stable, so routes with equal metrics keep
     * PowerShell's order.
     */
    private fun List<DefaultRoute>.defaultRoute(): DefaultRoute? {
        // The routes are sorted by interface metric (lowest value first).
        // Condition: virtual network adapter or OS VPN AND (OS VPN or network adapter status is
        // connected/up)
        val sortedByInterfaceMetricFilteredByVpnAndStatus = this.sortedBy {
            it.interfaceMetric
        }.filter {
            it.osVpn != null || it.netAdapter?.vpnCandidate == true
        }.filter { it.osVpn?.status == true || it.netAdapter?.status == true }
        logger.debug("Default routes sorted by interface metric and filtered by VPN (candidate) and status (up): $sortedByInterfaceMetricFilteredByVpnAndStatus")

        return sortedByInterfaceMetricFilteredByVpnAndStatus.firstOrNull()
    }

    /**
     * Returns null when the route has no OS VPN, so the caller leaves that family's result
     * unchanged.
     */
    private fun testOsVpn(defaultRoute: DefaultRoute): VPNDetection.Result? {
        return if (defaultRoute.osVpn != null) {
            VPNDetection.Result(
                VPNDetection.ResultType.VPN_CONNECTION,
                defaultRoute.osVpn?.name + " (OS VPN)"
            )
        } else null
    }

    /**
     * Example label: "Ethernet 2 (TAP-Windows Adapter V9) (Network Adapter)"; without a
     * description it is just "Ethernet 2 (Network Adapter)".
     */
    private fun testNetAdapter(defaultRoute: DefaultRoute): VPNDetection.Result? {
        return if (defaultRoute.netAdapter != null) {
            VPNDetection.Result(
                VPNDetection.ResultType.VPN_CONNECTION,
                defaultRoute.netAdapter?.name + (defaultRoute.netAdapter?.interfaceDescription?.let { " ($it)" } ?: "") + " (Network Adapter)"
            )
        } else null
    }

    /**
     * Non-fatal by default; every call in this class uses the default.
     */
    private fun reportThrowable(e: Exception, fatal: Boolean = false) {
        report?.reportThrowable(ReportService.Source.VPN_DETECTION_WINDOWS, e, fatal)
    }

    private data class OsVpn(val name: String, val status: Boolean)

    /**
     * vpnCandidate is mutable because processNetAdapter sets it after construction by matching
     * VPN_CANDIDATES.
     */
    private data class NetAdapter(
        val name: String,
        val interfaceDescription: String?,
        val interfaceIndex: Int,
        val status: Boolean,
        var vpnCandidate: Boolean = false
    )

    /**
     * osVpn and netAdapter start null and are filled in by processOsVpn and processNetAdapter;
     * defaultRoute() and the test methods depend only on these links.
     */
    private data class DefaultRoute(
        val interfaceAlias: String?,
        val interfaceIndex: Int?,
        val interfaceMetric: Int,
        val routeMetric: Int,
        val destinationPrefix: String,
        val nextHop: String,
        var osVpn: OsVpn? = null,
        var netAdapter: NetAdapter? = null
    )

    companion object {
        private const val CMD = "cmd.exe"
        private const val POWERSHELL = "powershell"

        // return a JSON string
        private const val TO_JSON = "ConvertTo-Json"

        private const val GET_NET_ADAPTER = "Get-NetAdapter"
        private const val GET_VPN_CON = "Get-VPNConnection"
        private const val GET_NET_ROUTE = "Get-NetRoute"
        /**
         * Used only as a JSON key in the command; the IPv6 query itself also runs Get-NetRoute,
         * with prefix ::/0.
         */
        private const val GET_NET_ROUTE6 = "Get-NetRoute6"

        private const val STATUS_KEY = "ConnectionStatus"
        private const val STATUS_CONNECTED = "Connected"
        private const val STATUS_UP = "Up"
        private const val NAME_KEY = "Name"

        private const val INTERFACE_ALIAS = "InterfaceAlias"
        private const val INTERFACE_DESCRIPTION = "InterfaceDescription"
        private const val INTERFACE_INDEX = "InterfaceIndex"
        private const val INTERFACE_METRIC = "InterfaceMetric"
        private const val ROUTE_METRIC = "RouteMetric"
        private const val DESTINATION_PREFIX = "DestinationPrefix"
        private const val NEXT_HOP = "NextHop"

        /**
         * Entries are lowercase because they are compared with lowercased names and descriptions
         * as substrings; multi-word entries match only with exactly this spacing.
         */
        private val VPN_CANDIDATES = listOf(
            "tap",
            "tun",
            "vpn",
            "openvpn",
            "protonvpn",
            "nordvpn",
            "surfshark",
            "ipvanish",
            "nortonvpn",
            "totalvpn",
            "bitdefender",
            "cyberghost",
            "wireguard",
            "cisco anyconnect",
            "f5 big ip",
            "vmware vpn",
            "palo alto networks vpn",
            "cisco ipsec vpn"
        )
    }
}
