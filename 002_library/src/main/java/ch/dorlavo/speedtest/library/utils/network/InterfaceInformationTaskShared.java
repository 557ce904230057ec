/*
 * Shared steps for tasks that fill an InterfaceInformation: it sets the VPN flag from
 * VPNDetection, picks the MAC address through the interface's IPv4 or IPv6 address, and reads the
 * DNS server and resolved address from nslookup output lines. Subclasses set isRefSerIpv6 before
 * calling updateMacAddress, and it only matters when both address families are present.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection;
import org.apache.commons.lang3.tuple.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.os.OsTask;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class InterfaceInformationTaskShared implements OsTask {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskShared.class.getName());
    
    private static final Pattern SERVER_PATTERN  = Pattern.compile("[Ss]erver:\\s*([\\w\\.:]+)");
    /**
     * Accepts one or two d's and one optional word character before the colon, so "Adress:" and
     * "Address:" both match; the capture stops at the first character that is not a word
     * character, dot or colon.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("[Aa]d{1,2}ress\\w?:\\s*([\\w\\.:]+)");
    
    /**
     * Defaults to false, so an interface with both families takes its MAC from the IPv4 address
     * unless a subclass sets this.
     */
    protected Boolean isRefSerIpv6 = false;

    protected void checkVPN(InterfaceInformation ii) {
        ii.setVpn(VPNDetection.INSTANCE.check());
    }

    protected void updateMacAddress(InterfaceInformation ii) {
        if (ii.getIpv6Address() != null && ii.getIpv4Address() == null) {
            ii.setValue("macAddress", NetworkUtils.getMacAddress(ii.getIpv6Address()));
        } else if (ii.getIpv6Address() == null && ii.getIpv4Address() != null) {
            ii.setValue("macAddress", NetworkUtils.getMacAddress(ii.getIpv4Address()));
        } else if (ii.getIpv6Address() != null && ii.getIpv4Address() != null) {
            if (this.isRefSerIpv6) { // if client/server connection was IPv6
                ii.setValue("macAddress", NetworkUtils.getMacAddress(ii.getIpv6Address()));
            } else { // if client/server connection was IPv4
                ii.setValue("macAddress", NetworkUtils.getMacAddress(ii.getIpv4Address()));
            }
        } else {
            LOGGER.info("unable to updated macAddress - no IPv6 or IPv4 address found.");
        }
    }
    
    protected Optional<Pair<String,String>> getServerAndAddressFromNslookup(List<String> output) {
        if (output != null && !output.isEmpty()) {
            String server = null;
            String address = null;
            for (String line : output) {
                Matcher sm = SERVER_PATTERN.matcher(line);
                if (sm.find()) {
                    server = sm.group(1);
                }
                Matcher am = ADDRESS_PATTERN.matcher(line);
                if (am.find()) {
                    address = am.group(1);
                }
            }
            return Optional.of(Pair.of(server, address));
        } else {
            LOGGER.error("Could not resolve DNS Test Server from output");
            return Optional.empty();
        }
    }
    

}
