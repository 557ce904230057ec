/*
 * Makes sure the IRTT executable answers its version command, reporting each step through
 * logEntryConsumer instead of throwing. verifyOrExtract trusts the file only after a zero exit
 * within 10 s, and every failure ends in an empty Optional with an ERROR entry.
 */
package ch.dorlavo.speedtest.irtt

import ch.dorlavo.speedtest.irtt.util.LogEntry
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Optional
import java.util.concurrent.TimeUnit

/**
 * Readies the IRTT command line tool as `<dir>/irtt` (`irtt.exe` on Windows) for the given OS and
 * architecture: an executable already there is used, otherwise one found on the PATH is copied in.
 */
class IrttTool(private val dir: Path, private val os: String, private val arch: String) {
    /**
     * This is a no-op by default, so set it before calling verifyOrExtract to learn why the result
     * was empty.
     */
    var logEntryConsumer: (LogEntry) -> Unit = {}

    /**
     * Returns the path of a working executable, or empty after logging why there is none.
     */
    fun verifyOrExtract(): Optional<Path> {
        // Any OS string starting with "win" in any case, e.g. "Windows 11", selects irtt.exe.
        val name = if (os.lowercase().startsWith("win")) "irtt.exe" else "irtt"
        val target = dir.resolve(name)
        return try {
            if (!Files.isExecutable(target)) {
                // A missing PATH gives no candidates, empty entries from doubled separators are
                // skipped, and the first directory in PATH order wins.
                val found = System.getenv("PATH").orEmpty().split(File.pathSeparator)
                    .filter { it.isNotEmpty() }.map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }
                if (found == null) {
                    log(LogEntry.Level.ERROR, "No IRTT executable for $os/$arch in '$dir' or on the PATH")
                    return Optional.empty()
                }
                Files.createDirectories(dir)
                Files.copy(found, target, StandardCopyOption.REPLACE_EXISTING)
                target.toFile().setExecutable(true)
                log(LogEntry.Level.INFO, "IRTT executable '$found' copied to '$target'")
            }
            // Merging stderr into stdout lets one read collect all the output for the log message.
            val process = ProcessBuilder(target.toString(), "version").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText().trim()
            // The exit value is read only after waitFor reports the end; a process still running
            // after 10 s is killed and counts as not working.
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly()
                log(LogEntry.Level.ERROR, "IRTT executable '$target' does not run: $output")
                Optional.empty()
            } else {
                log(LogEntry.Level.DEBUG, "IRTT executable '$target' verified: $output")
                Optional.of(target)
            }
        } catch (e: Exception) {
            // Errors from copying, starting or waiting all land here as an ERROR entry with the
            // exception attached.
            log(LogEntry.Level.ERROR, "Couldn't ready the IRTT executable in '$dir'", e)
            Optional.empty()
        }
    }

    private fun log(level: LogEntry.Level, message: String, throwable: Throwable? = null) =
        logEntryConsumer(LogEntry(level, message, throwable))
}
