/*
 * Adapter kinds stored in NetworkAdapter's type field, including an UNKNOWN value.
 */
package ch.dorlavo.speedtest.library.utils.network;

public enum NetworkAdapterType {

    ETHERNET,
    WLAN,
    WIRELESS_OTHER,
    BRIDGE,
    UNKNOWN
}
