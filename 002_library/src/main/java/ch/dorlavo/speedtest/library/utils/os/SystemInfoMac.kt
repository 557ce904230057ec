/*
 * Holds macOS system details on top of the shared SystemInfo base fields. Every Mac-specific field
 * is nullable and defaults to null, so a record can be built from the three base strings alone.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

data class SystemInfoMac(
    override val osName: String,
    override val osVersion: String,
    override val osArchitecture: String,
    override val detailed: Boolean = true,

    val osProductVersion: String? = null,
    val osBuildVersion: String? = null,
    val kernelVersion: String? = null,
    val osUpSince: LocalDateTime? = null,

    val deviceModel: String? = null,
    val deviceName: String? = null,
) : SystemInfo(osName, osVersion, osArchitecture, detailed) {

    override fun toString(): String {
        // Appends the Mac fields after the base class text, each in quotes. A field left null
        // prints as 'null'.
        return "${super.toString()} osProductVersion = '$osProductVersion' osBuildVersion = '$osBuildVersion' kernelVersion = '$kernelVersion' osUpSince = '$osUpSince' deviceModel = '$deviceModel' deviceName = '$deviceName'"
    }
}
