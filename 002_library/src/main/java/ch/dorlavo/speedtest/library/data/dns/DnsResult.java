package ch.dorlavo.speedtest.library.data.dns;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.net.InetAddress;
import java.util.Date;

/**
 * Value class for a DNS measurement. Holds the DNS resolution time for the first and second DNS query request.
 */
public class DnsResult extends Result
{
    /**
     * Both query durations are in nanoseconds, as toString() labels them.
     */
    private long dnsTime1st;
    private long dnsTime2nd;
    private String dnsServer;
    private String dnsServerAddress;
    private InetAddress dnsServerIp;
    private String dnsResolveAddress;
    private InetAddress dnsResolveIp;
    /**
     * Set to true in the constructor and never changed, so every instance reports valid.
     */
    private boolean valid;
    /**
     * Set to false in the constructor and never changed, so every instance reports unlimited.
     */
    private boolean limited;
    /**
     * The Date reference passed by the caller is stored as is.
     */
    private final Date testStartTime;

    /**
     * Constructor for a new DNS result.
     * The parameter is simply used to fill the corresponding fields in the result value object.
     * @param testTime  - start time of running test
     * @param dnsTime1st - duration of first DNS query
     * @param dnsTime2nd - duration of second DNS query
     * @param server - DNS server
     * @param serverAddress - a string of the resolved server address
     * @param serverIp -  IP address of the DNS server
     * @param resolveAddress - the domain that should be resolved
     * @param resolveIp - the IP resolved by {@code server}
     */
    public DnsResult(Date testTime, long dnsTime1st, long dnsTime2nd,
                     String server, String serverAddress, InetAddress serverIp,
                     String resolveAddress, InetAddress resolveIp)
    {
        // Arguments are stored as given without null checks. toString() prints "null" for missing
        // ones.
        testStartTime = testTime;
        this.dnsTime1st = dnsTime1st;
        this.dnsTime2nd = dnsTime2nd;
        dnsServer = server;
        dnsServerAddress = serverAddress;
        dnsServerIp = serverIp;
        dnsResolveAddress = resolveAddress;
        dnsResolveIp = resolveIp;
        valid = true;
        limited = false;
    }

    /**
     * Intentionally empty: a DNS result has no derived values.
     */
    @Override
    public void recalculateResult()
    {

    }

    /**
     * Get the time the DNS measurement started
     * @return start time of DNS measurement
     */
    public Date getTestStartTime()
    {
        return testStartTime;
    }

    @Override
    public ResultType getResultType()
    {
        return ResultType.DNS_RESULT;
    }

    /**
     * Getter for the first DNS measurement of the result
     * @return time in ns
     */
    public long getDnsTime1st()
    {
        return dnsTime1st;
    }

    /**
     * Getter for the second DNS measurement of the result
     * @return time in ns
     */
    public long getDnsTime2nd()
    {
        return dnsTime2nd;
    }

    /**
     * Getter for the DNS server name
     * @return the DNS server
     */
    public String getDnsServer()
    {
        return dnsServer;
    }

    /**
     * Getter for the DNS address
     * @return the DNS server address as string
     */
    public String getDnsServerAddress()
    {
        return dnsServerAddress;
    }

    /**
     * Getter for the resolved DNS server address
     * @return the IP as {@link InetAddress} object
     */
    public InetAddress getDnsServerIp()
    {
        return dnsServerIp;
    }

    /**
     * Getter for the address that should be resolved
     * @return the domain as string
     */
    public String getDnsResolveAddress()
    {
        return dnsResolveAddress;
    }

    /**
     * Getter for the IP of the DNS resolved domain
     * @return IP as {@link InetAddress} object
     */
    public InetAddress getDnsResolveIp()
    {
        return dnsResolveIp;
    }


    /**
     * Returns the valid value of the DNS result
     * @return true if valid, otherwise false
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Returns the limited value of the DNS result
     * @return true if limited, otherwise false
     */
    public boolean isLimited()
    {
        return limited;
    }

    @Override
    public String toString()
    {
        // Builds a multi-line block framed by dashed lines, one labelled field per line.
        StringBuilder dnsResult = new StringBuilder();

        dnsResult.append("--------------------------------------------------------------------------------\n");
        dnsResult.append(DnsResult.class.getName() + ": \n");
        dnsResult.append("DNS Server         : " + dnsServer + "\n");
        dnsResult.append("DNS Server Address : " + dnsServerAddress + "\n");
        // InetAddress prints in its standard "hostname/address" form.
        dnsResult.append("DNS Server IP      : " + dnsServerIp + "\n");
        dnsResult.append("Resolved Address   : " + dnsResolveAddress + "\n");
        dnsResult.append("Resolved IP        : " + dnsResolveIp + "\n");
        dnsResult.append("DNS Time 1st       : " + dnsTime1st + " ns" +"\n");
        dnsResult.append("DNS Time 2nd       : " + dnsTime2nd + " ns" +"\n");
        dnsResult.append("Is Test Valid?     : ");
        if(valid) dnsResult.append("valid\n");
        else dnsResult.append("invalid\n");
        dnsResult.append("Is Test Limited?   : ");
        if(limited) dnsResult.append("limited\n");
        else dnsResult.append("unlimited\n");
        dnsResult.append("--------------------------------------------------------------------------------\n");

        return dnsResult.toString();
    }
}
