/*
 * Declares a check that refines a satellite-detection result from average ICMP and TCP times.
 */
package ch.dorlavo.speedtest.library.measurement.utils

interface SatelliteConnectionDetectionService {
  fun check(avgIcmpNs: Long, avgTcpNs: Long, currentResult: SatelliteConnectionDetection.Result): SatelliteConnectionDetection.Result

}
