/*
 * Describes a test server that Jackson reads from JSON, with mutable fields and unknown keys
 * ignored. The port strings are parsed into integer lists on each access, and equality and hashing
 * rest only on hostname, port and testPorts.
 */
package ch.dorlavo.speedtest.library.data.services

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
open class Server(
    var name: String? = null,
    var hostname: String? = null,
    var isIpv4: Boolean? = null,
    var isIpv6: Boolean? = null,
    var ispName: MutableList<String> = mutableListOf(),
    var ispAs: MutableList<String> = mutableListOf(),
    var logo: String? = null,
    var port: Int? = null,
    var testPorts: String? = null,
    var testPortsTls: String? = null,
    var cgiPath: String? = null,
    var serverSpeed: Long? = null,
    @JsonProperty("serverThreashold")
    var serverThreshold: Double? = null,
    var city: String? = null,
    var country: String? = null,
    var countryCode: String? = null,
    var weighting: Int? = null,
    @JsonProperty("isDefault")
    var isDefault: Boolean? = null
) {

    /**
     * Splits on commas and drops any piece that is not an integer, so "80, 8080" gives [80]
     * because " 8080" keeps its space; null gives an empty list.
     */
    val testPortList: List<Int>
        get() = testPorts?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()

    val testPortsTlsList: List<Int>
        get() = testPortsTls?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()

    /**
     * Mixes the same three fields that equals compares, with null counting as 0, so equal servers
     * share a hash.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + (if (hostname == null) 0 else hostname.hashCode())
        result = prime * result + (if (port == null) 0 else port.hashCode())
        result = prime * result + (if (testPorts == null) 0 else testPorts.hashCode())
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // Server.
        if (javaClass != other.javaClass) return false

        other as Server

        if (hostname == null) {
            if (other.hostname != null) return false
        } else if (hostname != other.hostname) return false

        if (port == null) {
            if (other.port != null) return false
        } else {
            if (port != other.port) return false
        }
        if (testPorts != other.testPorts) return false
        return true
    }
}
