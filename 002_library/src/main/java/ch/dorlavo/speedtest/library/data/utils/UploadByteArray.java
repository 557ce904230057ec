/*
 * Both fields are boxed, so an unfilled sample holds null rather than 0; because bytes is
 * cumulative, consecutive samples give each slot's bytes by subtraction.
 */
package ch.dorlavo.speedtest.library.data.utils;

/**
 * One sample of an upload stream as the server recorded it, one every 100 ms.
 */
public class UploadByteArray {

    private Long time;     // ms since the stream's start
    private Long bytes;    // bytes received from the stream's start up to this time

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getBytes() {
        return bytes;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }
}
