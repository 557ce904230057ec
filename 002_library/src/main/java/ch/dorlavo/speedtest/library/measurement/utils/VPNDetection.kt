/*
 * Picks a VPN detection service for the current operating system and returns its IPv4, IPv6 and
 * unclassified results. When the IPv4 and IPv6 results are both UNKNOWN, a service registered in
 * PluginRegistry is asked instead. A helper runs an OS command and returns its standard output
 * lines.
 */
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows

object VPNDetection {

    fun check(): Results {
        // Unrecognised systems get Results(), where every field is UNKNOWN, so they always go on
        // to the plugin fallback.
        return when (GetSystemInfo.collect(false)) {
            is SystemInfoWindows -> WindowsVPNDetectionService().check()
            is SystemInfoMac -> MacOSVPNDetectionService().check()
            is SystemInfoLinux -> LinuxVPNDetectionService().check()
            else -> Results()
        }.let { result ->
            // Nothing known from the OS-specific check: ask a registered plugin, if any
            if (result.ipv4.type == ResultType.UNKNOWN && result.ipv6.type == ResultType.UNKNOWN) {
                // A non-null plugin result replaces the OS result whole. A known unclassified
                // result alone does not prevent the fallback.
                PluginRegistry[PluginKey.VPNDetection]?.check()
                    ?: result
            } else
                result
        }
    }

    enum class ResultType {
        VPN_CONNECTION,
        VPN_UP,
        POTENTIAL_VPN,
        NO_VPN,
        UNKNOWN
    }

    data class Result(
        val type: ResultType,
        val details: String? = null
    ) {
        companion object {
            val UNKNOWN = Result(ResultType.UNKNOWN)
        }
    }

    /**
     * Every field defaults to UNKNOWN, so Results() means nothing was detected.
     */
    data class Results(
        val ipv4: Result = Result.UNKNOWN,
        val ipv6: Result = Result.UNKNOWN,
        val unclassified: Result = Result.UNKNOWN,
    )

}

internal inline fun executeCommandForStandardOutput(
    vararg cmd: String,
    onError: (Exception) -> Unit = {},
): List<String> {
    // With no arguments there is no program to run, so the result is empty.
    if (cmd.isEmpty()) return emptyList()

    val task = OsCommandTask(
        cmd[0],
        *cmd.toList().subList(1, cmd.size).toTypedArray()
    )
    task.environment["LANG"] = "EN"
    task.execute()

    try {
        // A PerformanceException goes to onError and then yields an empty list. Other exceptions
        // propagate to the caller.
        return task.stdoutLines!!
    } catch (e: PerformanceException) {
        onError(e)
    }
    return emptyList()
}
