/*
 * Groups a stream's byte counts into fixed-width key buckets and joins the bucket totals into one
 * comma-separated string, which MobileResult uses for each valid stream.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class BuilderUtils {
	
	private BuilderUtils(){
		//don't instantiate me
	}

	/**
	 * Assumes keys arrive in ascending order and interval is positive. Keys equal to a boundary
	 * fall in the earlier bucket. Intervals with no keys get 0. A bucket is written only when a
	 * later key crosses its boundary. With interval 1000 and entries 500:10, 900:5, 1500:7,
	 * 3500:2, the result is "15,7,0". Empty input gives "".
	 */
	public static String createStreamBytesString(Set<Map.Entry<Long, Long>> streamResultEntrySet, long interval) {
		StringBuilder sb = new StringBuilder();
		
		SortedMap<Long, Long> streamByteToTimeMap = new TreeMap<Long, Long>();

		long tmpBytes = 0;
		int i = 1;
		for(Map.Entry<Long, Long> byteEntry : streamResultEntrySet){
			if(byteEntry.getKey() > i * interval){
				streamByteToTimeMap.put(i * interval, tmpBytes);
				// The entry that crosses the boundary starts the next bucket's total instead of
				// being added to the one just closed.
				tmpBytes = byteEntry.getValue();
				i++;
				while(byteEntry.getKey() > i * interval){
					streamByteToTimeMap.put(i * interval, 0l);
					i++;
				}
			}else{
				tmpBytes += byteEntry.getValue();
			}
		}

		for(Map.Entry<Long, Long> byteEntry : streamByteToTimeMap.entrySet()){
			sb.append(byteEntry.getValue());
			sb.append(",");
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
