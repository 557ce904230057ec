package ch.dorlavo.speedtest.data.modules.swisscom.ib

import ch.dorlavo.speedtest.data.shared.HttpHelper
import ch.dorlavo.speedtest.data.shared.JsonMapperFactory
import ch.dorlavo.speedtest.data.shared.PerformanceDataException
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException

/**
 * Reads data from Swisscom internet boxes.
 *
 * Usage:
 * ```kotlin
 * ScInternetBox.loadUsingDefaultGatewayIP("192.168.1.1")
 * ScInternetBox.loadUsingDefaultGatewayIP(InetAddress.getByName("192.168.1.1"), useSSL = true)
 * ScInternetBox.loadUsingDefaultDNS()
 * ScInternetBox.loadUsingDefaultDNSWithFallback("192.168.1.1")
 * ```
 */
class ScInternetBox private constructor(baseUrl: String) {

    private val logger: Logger = LogManager.getLogger(ScInternetBox::class.java)
    private val baseUrl: String = baseUrl.trim().removeSuffix("/")

    fun retrieveData(): InternetBoxData? {
        // Requests run in sequence; the first failure throws and skips the remaining ones.
        val nmcStatus: NMCStatus = fetchAndParse<NMCStatus>("/sysbus/NMC:get", "NMC status") ?: return null
        val deviceInfo: DeviceInfo = fetchAndParse("/sysbus/DeviceInfo:get", "DeviceInfo")
        val intfDataMIBs: IntfDataMIBs = fetchAndParse("/sysbus/NeMo/Intf/data:getMIBs", "IntfDataMIBs")
        return InternetBoxData.from(deviceInfo, intfDataMIBs)
    }

    private inline fun <reified T : Any> fetchAndParse(endpoint: String, label: String): T {
        val url = "$baseUrl$endpoint"
        // HttpConnectTimeoutException extends HttpTimeoutException, so its catch must stay first.
        // The last catch also wraps parse errors from parseStatus, so callers only ever see
        // PerformanceDataException.
        return try {
            val response = HttpHelper.post(url)
            parseStatus(response)
        } catch (e: HttpConnectTimeoutException) {
            logger.debug("Connection timeout while retrieving {} at {}", label, url)
            throw PerformanceDataException("Connection timeout while retrieving $label", e)
        } catch (e: HttpTimeoutException) {
            logger.debug("Request timeout while retrieving {} at {}", label, url)
            throw PerformanceDataException("Request timeout while retrieving $label", e)
        } catch (e: Exception) {
            logger.debug("Failed to retrieve {} at {}: {}", label, url, e.message)
            throw PerformanceDataException("Failed to retrieve $label at $url", e)
        }
    }

    companion object {

        /**
         * Loads data using the default gateway IP address (insecure HTTP).
         *
         * @param ipAddress the default gateway IP address (e.g., "192.168.1.1" or an IPv6 address)
         * @return the internet box data, or null if the address cannot be resolved or no status is available
         * @throws PerformanceDataException if a network or timeout error occurs
         */
        @JvmStatic
        @Throws(PerformanceDataException::class)
        fun loadUsingDefaultGatewayIP(ipAddress: String): InternetBoxData? {
            // A string that cannot be resolved yields null instead of an exception; passing a host
            // name instead of a literal triggers a DNS lookup.
            val address = try {
                InetAddress.getByName(ipAddress)
            } catch (e: Exception) {
                return null
            }
            return loadUsingDefaultGatewayIP(address)
        }

        /**
         * Loads data using the default gateway IP address, optionally over HTTPS.
         *
         * @param ipAddress the default gateway IP address
         * @param useSSL whether to use HTTPS instead of HTTP (default: false)
         * @return the internet box data, or null if no status is available
         * @throws PerformanceDataException if a network or timeout error occurs
         */
        @JvmStatic
        @Throws(PerformanceDataException::class)
        fun loadUsingDefaultGatewayIP(ipAddress: InetAddress, useSSL: Boolean = false): InternetBoxData? {
            val host: String = when (ipAddress) {
                // IPv6 literals must be enclosed in brackets inside a URL
                is Inet6Address -> "[${ipAddress.hostAddress}]"
                is Inet4Address -> ipAddress.hostAddress
                else -> ipAddress.hostAddress
            }
            return if (useSSL) {
                loadUsingBaseUrl("https://$host")
            } else {
                loadUsingBaseUrl("http://$host")
            }
        }

        /**
         * Loads data using the default DNS name (https://internetbox.swisscom.ch).
         *
         * @return the internet box data, or null if no status is available
         * @throws PerformanceDataException if a network or timeout error occurs
         */
        @JvmStatic
        @Throws(PerformanceDataException::class)
        fun loadUsingDefaultDNS(): InternetBoxData? {
            return loadUsingBaseUrl("https://internetbox.swisscom.ch")
        }

        /**
         * Loads data using the default DNS name, falling back to default gateway IP with SSL disabled.
         *
         * @param fallbackIP fallback IP address to use if default DNS fails
         * @return the internet box data, or null if no status is available
         * @throws PerformanceDataException if a network or timeout error occurs during the fallback attempt
         */
        @JvmStatic
        @Throws(PerformanceDataException::class)
        fun loadUsingDefaultDNSWithFallback(fallbackIP: String): InternetBoxData? {
            // Only PerformanceDataException triggers the fallback, and the fallback always uses
            // plain HTTP. An unresolvable fallbackIP throws from getByName here instead of
            // returning null as the String overload does.
            return try {
                loadUsingDefaultDNS()
            } catch (e: PerformanceDataException) {
                val ip = InetAddress.getByName(fallbackIP)
                loadUsingDefaultGatewayIP(ip, false)
            }
        }

        /**
         * Loads data from the specified base URL.
         *
         * @param baseUrl the base URL for the internet box interface
         * @return the internet box data, or null if no status is available
         * @throws PerformanceDataException if a network or timeout error occurs
         */
        @JvmStatic
        @Throws(PerformanceDataException::class)
        fun loadUsingBaseUrl(baseUrl: String): InternetBoxData? {
            return ScInternetBox(baseUrl).retrieveData()
        }

        /**
         * Expects a body shaped like {"result": {"status": {...}}}; a missing level throws
         * IllegalStateException. Inline and reified so T::class.java is available at runtime.
         */
        internal inline fun <reified T : Any> parseStatus(json: String): T {
            val mapper = JsonMapperFactory.getInstance()
            val root = mapper.readTree(json)
            val result = root["result"]
                ?: throw IllegalStateException("JSON does not contain a 'result' field")
            val status = result["status"]
                ?: throw IllegalStateException("JSON 'result' does not contain a 'status' field")
            return mapper.treeToValue(status, T::class.java)
        }
    }
}
