/*
 * Holds Windows system details on top of the shared SystemInfo fields, with a lookup from Win32
 * processor architecture codes to short names. The inherited address width is replaced by the
 * Windows processor width whenever that width is known and differs from the base class value.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

data class SystemInfoWindows(
    override val osName: String,
    override val osVersion: String,
    override val osArchitecture: String,
    override val detailed: Boolean = true,

    val osDetailedName: String? = null,
    val osDetailedVersion: String? = null,
    val osDisplayVersion: String? = null,
    val osProcessorAddressWidth: Int? = null,
    val osUpSince: LocalDateTime? = null,
    val osInstallDate: LocalDateTime? = null,

    val deviceVendor: String? = null,
    val deviceModel: String? = null,
) : SystemInfo(osName, osVersion, osArchitecture, detailed) {

    enum class Win32ProcessorArchitecture(val value: Int, val stringRepresentation: String) {
        X86_32(0, "x86"),
        MIPS(1, "mips"),
        ALPHA(2, "alpha"),
        POWER_PC(3, "ppc"),
        ARM_32(5, "arm"),
        ITANIUM_64(6, "ia64"),
        X86_64(9, "amd64"),
        ARM_64(12, "aarch64"),
        UNKNOWN(-1, "unknown");

        companion object {
            /**
             * Returns null rather than UNKNOWN for any code without an entry. For example,
             * fromInt(9) gives X86_64, while fromInt(4) gives null.
             */
            fun fromInt(value: Int) = entries.firstOrNull { it.value == value }
        }
    }

    /**
     * Check if real windows value is in line with the detected Java address width
     * If not - return that of the windows processor
     */
    override val detectedAddressWidth: Int get() {
        val javaAddressWidth = super.detectedAddressWidth
        // With osProcessorAddressWidth null, this falls back to the base value, so the result is
        // the base value unchanged.
        val windowsProcessorAddressWidth = osProcessorAddressWidth ?: javaAddressWidth

        // For example, base 32 with Windows 64 gives 64. Equal widths return that shared value.
        return if (javaAddressWidth != windowsProcessorAddressWidth) {
            windowsProcessorAddressWidth
        } else {
            javaAddressWidth
        }
    }

    override fun toString(): String {
        return "${super.toString()} osDetailedName = '$osDetailedName' osDetailedVersion = '$osDetailedVersion' osDisplayVersion = '$osDisplayVersion' osProcessorAddressWidth = '$osProcessorAddressWidth' osUpSince = '$osUpSince' osInstallDate = '$osInstallDate' deviceVendor = '$deviceVendor' deviceModel = '$deviceModel'"
    }
}
