@file:JvmName("VPNDetectionKt")

package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask

internal inline fun executeCommandForStandardOutput(
    vararg cmd: String,
    onError: (Exception) -> Unit = {},
): List<String> {
    // An empty command runs nothing and yields no lines.
    if (cmd.isEmpty()) return emptyList()

    val task = OsCommandTask(
        cmd[0],
        *cmd.toList().subList(1, cmd.size).toTypedArray()
    )
    task.environment["LANG"] = "EN"
    task.execute()

    try {
        // A PerformanceException goes to onError and the result is an empty list.
        return task.stdoutLines!!
    } catch (e: PerformanceException) {
        onError(e)
    }
    return emptyList()
}
