/*
 * Supplies OkHttp Dns implementations that run the system lookup and then reorder its addresses so
 * one IP family comes first. They are exposed as Java fields and as Kotlin extensions on Dns.
 */
package ch.dorlavo.speedtest.library.utils

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

object OkHttpDns {
    @JvmField
    val PREFER_IPV4 = Ipv4PreferredDns
    @JvmField
    val PREFER_IPV6 = Ipv6PreferredDns

    // Addresses of the preferred family come first, system order is kept otherwise
    object Ipv4PreferredDns : Dns {
        override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM
            .lookup(hostname)
            .sortedByDescending {
                // Sorting descending on a boolean puts true first, and the sort is stable, so
                // [v6a, v4a, v6b] becomes [v4a, v6a, v6b].
                it is Inet4Address
            }
    }

    object Ipv6PreferredDns : Dns {
        override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM
            .lookup(hostname)
            .sortedByDescending {
                it is Inet6Address
            }
    }
}

val Dns.Companion.PREFER_IPV4: Dns
    inline get() = OkHttpDns.Ipv4PreferredDns

val Dns.Companion.PREFER_IPV6: Dns
    inline get() = OkHttpDns.Ipv6PreferredDns
