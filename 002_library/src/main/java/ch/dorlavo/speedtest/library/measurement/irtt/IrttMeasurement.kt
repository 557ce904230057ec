package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.irtt.IrttTool
import ch.dorlavo.speedtest.irtt.util.LogEntry
import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import tools.jackson.module.kotlin.readValue
import java.io.IOException
import java.net.Inet6Address
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Implementation of a measurement with the IRTT command line tool.
 */
public class IrttMeasurement(private var config: IrttMeasurementConfig) : Measurement<IrttResultData> {
  public val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

  fun getConfiguration(): IrttMeasurementConfig = config

  private var irttResult: IrttResult? = null

  override fun prepareMeasurement() {
    // validate returns a new config; every read below must use the validated one.
    config = config.validate()

    // Check and extract the IRTT measurement tool
    val path = config.irttCommandDirectory
    val systemInfo = config.systemInfo ?: GetSystemInfo.collect(true)
      ?: throw PerformanceException("Couldn't fetch SystemInfo! Can't determine classified OS name and architecture.")
    val osName = systemInfo.classifiedOsName
    val arch = systemInfo.classifiedOsArchitecture.let {
      val addressWidth = systemInfo.detectedAddressWidth

      // If the architecture name does not end in the detected address width, only its part before
      // the first "_" is kept and the width is appended, e.g. "x86_32" with width 64 becomes
      // "x86_64".
      if (it.endsWith(addressWidth.toString())) {
        it
      } else {
        // Replace the suffix of the architecture name with the detected address width
        it.split("_")[0] + "_$addressWidth"
      }
    }

    val irtt = IrttTool(path, osName, arch)
    irtt.logEntryConsumer = { log ->
      when (log.level) {
        // Entries without a level are still logged, as warnings, rather than dropped.
        null -> logger.warn("Invalid log message from IrttTool received: $log")
        LogEntry.Level.TRACE -> logger.trace(log.message, log.throwable)
        LogEntry.Level.DEBUG -> logger.debug(log.message, log.throwable)
        LogEntry.Level.INFO -> logger.info(log.message, log.throwable)
        LogEntry.Level.WARN -> logger.warn(log.message, log.throwable)
        LogEntry.Level.ERROR -> logger.error(log.message, log.throwable)
        LogEntry.Level.FATAL -> logger.fatal(log.message, log.throwable)
      }
    }

    // An empty Optional means the tool could neither be verified nor extracted.
    if (!irtt.verifyOrExtract().isPresent) {
      // We couldn't verify/validate or extract the IRTT command line tool
      throw PerformanceException("Couldn't validate or extract IRTT command line tool!")
    }

    if (config.targetIp == null) {
      try {
        val refServer = IpAddressUtils(config.targetHostname)
        val ip = if (config.forceIPv4) refServer.iPv4Address else refServer.ipAddress
        // The resolved address is stored in a copy of the config, so executeMeasurement uses the
        // IP rather than the hostname. A preset targetIp is never re-resolved.
        config = config.copy(targetIp = ip)
      } catch (e: UnknownHostException) {
        val msg = "Could not get IP Address of Reference System ${config.targetHostname}"
        logger.fatal(msg, e)
        throw PerformanceException(msg + "\n" + e.localizedMessage, e.fillInStackTrace())
      }
    }
  }

  override fun runMeasurement() {
    executeMeasurement()
  }

  override fun getResult(): Result? = irttResult

  override fun getCurrentResult(): IrttResultData? = irttResult?.resultData

  override fun notifyListener() {
  }

  /**
   * Executes the IRTT measurement. This will use the configuration from [config].
   */
  private fun executeMeasurement() {
    // On a missing executable the method returns without touching irttResult, so no new result is
    // produced.
    val irttPath = getIrttToolPath()
    if (!Files.exists(irttPath)) {
      logger.error("We couldn't find the IRTT executable at the path '$irttPath'! Aborting.")
      return
    }

    val (interval, duration) = getIntervalAndDuration()
    logger.debug("IRTT interval: $interval, duration: $duration")

    // The IP is preferred over the hostname (an IPv6 one in brackets), and ":port" is appended only when a port is set.
    val hostAddress =
      (config.targetIp?.let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress } ?: config.targetHostname) + (config.port?.let { ":$it" } ?: "")
    val params = mutableListOf(
      // Put a host to receive IRTT packets (the IP address or hostname with port number (e.g. "[::1]:2112"))
      "client",
      hostAddress,
      // -i <interval   Send interval
      // -d <duration   Duration
      "-i$interval",
      "-d$duration",
      "-Q",
      // -o <file|->    Write JSON results to a file or stdout
      "-o-"
    )

    // The IPv4 and IPv6 flags are added independently of each other.
    if (config.forceIPv4) {
      params.add("-4")
    }
    if (config.forceIPv6) {
      params.add("-6")
    }

    logger.debug("Execute IRTT with the following parameters: ${params.joinToString(separator = " ")}")

    val irttTask = OsCommandTask(irttPath.toAbsolutePath().toString(), *params.toTypedArray())
    // LANG is set for the child process so its output does not follow the host locale.
    irttTask.environment["LANG"] = "EN"
    irttTask.isUseSingleProcess = false
    try {
      irttTask.execute()
      val irttOutput = run {
        // Every line before the first one starting with "{" is dropped; from that line on, all
        // lines are kept, including any trailing ones.
        var jsonContentDetected = false
        (irttTask.stdoutLines ?: emptyList()).filter {
          if (!jsonContentDetected) {
            // Skip all lines before the JSON starts
            if (it.startsWith("{")) {
              // Found the start of the JSON
              jsonContentDetected = true
            }
          }
          jsonContentDetected
        }
      }
      if (irttOutput.isEmpty()) {
        logger.error("We expected to get a JSON from the IRTT command, but its starting point couldn't be found! Aborting.")
        return
      }

      // Convert IRTT output to a map
      val json = parseToJsonMap(irttOutput)
        ?: run {
          logger.error("We expected to get a JSON from the IRTT command, but it was empty! Aborting.")
          return
        }

      // Output without a "stats" object sets irttResult to null, discarding any earlier result.
      val stats = json["stats"] as? Map<*, *>
      irttResult = if (stats != null) {
        IrttResult(resultData = toIrttResultData(stats))
      } else {
        null
      }
      if (irttResult == null) {
        logger.error("The resulting JSON from the IRTT tool seems to miss the statistic data! There are no results available!")
      }
    } catch (ioe: IOException) {
      // IO and runtime failures are only logged, never rethrown, so runMeasurement completes
      // normally and the caller must check getResult for null.
      logger.error("IOException occurred during the IRTT measurement: ${ioe.message}", ioe)
    } catch (rte: RuntimeException) {
      logger.error("RuntimeException occurred during the IRTT measurement: ${rte.message}", rte)
    }
  }

  private fun getIrttToolPath(): Path {
    // On Windows the executable name gets the ".exe" suffix.
    return config.irttCommandDirectory
      .resolve("irtt${if (GetSystemInfo.collect(false) is SystemInfoWindows) ".exe" else ""}")
  }

  private fun getIntervalAndDuration(): Pair<String, String> {
    val interval = "${config.interval.toMillis()}ms"
    // Durations under one second are passed as milliseconds, longer ones as whole seconds plus any
    // millisecond remainder: 800 ms gives "800ms", 1500 ms gives "1s500ms" and 3000 ms gives "3s".
    // Anything below a millisecond is dropped.
    val duration = if (config.duration.toMillis() < 1_000) {
      "${config.duration.toMillis()}ms"
    } else {
      val seconds = config.duration.seconds
      val rest = config.duration.minusSeconds(seconds)
      val restText = if (rest.toMillis() > 0) {
        "${rest.toMillis()}ms"
      } else {
        ""
      }
      "${seconds}s${restText}"
    }
    return interval to duration
  }

  /**
   * Converts the [lines] to an [Map] of the [String] keys to the [Any] values. If the [lines] string is empty, this
   * method will return null.
   */
  private fun parseToJsonMap(lines: List<String>): Map<String, Any>? {
    val joined = lines.joinToString("\n")
    if (joined.isEmpty()) {
      return null
    }

    // Malformed JSON throws here; executeMeasurement catches it as an IOException or
    // RuntimeException.
    val json: Map<String, Any> = jsonMapper().readValue(joined)
    return json
  }

  /**
   * Converts the given [map] to [IrttResultData].
   */
  private fun toIrttResultData(map: Map<*, *>): IrttResultData {
    // Missing or non-numeric fields become null. Nested statistics go through toLong, so
    // fractional values are truncated, e.g. a mean of 1234.7 becomes 1234.
    return IrttResultData(
      packetsSent = map["packets_sent"]?.let { toLong(it) },
      packetsReceived = map["packets_received"]?.let { toLong(it) },
      serverPacketsReceived = map["server_packets_received"]?.let { toLong(it) },
      packetLossPercent = map["packet_loss_percent"]?.let { toDouble(it) },
      upstreamLossPercent = map["upstream_loss_percent"]?.let { toDouble(it) },
      downstreamLossPercent = map["downstream_loss_percent"]?.let { toDouble(it) },
      duplicatePercent = map["duplicate_percent"]?.let { toDouble(it) },
      latePacketsPercent = map["late_packets_percent"]?.let { toDouble(it) },
      rtt = (map["rtt"] as? Map<*, *>)?.let { toIrttResultStats(it) },
      sendDelay = (map["send_delay"] as? Map<*, *>)?.let { toIrttResultStats(it) },
      receiveDelay = (map["receive_delay"] as? Map<*, *>)?.let { toIrttResultStats(it) },
      ipdvRoundTrip = (map["ipdv_round_trip"] as? Map<*, *>)?.let { toIrttResultStats(it) },
      ipdvSend = (map["ipdv_send"] as? Map<*, *>)?.let { toIrttResultStats(it) },
      ipdvReceive = (map["ipdv_receive"] as? Map<*, *>)?.let { toIrttResultStats(it) }
    )
  }

  /**
   * Converts the given [value] to a [Long] if it is a [Number], otherwise returns null.
   */
  private fun toLong(value: Any): Long? =
    (value as? Number)?.toLong()

  /**
   * Converts the given [value] to a [Double] if it is a [Number], otherwise returns null.
   */
  private fun toDouble(value: Any): Double? =
    (value as? Number)?.toDouble()

  /**
   * Converts the given [map] to [IrttResultStats].
   */
  private fun toIrttResultStats(map: Map<*, *>) =
    IrttResultStats(
      total = map["total"]?.let { toLong(it) },
      n = map["n"]?.let { toLong(it) },
      min = map["min"]?.let { toLong(it) },
      max = map["max"]?.let { toLong(it) },
      mean = map["mean"]?.let { toLong(it) },
      median = map["median"]?.let { toLong(it) },
      stddev = map["stddev"]?.let { toLong(it) },
      variance = map["variance"]?.let { toLong(it) },
    )
}
