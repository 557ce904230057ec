/*
 * Resolves a host name to all its addresses once, in the constructor, and keeps at most one socket
 * address per family at a single port, 80 unless one is given. The getters hand these out. The
 * family-neutral getters prefer IPv6 only when NetworkUtils.havePublicIPv6Address() is true, and
 * otherwise fall back to IPv4.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class IpAddressUtils {
	private InetAddress[] inetAddressList;
	
	private InetSocketAddress socketAddressV4 = null;
	private InetSocketAddress socketAddressV6 = null;
	
	private Integer port = DEFAULT_PORT;
	private static final Integer DEFAULT_PORT = 80;
        
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(IpAddressUtils.class.getName());
	
	
	public IpAddressUtils(String server) throws UnknownHostException {
		this.inetAddressList = InetAddress.getAllByName(server);
				
		this.resolveAddress();
	}
	
	public IpAddressUtils(String server, Integer port) throws UnknownHostException {
		this.inetAddressList = InetAddress.getAllByName(server);
		// The port must be set before resolveAddress runs, since that method builds both socket
		// addresses from it.
		this.port = port;	
		
		this.resolveAddress();
	}
	
	private void resolveAddress() {
		// Each match overwrites the field, so when a name resolves to several addresses of one
		// family, the last one in the resolver's order is kept.
		for (InetAddress addr : this.inetAddressList) {
			if (addr instanceof Inet6Address) {
				this.socketAddressV6 = new InetSocketAddress(addr, this.port);
                                LOGGER.trace("Server address is:" + addr.toString());
			} else if (addr instanceof Inet4Address) {
				this.socketAddressV4 = new InetSocketAddress(addr, this.port);
                                LOGGER.trace("Server address is:" + addr.toString());
			}
		}
	}
	
	/**
	 * Returns null when IPv6 is not chosen and the name had no IPv4 address.
	 */
	public InetSocketAddress getSocketAddress() { // IPvX tries IPv6 first and falls back to IPv4 if IPv6 is not possible
		if (socketAddressV6 != null && NetworkUtils.havePublicIPv6Address()) {
			return socketAddressV6;
		}
		
		return socketAddressV4;
	}
	
	public InetSocketAddress getSocketAddressV6() {
		return this.socketAddressV6;
	}
	
	public InetSocketAddress getSocketAddressV4() {
		return this.socketAddressV4;
	}
	
	public Inet6Address getIPv6Address() {
		if (socketAddressV6 != null) {
			// The cast matches because this field is only ever built from an Inet6Address.
			return (Inet6Address) this.socketAddressV6.getAddress();
		}
		
		return null;
	}
	
	public Inet4Address getIPv4Address() {
		if (socketAddressV4 != null) {
			return (Inet4Address) this.socketAddressV4.getAddress();
		}
		
		return null;
	}
        
	public InetAddress getIPAddress() {
            if( NetworkUtils.havePublicIPv6Address() && socketAddressV6 != null) {
                return socketAddressV6.getAddress();
            }
            if (socketAddressV4 != null) {
                    return socketAddressV4.getAddress();
            }
            return null;
    }
	
}
