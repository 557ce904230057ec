/*
 * Starts PowerShell reading commands from standard input and appends Write-Host of the marker
 * after each command, joined by ";" so it prints once the command completes.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.io.IOException

class PersistentPowerShellProcess : AbstractPersistentCommandProcess() {

    @Throws(IOException::class)
    override fun startProcess(): Process {
        return ProcessBuilder("powershell.exe", "-NoExit", "-NoProfile", "-NoLogo", "-NonInteractive", "-Command", "-")
            .apply{ environment()["LANG"] = "EN" }
            .start()
    }

    override fun buildCommandWithMarker(command: String, marker: String): String {
        return "$command; Write-Host '$marker'"
    }

    override fun exitCommand(): String = "exit"
}
