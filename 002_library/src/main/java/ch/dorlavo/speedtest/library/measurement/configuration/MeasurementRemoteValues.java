/*
 * Groups TCP connection parameters and address strings under the name remote values, for use as
 * the nested remoteValues of MeasurementConfiguration. The fields are plain get and set pairs with
 * no checks, and their starting values are fixed by the field initializers. toString renders them
 * as a dashed block that ends in a line break, and MeasurementConfiguration.toString appends its
 * own separator directly after that text.
 */
package ch.dorlavo.speedtest.library.measurement.configuration;

public class MeasurementRemoteValues {
    /**
     * MSS starts at 1460, and the other TCP window, scale and SACK fields start at 0 until a
     * setter changes them.
     */
    private int tcpMss = 1460;
    private int tcpRwinResv = 0;
    private int tcpWscaleResv = 0;
    private int tcpRwinSent = 0;
    private int tcpWscaleSent = 0;
    private int tcpSack = 0;
    /**
     * Defaults to 0 and is the only field that toString leaves out.
     */
    private int remoteTimestamp;
    /**
     * Starts true, so toString reports "Error" until setWeb100Error(false) is called.
     */
    private boolean web100Error = true;

    /**
     * The address and host name strings stay null until set, and toString then prints the text
     * "null" for them.
     */
    private String serverIp;
    private String publicIp;
    private String localIp4;
    private String localIp6;
    private String hostName;

    public int getTcpMss() {
        return tcpMss;
    }

    public void setTcpMss(int tcpMss) {
        this.tcpMss = tcpMss;
    }

    public int getTcpRwinResv() {
        return tcpRwinResv;
    }

    public void setTcpRwinResv(int tcpRwinResv) {
        this.tcpRwinResv = tcpRwinResv;
    }

    public int getTcpWscaleResv() {
        return tcpWscaleResv;
    }

    public void setTcpWscaleResv(int tcpWscaleResv) {
        this.tcpWscaleResv = tcpWscaleResv;
    }

    public int getTcpRwinSent() {
        return tcpRwinSent;
    }

    public void setTcpRwinSent(int tcpRwinSent) {
        this.tcpRwinSent = tcpRwinSent;
    }

    public int getTcpWscaleSent() {
        return tcpWscaleSent;
    }

    public void setTcpWscaleSent(int tcpWscaleSent) {
        this.tcpWscaleSent = tcpWscaleSent;
    }

    public int getTcpSack() {
        return tcpSack;
    }

    public void setTcpSack(int tcpSack) {
        this.tcpSack = tcpSack;
    }

    public boolean isWeb100Error() {
        return web100Error;
    }

    public void setWeb100Error(boolean web100Error) {
        this.web100Error = web100Error;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getLocalIp4() {
        return localIp4;
    }

    public void setLocalIp4(String localIp4) {
        this.localIp4 = localIp4;
    }

    public String getLocalIp6() {
        return localIp6;
    }

    public void setLocalIp6(String localIp6) {
        this.localIp6 = localIp6;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getRemoteTimestamp() {
        return remoteTimestamp;
    }

    public void setRemoteTimestamp(int remoteTimestamp) {
        this.remoteTimestamp = remoteTimestamp;
    }
    /**
     * Each line, including the closing separator, ends with "\n", so the returned text always ends
     * in a line break; web100Error chooses between the "Error" and "No Error" text.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("------------------------------------------------------------\n");
        text.append(MeasurementRemoteValues.class.getName() + ": \n");
        text.append("TCP MSS            : " + this.tcpMss + "\n");
        text.append("TCP RWin Resv      : " + this.tcpRwinResv + "\n");
        text.append("TCP WScale Resv    : " + this.tcpWscaleResv + "\n");
        text.append("TCP RWin Sent      :  " + this.tcpRwinSent + "\n");
        text.append("TCP WScale Sent    : " + this.tcpWscaleSent + "\n");
        text.append("TCP SACK           : " + this.tcpSack + "\n");
        text.append("Server IP          : " + this.serverIp + "\n");
        text.append("Public IP          : " + this.publicIp + "\n");
        text.append("Local IPv4         : " + this.localIp4 + "\n");
        text.append("Local IPv6         : " + this.localIp6 + "\n");
        text.append("Client Hostname    : " + this.hostName + "\n");
        text.append("Is Web100 Error?   : ");
        if (this.web100Error) {
            text.append("Error" + "\n");
        } else {
            text.append("No Error" + "\n");
        }
        text.append("------------------------------------------------------------\n");
        return text.toString();
    }
}
