/*
 * Holds one WLAN network, its SSID and the BSSIDs seen for it, and renders them either as a
 * JSON-style string or as a readable block. The BSSID list is created empty and returned directly,
 * so callers fill it by adding to getBssidList(). Channel counting in NetworkInformationTask
 * iterates it.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import tools.jackson.core.io.JsonStringEncoder;

public class WlanInformation {

	private String ssid;
	private List<BssidInformation> bssidList;

	public WlanInformation() {
		// The SSID stays null until setSsid is called, and the short format then writes it as
		// unquoted null.
		this(null);
	}

	public WlanInformation(String ssid) {
		this.ssid = ssid;
		bssidList = new ArrayList<BssidInformation>();
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Returns the internal list, not a copy, so additions by callers change this object.
	 */
	public List<BssidInformation> getBssidList() {
		return bssidList;
	}

	/**
	 * Logs the long format at debug level.
	 */
	public void toString(SpeedtestLogger logger) {
		logger.debug(toString());
	}
	
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean shortFormat) {
		if(shortFormat) {
			// The short format wraps values in double quotes, escaped as JSON strings, and writes
			// null unquoted, e.g. ssid home gives {"ssid":"home","bssidList":[...]}.
			Function<Object, String> f = (Object o) -> {
				if(o==null) {
					return "null";
				}
				else {
					return "\"" + new String(JsonStringEncoder.getInstance().quoteAsCharArray(o.toString())) +"\"";
				}
			};
			return "{\"ssid\":" +  f.apply(ssid) + 
							",\"bssidList\":[" + bssidList.stream()
									.map(bssid -> bssid.toString(true))
									.collect(Collectors.joining(",")) + "]}";
		}
		else {
			// The long format starts with a newline and an SSID line, then appends each BSSID's
			// own toString.
			StringBuilder wlanInfo = new StringBuilder();
			wlanInfo.append("\nSSID:                       ").append(ssid).append("\n");
			for (BssidInformation bssid : bssidList) {
				wlanInfo.append(bssid.toString());
			}
			return wlanInfo.toString();
		}
	}
}
