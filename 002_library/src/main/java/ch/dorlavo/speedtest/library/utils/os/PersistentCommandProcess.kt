/*
 * Defines a long-lived shell process that runs commands and returns their output as futures, plus
 * a companion that hands out one shared instance. The `process` getter, under one lock, reuses the
 * instance held in PluginRegistry while it is running. Otherwise it builds one for the current OS
 * and starts it, or falls back to FallbackPersistentCommandProcess if starting fails, then stores
 * the result in the registry. closeProcess closes an instance and clears the registry entry only
 * when that entry is the same instance.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.io.Closeable
import java.time.LocalDateTime
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface PersistentCommandProcess : Closeable {
    var id: String?

    @Throws(Exception::class)
    fun start(id: String? = null)

    fun executeCommand(command: String): CompletableFuture<String>

    fun executeCommand(
        command: String,
        timeout: Long = 30,
        timeoutUnit: TimeUnit = TimeUnit.SECONDS
    ): CompletableFuture<String>

    fun executeCommandWithCallback(
        command: String,
        timeout: Long = 30,
        timeoutUnit: TimeUnit = TimeUnit.SECONDS,
        parser: ((String) -> Map<String, Any?>?)? = null,
        callback: (String, Map<String, Any?>?) -> Unit = defaultPersistentLineCallback
    ): CompletableFuture<String>

    val isRunning: Boolean

    val lastError: Exception?

    override fun close()

    fun getStatistics(): Pair<Long,Long>

    fun getQueueSize(): Int

    fun onExecuteFinished(handler: OnExecuteFinished?)

    interface OnExecuteFinished {
        // Called once per finished command with its timing; result, error and startedAt are all
        // nullable, so a receiver must handle each being absent.
        fun onExecuteFinished(
            process: PersistentCommandProcess,
            executionNumber: Long,
            totalFailures: Long,
            command: String,
            result: String?,
            error: Throwable?,
            queuedAt: LocalDateTime,
            startedAt: LocalDateTime?,
            endedAt: LocalDateTime
        )
    }

    interface OnProcessInit {
        fun onInit(process: PersistentCommandProcess)
    }

    companion object {

        const val DEFAULT_PROCESS_ID: String = "default"

        const val DEFAULT_FALLBACK_PROCESS_ID: String = "default-fallback"

        protected val logger: SpeedtestLogger by lazy {
            createSpeedtestLogger(PersistentCommandProcess::class.java.name)
        }

        /**
         * Ignores both the output line and the parsed map; it is the callback used when a caller
         * passes none.
         */
        val defaultPersistentLineCallback: (String, Map<String, Any?>?) -> (Unit) = { _, _ -> }
        val onProcessInit: MutableMap<String, OnProcessInit> = mutableMapOf()
        /**
         * Guards both the lookup or creation in `process` and closeProcess, so the shared instance
         * is not swapped and deregistered at the same time.
         */
        private val lock = Any()

        @JvmStatic
        val process: PersistentCommandProcess
            get() = synchronized(lock) {
                // Look for shared running instance
                val processFromPlugin = PluginRegistry[PluginKey.PersistentCommandProcess]?.let { process ->
                    logger.debug("Attempt to use persistent command process from plugin registry: $process")

                    // A registered instance that is no longer running is passed over and replaced,
                    // not restarted.
                    if(!process.isRunning) {
                        logger.debug("Can't use persistent command process from plugin registry: $process - not running")
                        null
                    } else {
                        process
                    }
                }

                processFromPlugin ?: run {
                    // Otherwise, start a new instance
                    val commandProcess = createForCurrentOs()
                    logger.debug("Creating new default persistent command process: $commandProcess")
                    try {
                        commandProcess.start(DEFAULT_PROCESS_ID)
                        commandProcess
                    } catch (e: Exception) {
                        logger.error("Failed to start persistent command process, creating non-persistent fallback.",e)
                        // Closes the instance that failed to start before the fallback is tried.
                        commandProcess.close()
                        // attempt to fallback to non-persistent fallback
                        try {
                            val fallback = FallbackPersistentCommandProcess()
                            logger.debug("Created non-persistent fallback persistent command process: $fallback")
                            fallback.start(DEFAULT_FALLBACK_PROCESS_ID)
                            fallback
                        } catch (e: Exception) {
                            logger.error("Failed to start non-persistent fallback persistent command process.",e)
                            // When both starts fail, the getter throws and nothing is registered.
                            throw IllegalStateException("Failed to start non-persistent fallback persistent command process.", e)
                        }
                    }.also { p ->
                        PluginRegistry[PluginKey.PersistentCommandProcess] = p
                    }
                }
            }

        @JvmStatic
        fun PersistentCommandProcess.closeProcess() {
            synchronized(lock) {
                this.close()
                // Identity check: closing an older instance leaves a newer registered one in
                // place.
                if(PluginRegistry[PluginKey.PersistentCommandProcess] === this) {
                    PluginRegistry[PluginKey.PersistentCommandProcess] = null
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun createForCurrentOs(useFallback: Boolean = false): PersistentCommandProcess {
            // True skips OS detection entirely.
            if(useFallback) {
                logger.info("Creating non-persistent fallback persistent command process.")
                return FallbackPersistentCommandProcess()
            }

            val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
            // Examples: "windows 11" gives PowerShell, "mac os x" gives /bin/sh, "linux" gives
            // /bin/bash, and "sunos" matches no branch and gets /bin/sh.
            return when {
                // "darwin" contains "win", so it is excluded here to keep macOS out of the Windows
                // branch.
                osName.contains("win") && !osName.contains("darwin") -> PersistentPowerShellProcess()
                osName.contains("mac") || osName.contains("darwin") -> PersistentPosixShellProcess("/bin/sh")
                osName.contains("nux") || osName.contains("nix") -> PersistentPosixShellProcess("/bin/bash")
                else -> PersistentPosixShellProcess("/bin/sh")
            }
        }

        @JvmStatic
        fun checkPowerShellPresence(): Boolean? {
            val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
            // Null means not applicable, true means powershell.exe could be launched, and false
            // means launching it threw.
            if(!osName.contains("win") || osName.contains("darwin")) {
                logger.debug("PowerShell is not required on this operating system.")
                return null // PowerShell not required on non-Windows OS
            }

            var process: Process? = null
            return try {
                // first check if powershell is installed
                process = ProcessBuilder("powershell.exe", "-NoExit", "-NoProfile", "-NoLogo", "-NonInteractive")
                    .apply {
                        environment()["LANG"] = "EN"
                    }
                    .start()

                // Only launching is checked; no command is sent to the shell.
                true
            } catch (e: Exception) {
                logger.error("Failed to start powershell.exe", e)
                false
            } finally {
                try {
                    // Runs on success and failure alike, so the probe process never outlives the
                    // check; a failure to kill it is only logged.
                    process?.destroyForcibly()
                }catch (e: Exception){
                    logger.error("Failed to destroy powershell.exe process", e)
                }
            }
        }
    }
}
