@file:JvmName("OkHttpDnsKt")

package ch.dorlavo.speedtest.library.utils

import okhttp3.Dns

/**
 * Lets Kotlin write Dns.PREFER_IPV4. Each read returns the same singleton.
 */
val Dns.Companion.PREFER_IPV4: Dns
    inline get() = OkHttpDns.Ipv4PreferredDns

val Dns.Companion.PREFER_IPV6: Dns
    inline get() = OkHttpDns.Ipv6PreferredDns
