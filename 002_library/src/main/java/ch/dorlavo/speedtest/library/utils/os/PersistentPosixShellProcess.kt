/*
 * Starts a POSIX shell at the given path without profile or rc files and appends an echo of the
 * marker after each command, joined by ";" so the marker prints even when the command fails.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.io.IOException

class PersistentPosixShellProcess(
    private val shellPath: String = "/bin/bash"
) : AbstractPersistentCommandProcess() {

    @Throws(IOException::class)
    override fun startProcess(): Process {
        return ProcessBuilder(shellPath, "--noprofile", "--norc")
            .apply{ environment()["LANG"] = "EN" }
            .start()
    }

    override fun buildCommandWithMarker(command: String, marker: String): String {
        return "$command; echo \"$marker\""
    }

    override fun exitCommand(): String = "exit"
}
