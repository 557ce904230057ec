/*
 * Queries one NTP server a configured number of times and gathers the round-trip times and server
 * timestamps into a shared NtpResult. prepareMeasurement has to run first: it sets the client
 * timeout and resolves the host, and runMeasurement returns at once if no address was resolved.
 * Each query goes through internalMeasurement, which appends to the result's lists and reports
 * whether a reply came back.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.time.temporal.ChronoUnit
import org.apache.commons.net.ntp.NTPUDPClient
import org.apache.commons.net.ntp.TimeInfo

class NtpMeasurement(private val config: NtpMeasurementConfig) : Measurement<NtpResult> {

    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger() }
    /**
     * Both getters return this one instance; its lists are only ever appended to, so each run adds
     * to the entries from earlier runs.
     */
    private val result: NtpResult = NtpResult()
    override fun getResult(): NtpResult = result
    private val ntpClient: NTPUDPClient = NTPUDPClient()
    private var ntpServerAddress: InetAddress? = null

    override fun prepareMeasurement() {
        ntpClient.setDefaultTimeout(Duration.of(config.timeoutSec.toLong(), ChronoUnit.SECONDS))
        // Cleared here so that a failed lookup or an aborted run leaves the result marked invalid.
        result.isValid = false

        try {
            ntpServerAddress = InetAddress.getByName(config.ntpServer)
        } catch (uhe: UnknownHostException) {
            logger.error("unable to lookup ntp server: " + config.ntpServer)
        }
    }

    override fun runMeasurement() {
        if (ntpServerAddress == null) {
            logger.warn("cannot run measurement with unknown ntp server")
            return
        }
        try {
            ntpClient.open()
            var isValid = true
            // A timeout clears isValid, but the remaining checks still run; with numChecks of 0
            // the loop is skipped and the result counts as valid.
            for (i in 0 until config.numChecks) {
                val valid = internalMeasurement()

                if (!valid) {
                    isValid = false
                }
            }
            result.isValid = isValid
        } catch (e: SocketException) {
            // If the socket fails, isValid keeps the false value set in prepareMeasurement.
            logger.error("exception during ntp measurement", e)
        } finally {
            ntpClient.close()
        }
    }

    private fun internalMeasurement(): Boolean {
        val start: Long
        val end: Long
        val timeInfo: TimeInfo

        try {
            start = System.nanoTime()
            timeInfo = ntpClient.getTime(ntpServerAddress)
            end = System.nanoTime()
            // Elapsed time in milliseconds, e.g. 25,000,000 ns gives 25.0; it is added only when a
            // reply arrived.
            result.responseTimesMs.add((end - start) / 1000000.0)
        } catch (timeout: SocketTimeoutException) {
            logger.debug("timeout while waiting for ntp response", timeout)
            return false
        }
        // Derives the delay read below from the packet timestamps.
        timeInfo.computeDetails()
        result.metaData.add(NtpMetaData(serverTime = timeInfo.message.transmitTimeStamp.time, networkLag = timeInfo.delay))
        return true
    }

    override fun getCurrentResult(): NtpResult {
        return result
    }

    override fun notifyListener() {
        // do nothing
    }
}
