/*
 * Mutable holder for one upload test: socket endpoints, totals, average rate and the timestamped
 * byte samples. Every field is a boxed Long or reference left null until set, so callers that
 * unbox a getter's result must handle null.
 */
package ch.dorlavo.speedtest.library.data.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the data of an upload test.
 */
public class UploadAppletResult {

    private Long timestamp; // timestamp of the test start

    private InetAddress localAddress;   // local address of the socket
    private Long localPort;             // local port of the socket
    private InetAddress remoteAddress;  // remote address of the socket
    private Long remotePort;            // remote port of the socket

    private Long bytesTotal;    // total upload bytes of the test
    private Long maxPause;      // max pause of the upload test time
    private Long dataRateAvg;   // average data rate (AVG)

    private List<UploadByteArray> byteArray;    // uploaded bytes with their timestamp relative to the test start time

    // getter and setter
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public Long getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Long localPort) {
        this.localPort = localPort;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Long getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Long remotePort) {
        this.remotePort = remotePort;
    }

    public Long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(Long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public Long getMaxPause() {
        return maxPause;
    }

    public void setMaxPause(Long maxPause) {
        this.maxPause = maxPause;
    }

    public Long getDataRateAvg() {
        return dataRateAvg;
    }

    public void setDataRateAvg(Long dataRateAvg) {
        this.dataRateAvg = dataRateAvg;
    }

    /**
     * Creates the list on first access so callers can add samples without a null check. The same
     * list is returned afterwards, so additions made through it land in this object.
     */
    public List<UploadByteArray> getByteArray() {
        if (this.byteArray == null) {
            this.byteArray = new ArrayList<>();
        }
        return byteArray;
    }

    /**
     * Stored by reference; passing null makes the next getByteArray call start a fresh empty list.
     */
    public void setByteArray(List<UploadByteArray> byteArray) {
        this.byteArray = byteArray;
    }
}
