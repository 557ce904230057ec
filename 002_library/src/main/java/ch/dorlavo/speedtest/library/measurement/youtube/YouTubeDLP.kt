/*
 * Runs a yt-dlp executable as a child process and returns its exit code, captured stdout and
 * stderr, and the elapsed time. The argument-object run checks its inputs, builds a command line
 * and passes it to the list-based run, which runRawArgs and version also use. Both output streams
 * are drained on their own threads, so a full pipe does not stall the child. If the timeout
 * passes, the process is killed and an IOException is thrown.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

class YouTubeDLP(val executable: Path) {
    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    fun run(args: YouTubeDLPArguments): YouTubeDLPResult {
        if (args.formatString.isBlank() || args.youtubeLink.isBlank()) {
            throw PerformanceException("Format string and YouTube link must not be blank")
        }
        // With no target given, a fresh temp file is created and marked for deletion when the JVM
        // exits.
        val target = args.targetFile ?: tempFile()
        logger.debug("Using target folder: ${target}")
        // The null entry stands in for "--no-simulate" when simulate is true, and mapNotNull
        // removes it. Any additional arguments go after the link.
        val commandArgs = mutableListOf(
            "-j",
            if (!args.simulate) "--no-simulate" else null,
            "-f",
            args.formatString,
            "-o",
            target.toString(),
            "--no-part",
            args.youtubeLink
        ).mapNotNull { it }.toMutableList()
        commandArgs += args.additionalArgs
        return run(commandArgs)
    }

    private fun tempFile() = Files.createTempFile("dorlavo-yt-dlp-", null).toFile().also { file ->
        file.deleteOnExit()
    }

    @JvmOverloads
    fun run(args: List<String>, timeout: Duration = YouTubeDLPManager.defaultProcessTimeout): YouTubeDLPResult {
        val command = listOf(executable.toAbsolutePath().toString()) + args
        logger.debug("Executing yt-dlp command: ${command.joinToString(" ")}")
        val process = ProcessBuilder(command).start()
        val stdoutBuffer = ByteArrayOutputStream()
        val stderrBuffer = ByteArrayOutputStream()
        val outputThread = Thread {
            process.inputStream.use { it.copyTo(stdoutBuffer) }
        }
        val errorThread = Thread {
            process.errorStream.use { it.copyTo(stderrBuffer) }
        }
        outputThread.start()
        errorThread.start()
        // Timing starts after the process and reader threads are launched, so launch time is not
        // counted.
        val start = Instant.now()
        val completed = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)
        if (!completed) {
            process.destroyForcibly()
            throw java.io.IOException("yt-dlp command timed out after $timeout")
        }
        val elapsed = java.time.Duration.between(start, Instant.now())
        // Joining makes sure each buffer holds the complete output before it is decoded.
        outputThread.join()
        errorThread.join()
        val exit = process.exitValue()
        return YouTubeDLPResult(
            exitCode = exit,
            stdout = stdoutBuffer.toString(StandardCharsets.UTF_8),
            stderr = stderrBuffer.toString(StandardCharsets.UTF_8),
            duration = elapsed
        )
    }

    fun runRawArgs(vararg args: String): YouTubeDLPResult {
        return run(args.toList())
    }

    @JvmOverloads
    fun version(timeout: Duration = Duration.ofSeconds(10)): String {
        val result = run(listOf("--version"), timeout)
        if (result.exitCode != 0) {
            throw java.io.IOException("yt-dlp --version failed with exit code ${result.exitCode}: ${result.stderr}")
        }
        // Trimming strips the trailing newline from the printed version.
        return result.stdout.trim()
    }
}
