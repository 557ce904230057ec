/*
 * Gathers the data describing one network interface, identified by the name given at construction.
 * Most scalar values sit in one string map filled through setValue, and the typed getters read
 * fixed keys from it, giving null, -1 or an empty string when a key is absent. A few values (WLAN
 * interface name, PCI id, manufacturer, VPN results) are plain fields, while limitations,
 * information entries, WLAN entries and adapters build up in lists. Whether the interface is the
 * WLAN or mobile device is decided by comparing its own MAC address with the stored WLAN or mobile
 * MAC.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.measurement.utils.LimitationLevel;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfaceInformation {

    /**
     * Keys written through setValue must match the literal keys the getters read, such as
     * "macAddress" or "wlanTran"; a repeated key overwrites the earlier value, and a key no getter
     * reads stays reachable only through getValue.
     */
    private final Map<String, String> keyValues = new HashMap<>();
    /**
     * These lists are handed out by reference from their getters, so a caller that modifies a
     * returned list changes this object's state directly.
     */
    private final List<NetworkLimitation> limitList = new ArrayList<>();
    private final List<NetworkInformation> infoList = new ArrayList<>();
    private final List<WlanInformation> wlanList = new ArrayList<>();
    private final List<NetworkAdapter> networkAdapterList = new ArrayList<>();
    private String interfaceName;
    private String wlanInterfaceName;
    private String pciId;
    private String manufacturer;
    private VPNDetection.Results vpn;

    /**
     * The interface name is set only here; no setter exists.
     */
    public InterfaceInformation(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public VPNDetection.Results getVpn() {
        return this.vpn;
    }

    public void setVpn(VPNDetection.Results vpn) {
        this.vpn = vpn;
    }


    public void setWlanInterfaceName(String wlanInterfaceName) {
        this.wlanInterfaceName = wlanInterfaceName;
    }

    public void setValue(String key, String value) {
        this.keyValues.put(key, value);
    }

    public String getValue(String key) {
        return this.keyValues.get(key);
    }

    public String getNetworkDeviceId() {
        return this.keyValues.get("networkDeviceId");
    }

    public String getDefaultGatewayIpv4() {
        return this.keyValues.get("defaultGatewayIpv4");
    }

    public String getDefaultGatewayIpv6() {
        return this.keyValues.get("defaultGatewayIpv6");
    }

    public boolean isIpv6Detected() {
        // IPv6 support is inferred solely from a stored IPv6 default gateway, not from an IPv6
        // address on the interface.
        return this.getDefaultGatewayIpv6() != null;
    }

    public String getDefaultGatewayMac() {
        return this.keyValues.get("defaultGatewayMac");
    }

    public String getWlanChip() {
        return this.keyValues.get("wlanChip");
    }

    public String getWlanMac() {
        return this.keyValues.get("wlanMac");
    }

    public String getWlanRadioType() {
        return this.keyValues.get("wlanRadioType");
    }
    public List<String> getSupportedRadioTypes() {
        // stored as a comma separated list
        String radioTypes = this.keyValues.get("wlanSupportedRadioTypes");
        if (radioTypes != null) {
            // The split result is wrapped by Arrays.asList, giving a fixed-size list;
            // "802.11n,802.11ac" yields two entries, spaces after commas are kept, and an empty
            // stored string yields one empty entry rather than an empty list.
            return Arrays.asList(radioTypes.split(","));
        }
        return null;
    }

    public String getWlanRouterMac() {
        return this.keyValues.get("wlanRouterMac");
    }

    public String getWlanResv() {
        return this.keyValues.get("wlanResv");
    }

    public String getWlanTrans() {
        return this.keyValues.get("wlanTran");
    }

    public String getWlanSignalPegel() {
        return this.keyValues.get("wlanSignalPegel");
    }

    public String getWlanSignalNoise() {
        return this.keyValues.get("wlanSignalNoise");
    }

    public String getWlanChannel() {
        return this.keyValues.get("wlanChannel");
    }

    public String getWlanNumberOfSameChannel() {
        return this.keyValues.get("sameChannel");
    }

    public String getWlanNumberOfNeighborChannel() {
        return this.keyValues.get("neighborChannel");
    }

    public String getWlanNumberOfNetworks() {
        return this.keyValues.get("numberOfWlan");
    }

    /**
     * Only the key's presence is checked, so a null value stored under "wlanMac" still counts as
     * having WLAN.
     */
    public boolean hasWlan() {
        return this.keyValues.containsKey("wlanMac");
    }

    /**
     * True only when both MACs are present and equal ignoring case, so "AA:BB:CC:DD:EE:FF" matches
     * "aa:bb:cc:dd:ee:ff"; a missing MAC on either side gives false rather than an exception.
     */
    public boolean isWlanMeasurement() {
        if (this.getMacAddress() == null) {
            return false;
        }
        if (this.getWlanMac() == null) {
            return false;
        }
        return this.getMacAddress().equalsIgnoreCase(this.getWlanMac());
    }

    public String getMobileConnectionName() {
        return this.keyValues.get("mobileConnectionName");
    }

    public String getMobileMac() {
        return this.keyValues.get("mobileMac");
    }

    public String getMobileClass() {
        return this.keyValues.get("mobileClass");
    }

    public String getMobileChip() {
        return this.keyValues.get("mobileChip");
    }

    public String getMobileProvider() {
        return this.keyValues.get("mobileProvider");
    }

    public String getMobileSignalPegel() {
        return this.keyValues.get("mobileSignalPegel");
    }
    public String getMobileRssi() {
        return this.keyValues.get("mobileRssi");
    }
    public String getMobileRscp() {
        return this.keyValues.get("mobileRscp");
    }
    public String getMobileMcc() {
        return this.keyValues.get("mobileMcc");
    }
    public String getMobileMnc() {
        return this.keyValues.get("mobileMnc");
    }
    public String getMobileConnectionType() {
        return this.keyValues.get("mobileConnectionType");
    }
    public boolean hasMobile() {
        return this.keyValues.containsKey("mobileMac");
    }

    /**
     * Same rule as isWlanMeasurement, applied to the mobile MAC.
     */
    public boolean isMobileMeasurement() {
        if (this.getMacAddress() == null) {
            return false;
        }
        if (this.getMobileMac() == null) {
            return false;
        }
        return this.getMacAddress().equalsIgnoreCase(this.getMobileMac());
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }
    public String getWlanInterfaceName() {
        return this.wlanInterfaceName;
    }

    public String getSpeed() {
        return this.keyValues.get("speed");
    }

    public String getMacAddress() {
        return this.keyValues.get("macAddress");
    }

    public String getIpv4Address() {
        return this.keyValues.get("ipv4Address");
    }

    public String getIpv6Address(){ return this.keyValues.get("ipv6Address");    }

    public String getBroadcastAddress() {
        return this.keyValues.get("broadcastAddress");
    }

    public String getNetmask() {
        return this.keyValues.get("netmask");
    }

    public boolean isUp() {
        // Only the exact lowercase string "yes" counts as up; "Yes", "true" or an absent key all
        // report the link as down.
        return this.keyValues.get("linkDetected") != null && "yes".equals(this.keyValues.get("linkDetected"));
    }

    public String getLinkState() {
        return this.keyValues.get("linkDetected");
    }

    /**
     * -1 marks a missing value; a stored value that is not a whole number makes parseInt throw
     * NumberFormatException instead of returning -1.
     */
    public int getMtu() {
        String mtuString = this.keyValues.get("mtu");
        if (mtuString == null) {
            return -1;
        }
        return Integer.parseInt(mtuString);
    }

    /**
     * Like the other counters below, -1 separates "not reported" from a real count of zero, and a
     * non-numeric value throws NumberFormatException.
     */
    public long getCollisions() {
        String collisionsString = this.keyValues.get("collisions");
        if (collisionsString == null) {
            return -1;
        }
        return Long.parseLong(collisionsString);
    }

    public long getTxQueueLength() {
        String txQueueLength = this.keyValues.get("txQueueLength");
        if (txQueueLength == null) {
            return -1;
        }
        return Long.parseLong(txQueueLength);
    }

    /**
     * Byte counters are parsed as long, so totals beyond the int range, such as 5000000000, are
     * kept intact.
     */
    public long getRxBytes() {
        String rxBytesString = this.keyValues.get("rxBytes");
        if (rxBytesString == null) {
            return -1;
        }
        return Long.parseLong(rxBytesString);
    }

    public long getTxBytes() {
        String txBytesString = this.keyValues.get("txBytes");
        if (txBytesString == null) {
            return -1;
        }
        return Long.parseLong(txBytesString);
    }

    public String getMemory() {
        return this.keyValues.get("memory");
    }

    public String getDnsTestServer() {
        return this.keyValues.get("dnsTestServer");
    }
    public String getDnsServerIpAddress() {
        return this.keyValues.get("dnsServerIpAddress");
    }
    public String getDnsServerName() {
        return this.keyValues.get("dnsServerName");
    }


    public String getPciId() {
        return this.pciId;
    }

    public void setPciId(String pciId) {
        this.pciId = pciId;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public List<NetworkLimitation> getLimit() {
        return this.limitList;
    }

    public boolean haveRestrictedLimits(){
        // True when at least one limitation has level PARTIAL_RESTRICTION or RESTRICTION; other
        // levels are ignored, and an empty list gives false.
        return limitList.stream().anyMatch(l -> (l.getCode().level == LimitationLevel.PARTIAL_RESTRICTION) || (l.getCode().level == LimitationLevel.RESTRICTION));
    }

    public void addLimit(NetworkLimitation limit) {
        this.limitList.add(limit);
    }

    public List<NetworkInformation> getInfo() {
        return this.infoList;
    }

    public void addInfo(NetworkInformation info) {
        this.infoList.add(info);
    }

    public List<WlanInformation> getWlanInfo() {
        return this.wlanList;
    }

    public void addWlanInfo(WlanInformation wlanInfo) {
        this.wlanList.add(wlanInfo);
    }

    public List<NetworkAdapter> getNetworkAdapterList(){
        return this.networkAdapterList;
    }

    public void addNetworkAdapter(NetworkAdapter networkAdapter){
        this.networkAdapterList.add(networkAdapter);
    }

    @Override
    public String toString() {
        // Only the key-value map is printed; the plain fields and the four lists do not appear.
        return this.keyValues.toString();
    }

    /**
     * The unit helpers return an empty string instead of null so their result can be placed
     * straight into display text; a speed of "1000" becomes "1000 MBit/s".
     */
    public String getPhySpeedWithUnit() {
        if (getSpeed() == null) {
            return "";
        }
        return getSpeed().concat(" MBit/s");
    }

    public String getWlanResvWithUnit() {
        if (getWlanResv() == null) {
            return "";
        }
        return getWlanResv().concat(" MBit/s");
    }

    public String getWlanTranWithUnit() {
        if (getWlanTrans() == null) {
            return "";
        }
        return getWlanTrans().concat(" MBit/s");
    }

    /**
     * Signal levels get a percent suffix, so "72" becomes "72 %", matching getSignalPegelWithUnit
     * of a BSSID entry.
     */
    public String getWlanSignalWithUnit() {
        if (getWlanSignalPegel() == null) {
            return "";
        }
        return getWlanSignalPegel().concat(" %");
    }

    public String getMobileSignalWithUnit() {
        if (getMobileSignalPegel() == null) {
            return "";
        }
        return getMobileSignalPegel().concat(" %");
    }

    /**
     * RSSI and RSCP values get a dBm suffix, so "-85" becomes "-85 dBm"; the stored text is
     * appended to unchanged, without parsing.
     */
    public String getMobileRssiWithUnit() {
        if (getMobileRssi() == null) {
            return "";
        }
        return getMobileRssi().concat(" dBm");
    }

    public String getMobileRscpWithUnit() {
        if (getMobileRscp() == null) {
            return "";
        }
        return getMobileRscp().concat(" dBm");
    }

}
