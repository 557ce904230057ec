/*
 * Finds which host names from a fixed table of known routers and home appliances resolve to a
 * local IPv4 address on the current network. The constructor runs detection at once. It walks the
 * static table, clears each entry's addresses, resolves its host name and keeps the devices that
 * got a local IPv4 address in a new per-instance list. Names are resolved one after another on the
 * calling thread, so the constructor blocks until every name has resolved or failed.
 */
package ch.dorlavo.speedtest.library.utils.device;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkDeviceDetection {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
            .getLogger(NetworkDeviceDetection.class.getName());

    /**
     * Holds only the devices found by the latest call to analyseNetwork; each call builds a new
     * list, so a list a caller already holds is left unchanged.
     */
    private List<NetworkDevice> detectedNetworkDeviceList;

    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw. These entries are static and
     * shared. Addresses written during detection stay on them until the next detection, and they are
     * the same objects returned by every instance.
     */
    private static List<NetworkDevice> networkDeviceList = Arrays.asList(new NetworkDevice("internetbox.home",
            "Swisscom Internetbox"), new NetworkDevice("internetbox-nas.home", "Swisscom Internetbox NAS"),
            new NetworkDevice("centrobusiness", "Swisscom Centro Business"),
            new NetworkDevice("sky.manage", "SES Satellite Modem"),
            new NetworkDevice("dsldevice.home", "Swisscom Centro Grande"),
            new NetworkDevice("swisscom.router", "Swisscom Router"), new NetworkDevice("swisscom.mobile",
                    "Swisscom Mobile Router"), new NetworkDevice("tv-box.home", "Swisscom TV Box"), new NetworkDevice(
            "tv-box-1.home", "Swisscom TV Box"), new NetworkDevice("tv-box-2.home", "Swisscom TV Box"),
            new NetworkDevice("tv-box-3.home", "Swisscom TV Box"),
            new NetworkDevice("winbox.home", "M-Budget WLAN Router"), new NetworkDevice("compalhub.home",
                    "UPC Connectbox"), new NetworkDevice("hitronhub.home", "UPC Business Hitron"), new NetworkDevice(
            "sunrise.box", "Sunrise Internetbox"), new NetworkDevice("speedport.ip", "Deutsche Telekom Router"),
            new NetworkDevice("easy.box", "Vodafone Router"), new NetworkDevice("easy.box.local", "Vodafone Router"),
            new NetworkDevice("o2.box", "O2 Router"), new NetworkDevice("livebox", "FR Orange Router"),
            new NetworkDevice("livebox.home", "FR Orange Router"), new NetworkDevice("fritz.box", "Fritzbox"),
            new NetworkDevice("dlinkrouter", "D-Link Router"), new NetworkDevice("router.dlink.com", "D-Link Router"),
            new NetworkDevice("router.asus.com", "Asus Router"), new NetworkDevice("netgear.aircard",
                    "Netgear Mobile Hotspot"), new NetworkDevice("routerlogin.net", "Netgear Router"), new NetworkDevice(
            "routerlogin.com", "Netgear Router"), new NetworkDevice("homerouter.cpe", "Huawei Router"),
            new NetworkDevice("zyxel.home", "Zyxel Router"), new NetworkDevice("sphairon.box", "Zyxel Router"),
            new NetworkDevice("zyxel.setup", "Zyxel Repeater"), new NetworkDevice("zyxelsetup", "Zyxel Repeater"),
            new NetworkDevice("vigor.router", "DrayTek Vigor Router"), new NetworkDevice("dsldevice.lan",
                    "Thomson Router"), new NetworkDevice("tplinklogin.net", "TP Link Router"));

    public NetworkDeviceDetection() {
        analyseNetwork();
    }

    /**
     * Collects its result in a fresh list rather than clearing the old one, and writes addresses
     * onto the shared table entries as a side effect.
     */
    private void analyseNetwork() {
        detectedNetworkDeviceList = new ArrayList<>();
        for (NetworkDevice device : networkDeviceList) {
            // Addresses from an earlier detection are cleared, so only this lookup's are kept.
            device.setDeviceIpv4Address(null);
            device.setDeviceIpv6Address(null);
            try {
                InetAddress[] addresses = InetAddress.getAllByName(device.getDeviceUrl());
                // Only a local IPv4 address sets this flag. An IPv6 address alone is stored on the
                // device but does not count as a detection.
                boolean local = false;
                // Logged as soon as the name resolves, even when no local IPv4 address follows and
                // the device is then left out of the list.
                LOGGER.trace("Device detected: " + device.getDeviceName());
                if (addresses != null && addresses.length > 0) {
                    for (int i = 0; i < addresses.length; i++) {
                        LOGGER.trace("Address: " + addresses[i].getHostAddress());
                        // When several addresses of one family come back, the last one wins. IPv6
                        // addresses are kept whatever their scope, and IPv4 addresses only if
                        // NetworkUtils judges them local. Example: a name that resolves to one
                        // public IPv4 and one IPv6 keeps the IPv6 but is not added.
                        if (addresses[i] instanceof Inet6Address) {
                            device.setDeviceIpv6Address((Inet6Address) addresses[i]);
                        } else if (addresses[i] instanceof Inet4Address && NetworkUtils.isLocalAddress(addresses[i])) {
                            local = true;
                            device.setDeviceIpv4Address((Inet4Address) addresses[i]);
                        }
                    }
                    if (local) {
                        detectedNetworkDeviceList.add(device);
                    }
                }
            } catch (UnknownHostException e) {
                // A name that does not resolve is skipped, and its addresses stay null after the
                // reset above.
                LOGGER.trace("Device not detected: " + device.getDeviceName());
            }
        }
    }

    /**
     * Returns the instance's list itself, not a copy; it is empty, never null, when nothing was
     * found.
     */
    public List<NetworkDevice> getDetectedNetworkDeviceList() {
        return detectedNetworkDeviceList;
    }

    /**
     * Exposes the table itself, including the addresses written on its entries.
     */
    public static List<NetworkDevice> getNetworkDeviceList() {
        return networkDeviceList;
    }
}
