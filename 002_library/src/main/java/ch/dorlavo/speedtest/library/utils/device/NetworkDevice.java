/*
 * Holds one network device known by a host name and a display name, plus the IPv4 and IPv6
 * addresses that a lookup attached to it. Both address fields start as null and change only
 * through their setters. The three printing methods show the same four facts, printing "none" for
 * an address that was never set. Two of them log the facts line by line at debug level, one to the
 * project's own logger and one to a Log4j logger, and toString returns them as a single string.
 */
package ch.dorlavo.speedtest.library.utils.device;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.apache.logging.log4j.Logger;

public class NetworkDevice {

    /**
     * Host name that the detection code passes to the resolver; it is a bare name, not a full URL
     * with a scheme.
     */
    private String deviceUrl;
    private String deviceName;

    /**
     * The field types limit each field to one address family, while the getters widen the result
     * to InetAddress.
     */
    private Inet4Address deviceIpv4Address;
    private Inet6Address deviceIpv6Address;

    public NetworkDevice(String url, String name) {
        this.deviceName = name;
        this.deviceUrl = url;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public InetAddress getDeviceIpv4Address() {
        return deviceIpv4Address;
    }

    public InetAddress getDeviceIpv6Address() {
        return deviceIpv6Address;
    }

    public void setDeviceIpv4Address(Inet4Address deviceIpv4Address) {
        this.deviceIpv4Address = deviceIpv4Address;
    }

    public void setDeviceIpv6Address(Inet6Address deviceIpv6Address) {
        this.deviceIpv6Address = deviceIpv6Address;
    }

    /**
     * Prints a header line followed by three tab-indented lines, all at debug level.
     */
    public void toString(SpeedtestLogger LOGGER) {
        LOGGER.debug("Network Device: " + deviceName);
        LOGGER.debug("\tNetwork URL   : " + deviceUrl);
        LOGGER.debug("\tNetwork IPv4  : " + (deviceIpv4Address != null ? deviceIpv4Address.getHostAddress() : "none"));
        LOGGER.debug("\tNetwork IPv6  : " + (deviceIpv6Address != null ? deviceIpv6Address.getHostAddress() : "none"));
    }

    /**
     * Same output as the method above, for a Log4j logger; the lines appear only when that logger
     * has debug enabled.
     */
    public void toString(Logger LOGGER) {
        LOGGER.debug("Network Device: " + deviceName);
        LOGGER.debug("\tNetwork URL   : " + deviceUrl);
        LOGGER.debug("\tNetwork IPv4  : " + (deviceIpv4Address != null ? deviceIpv4Address.getHostAddress() : "none"));
        LOGGER.debug("\tNetwork IPv6  : " + (deviceIpv6Address != null ? deviceIpv6Address.getHostAddress() : "none"));
    }

    /**
     * Same content as the logging methods, but without the tab indent and with each line ending in
     * a newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Network Device: " + deviceName + "\n");
        sb.append("Network URL   : " + deviceUrl + "\n");
        sb.append("Network IPv4  : " + (deviceIpv4Address != null ? deviceIpv4Address.getHostAddress() : "none") + "\n");
        sb.append("Network IPv6  : " + (deviceIpv6Address != null ? deviceIpv6Address.getHostAddress() : "none") + "\n");
        return sb.toString();
    }
}
