/*
 * Static helpers over java.net. They resolve a host and port to one socket address through
 * IpAddressUtils, find the MAC address of the local interface holding an IP, and classify address
 * text and InetAddress values as IPv4, IPv6, global or local. getMacAddress runs the text checks
 * before calling InetAddress.getByName, so it only ever hands over literals and never resolves a
 * name. Failures come back as null, false or UnknownHostException rather than any other exception.
 */
package ch.dorlavo.speedtest.library.utils.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Address helpers shared by the measurements and the network information.
 */
public final class NetworkUtils {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private NetworkUtils() {
    }

    /**
     * The address of host and port, chosen as IpAddressUtils chooses it (IPv4 only when forced);
     * an IPv6-only host is used over IPv6.
     */
    public static InetSocketAddress getSocketAddress(String host, int port, boolean forceIpv4) throws UnknownHostException {
        IpAddressUtils addresses = new IpAddressUtils(host, port);
        InetSocketAddress address = forceIpv4 ? addresses.getSocketAddressV4() : addresses.getSocketAddress();
        // Without forcing, a missing preferred address gets one more try over IPv6; when IPv4 is
        // forced, there is no IPv6 fallback.
        if (address == null && !forceIpv4) {
            address = addresses.getSocketAddressV6();
        }
        if (address == null) {
            throw new UnknownHostException("No " + (forceIpv4 ? "IPv4 " : "") + "address for " + host);
        }
        return address;
    }

    /**
     * The MAC address of the interface holding the given IP, upper case with colons, or null.
     */
    public static String getMacAddress(String ip) {
        try {
            // A host name is rejected here, so it is never resolved; only literal addresses reach
            // getByName.
            if (ip == null || !(isValidIpv4(ip) || isValidIpv6(ip))) {
                return null;
            }
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            // getByInetAddress gives null when no local interface holds the address, and the
            // hardware address can be null or empty; every one of these cases ends in null.
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // %02X on a byte prints its unsigned value as two upper-case hex digits, e.g. byte
                // -85 becomes "AB", and the colon goes only between bytes, so six bytes give 17
                // characters.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including SocketException from the interface lookup, is reported as
            // null.
            return null;
        }
    }

    /**
     * True when an interface of this machine has a global IPv6 address (not loopback, link-local,
     * site-local or unique local).
     */
    public static boolean havePublicIPv6Address() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // The first byte masked with 0xfe equals 0xfc for both 0xfc and 0xfd, so
                    // unique local addresses are skipped, while a first byte of 0x20 passes; the
                    // first address that qualifies ends the scan.
                    if (addr instanceof Inet6Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()
                            && !addr.isSiteLocalAddress() && (addr.getAddress()[0] & 0xfe) != 0xfc) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces counts as having no public IPv6 address.
            return false;
        }
        return false;
    }

    public static boolean isValidIpv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean isValidIpv6(String ip) {
        // && binds before ||, so this is false for null, for text without ':', and for text whose
        // first character is neither ':' nor a hex digit, e.g. "[::1]" or "host:80"; an empty
        // string stops at the colon test before charAt is reached.
        if (ip == null || ip.indexOf(':') < 0 || ip.charAt(0) != ':' && Character.digit(ip.charAt(0), 16) < 0) {
            return false;
        }
        try {
            // A text with a colon that starts with a hex digit or ':' is parsed as an IPv6 literal, never looked up.
            return InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * True for addresses of the local network: private (site-local), link-local or loopback.
     */
    public static boolean isLocalAddress(InetAddress address) {
        // The address must not be null. isSiteLocalAddress only covers the old fec0::/10 range, so
        // the 0xfe mask adds unique local addresses, whose first byte is 0xfc or 0xfd.
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }
}
