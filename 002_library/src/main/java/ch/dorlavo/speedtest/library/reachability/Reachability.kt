/*
 * Checks whether a server, host name or address can be reached, and reports the outcome as a
 * Result value. Server-based checks first validate the hostname. They then resolve it through DNS
 * and attempt a plain TCP connect to each resolved address in turn. A socket that connects is
 * closed at once and counts as success. urlIsResolvable performs only the DNS step,
 * addressIsReachable only a single connect, and hostIsIcmpReachable runs a one-probe
 * IcmpMeasurement.
 */
package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import javax.net.SocketFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@Suppress("unused")
object Reachability {

    @JvmStatic
    @JvmOverloads
    fun serverIsReachable(
        server: Server,
        port: Int = 80,
        timeout: Duration = 5.seconds
    ): Result {
        val hostname = server.hostname

        // A null or empty hostname is rejected before any lookup, so a misconfigured Server yields
        // INVALID_CONFIGURATION rather than DNS_RESOLUTION_FAILED.
        if (hostname.isNullOrEmpty()) {
            logger.error("Can't check reachability of server: hostname is null or empty! $server")
            return Result.INVALID_CONFIGURATION
        }

        return urlIsReachable(hostname, port, timeout)
    }

    @JvmStatic
    @JvmOverloads
    fun randomServerTestPortIsReachable(
        server: Server,
        useTlsPortList: Boolean = false,
        timeout: Duration = 5.seconds
    ): Result {
        val hostname = server.hostname

        if (hostname.isNullOrEmpty()) {
            logger.error("Can't check reachability of server: hostname is null or empty! $server")
            return Result.INVALID_CONFIGURATION
        }

        // Only one list is consulted, chosen by useTlsPortList; the other list is ignored even
        // when this one is empty.
        val allPorts = if (useTlsPortList) server.testPortsTlsList else server.testPortList

        // One port is picked at random, so repeated calls may test different ports; an empty list
        // makes randomOrNull return null, which falls through to INVALID_CONFIGURATION.
        allPorts.randomOrNull()?.let { port ->
            return urlIsReachable(hostname, port, timeout)
        }

        logger.error("Can't check reachability of server: combined list of both port lists is empty! $server")
        return Result.INVALID_CONFIGURATION
    }

    @JvmStatic
    @JvmOverloads
    fun urlIsReachable(
        url: String,
        port: Int = 80,
        timeout: Duration = 5.seconds
    ): Result {
        // The value goes straight to getAllByName, so it is treated as a host name or IP literal;
        // an unresolvable name returns DNS_RESOLUTION_FAILED without any connect attempt.
        val inetAddresses = try {
            InetAddress.getAllByName(url)
        } catch (ex: UnknownHostException) {
            logger.warn("[$url] Url is unknown. Service is not reachable.")
            return Result.DNS_RESOLUTION_FAILED
        }

        var socket: Socket? = null
        for (inetAddress in inetAddresses) {
            logger.trace("Try to connect to $inetAddress:$port")
            try {
                socket = SocketFactory.getDefault().createSocket()
                // The timeout is truncated to whole milliseconds as an Int, e.g. 5.seconds becomes
                // 5000; a failed connect skips to the next resolved address.
                socket.connect(
                    InetSocketAddress(inetAddress, port),
                    timeout.inWholeMilliseconds.toInt()
                )
            } catch (ignored: IOException) {
                logger.warn("Could not connect to address $inetAddress")
                continue
            }

            // The first address that connects wins: with two addresses where the first fails, the
            // second yields SUCCESS. A failure to close is only logged and does not change the
            // result.
            if (socket?.isConnected == true) {
                // Close socket
                try {
                    socket.close()
                } catch (ioe: IOException) {
                    logger.warn("Could not close socket.", ioe)
                }
                return Result.SUCCESS
            }
        }
        // Reached only when every resolved address failed to connect.
        return Result.IP_CONNECTIVITY_FAILED
    }

    @JvmStatic
    @JvmOverloads
    fun urlIsResolvable(url: String): Pair<Result, List<InetAddress>> {
        val inetAddresses = try {
            InetAddress.getAllByName(url)
        } catch (ex: UnknownHostException) {
            logger.warn("[$url] Url is unknown. Service is not reachable.")
            return Result.DNS_RESOLUTION_FAILED to emptyList()
        }

        // This guard means a SUCCESS result always carries at least one address.
        if (inetAddresses.isEmpty()) {
            return Result.DNS_RESOLUTION_FAILED to emptyList()
        }

        return Result.SUCCESS to inetAddresses.toList()
    }


    @JvmStatic
    @JvmOverloads
    fun addressIsReachable(
        address: InetAddress,
        port: Int = 80,
        timeout: Duration = 5.seconds
    ): Result {
        var socket: Socket? = null
        try {
            socket = SocketFactory.getDefault().createSocket()
            // Unlike urlIsReachable, there is a single attempt; an IOException leaves the socket
            // unconnected, so the check below returns IP_CONNECTIVITY_FAILED.
            socket?.connect(
                InetSocketAddress(address, port),
                timeout.inWholeMilliseconds.toInt()
            )
        } catch (ignored: IOException) {
            logger.warn("Could not connect to address $address")
        }

        if (socket?.isConnected == true) {
            // Close socket
            try {
                socket.close()
            } catch (ioe: IOException) {
                logger.warn("Could not close socket.", ioe)
            }
            return Result.SUCCESS
        }

        return Result.IP_CONNECTIVITY_FAILED
    }

    @JvmStatic
    @JvmOverloads
    fun hostIsIcmpReachable(host: String): Result {
        return try {
            // A single TCP probe and a single ICMP probe, each with a 2000 ms timeout, keep the
            // check short; the port is fixed at 80.
            val measurementConfiguration = MeasurementConfiguration().apply {
                referenceServer = host
                testPort = 80
                numberOfTcpResponseTimeTests = 1
                tcpRttConnectTimeoutMs = 2000
                tcpRttIntervalMs = 200
                numberOfIcmpResponseTimeTests = 1
                icmpRttConnectTimeoutMs = 2000
                icmpRttIntervalMs = 200
            }
            // prepareMeasurement runs before runMeasurement, and the result is read afterwards;
            // any lost packet or an invalid result counts as ICMP failure.
            IcmpMeasurement(measurementConfiguration).apply {
                prepareMeasurement()
                runMeasurement()
            }.result.let { icmpResult ->
                if (icmpResult.lostPackets > 0L || !icmpResult.isValid) Result.ICMP_CONNECTIVITY_FAILED else Result.SUCCESS
            }
        } catch (e: Exception) {
            logger.error(
                "An exception occurred while checking the ICMP connectivity of the specified host.",
                e
            )
            // Any exception from configuring or running the measurement is mapped to this value,
            // so callers never receive it as a throw.
            Result.ICMP_CONNECTIVITY_FAILED
        }
    }

    /**
     * Created on first use and shared by every check in this object.
     */
    val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    /**
     * The failure values show where a check stopped: configuration, DNS resolution, TCP connect,
     * or ICMP.
     */
    enum class Result {
        INVALID_CONFIGURATION,
        DNS_RESOLUTION_FAILED,
        IP_CONNECTIVITY_FAILED,
        ICMP_CONNECTIVITY_FAILED,
        SUCCESS
    }
}
