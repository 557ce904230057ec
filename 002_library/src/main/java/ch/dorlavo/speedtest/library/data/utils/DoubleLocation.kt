package ch.dorlavo.speedtest.library.data.utils

/**
 * A position taken on the device: time in ms, latitude and longitude in degrees, altitude in m.
 */
data class DoubleLocation(
    val time: Double,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double
)
