/*
 * Holds one traceroute hop: its number, address, host name and probe round-trip times. Minimum,
 * maximum and average are computed afresh from the time list on every call.
 */
package ch.dorlavo.speedtest.library.data.traceroute;

import java.util.List;

public class TraceHopData {
    private long hop;
    private String hopIp;
    private String hopHostName;
    /**
     * Defaults to an immutable empty list, so the statistics return -1 (or -1.0 for the average)
     * until times are set; setting null instead makes them throw.
     */
    private List<Long> icmpTimes = List.of();

    public long getHop() {
        return hop;
    }

    public void setHop(long hop) {
        this.hop = hop;
    }

    public long getMinIcmp() {
        return icmpTimes.stream().min(Long::compareTo).orElse(-1L);
    }

    public long getMaxIcmp() {
        return icmpTimes.stream().max(Long::compareTo).orElse(-1L);
    }

    public double getAvgIcmp() {
        return icmpTimes.stream().mapToDouble(Long::doubleValue).average().orElse(-1.0D);
    }

    public String getHopIp() {
        return hopIp;
    }

    public void setHopIp(String hopIp) {
        this.hopIp = hopIp;
    }

    public String getHopHostName() {
        return hopHostName;
    }

    public void setHopHostName(String hopHostName) {
        this.hopHostName = hopHostName;
    }

    public List<Long> getIcmpTimes() {
        return icmpTimes;
    }

    /**
     * Stored by reference, and later changes to that list show up in the statistics.
     */
    public void setIcmpTimes(List<Long> icmpTimes) {
        this.icmpTimes = icmpTimes;
    }

    @Override
    public String toString() {
        return "TraceHopData{" +
                "hop=" + hop +
                ", icmpTimes=" + icmpTimes.toString() +
                ", hopIp='" + hopIp + '\'' +
                ", hopHostName='" + hopHostName + '\'' +
                '}';
    }
}
