/*
 * Lists the tags that each Result subclass returns from getResultType to identify its kind of
 * measurement.
 */
package ch.dorlavo.speedtest.library.data;

/**
 * Indicates the result type of the measurement.
 */
public enum ResultType
{
    TCP_DOWNLOAD_RESULT,
    TCP_UPLOAD_RESULT,
    TCP_RESPONSETIME_RESULT,
    TCP_FIRST_CONNECT_RESULT,
    ICMP_RESULT,
    DNS_RESULT,
    TRACEROUTE_RESULT,
    BUFFERBLOAT_RESULT,
    /**
     * Marks one phase, held inside a BUFFERBLOAT_RESULT.
     */
    BUFFERBLOAT_PHASE_RESULT,
    IRTT_RESULT,
    NTP_RESULT,
    YOUTUBE_RESULT
}
