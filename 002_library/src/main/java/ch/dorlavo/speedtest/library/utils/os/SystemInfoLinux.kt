/*
 * Linux variant of SystemInfo with optional extra fields for uptime start, kernel and device data,
 * all null by default. The constructor defaults detailed to true, while buildBasicSystemInfo sets
 * it to false and leaves every extra field null.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

/**
 * As a data class, equals and hashCode use the constructor properties listed here.
 */
data class SystemInfoLinux(
	override val osName: String,
	override val osVersion: String,
	override val osArchitecture: String,
	override val detailed: Boolean = true,
	val osDetailedName: String? = null,
	val osUpSince: LocalDateTime? = null,
	val kernelRelease: String? = null,
	val kernelVersion: String? = null,
	val deviceVendor: String? = null,
	val deviceModel: String? = null
): SystemInfo(osName, osVersion, osArchitecture, detailed) {

	override fun toString(): String {
		// Extends the base output, and absent fields print as 'null'.
		return super.toString() +
				" osDetailedName = '" + osDetailedName + "'" +
				" osUpSince = '" + osUpSince + "'" +
				" kernelRelease = '" + kernelRelease + "'" +
				" kernelVersion = '" + kernelVersion + "'" +
				" deviceVendor = '" + deviceVendor + "'" +
				" deviceModel = '" + deviceModel + "'"
	}

	companion object {
		@JvmStatic
		fun buildBasicSystemInfo(osName: String, osVersion: String, osArchitecture: String): SystemInfoLinux {
			return SystemInfoLinux(
				osName = osName,
				osVersion = osVersion,
				osArchitecture = osArchitecture,
				detailed = false,
				osDetailedName = null,
				osUpSince = null,
				kernelRelease = null,
				kernelVersion = null,
				deviceVendor = null,
				deviceModel = null
			)
		}
	}
}
