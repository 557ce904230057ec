/*
 * Runs shell commands one at a time through a single long-lived process and matches each command's
 * output by a numbered end marker that subclasses add to the command text.
 * executeCommandWithCallback queues a task and returns its future. The command worker started by
 * start takes each task, writes the command with its marker, reads stdout character by character
 * up to the marker line, hands every line to the task's parser and callback, and then completes
 * the future. A second worker logs stderr lines, tagged with the ID of the task that started last.
 * start must come before any command. close fails the queued tasks, stops both workers and ends
 * the process, after which start may be called again.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Subclasses supply the process and the command wrapping, and the marker must reach stdout inside
 * a line that ends with a newline, because the reader only recognizes it inside a completed line.
 */
abstract class AbstractPersistentCommandProcess : PersistentCommandProcess {
    protected val logger: SpeedtestLogger by lazy {
        createSpeedtestLogger(this)
    }
    protected var process: Process? = null
    protected var writer: BufferedWriter? = null
    protected var reader: BufferedReader? = null
    protected var errorReader: BufferedReader? = null
    /**
     * The queue is unbounded. Callers add to it, and it is emptied by the command worker and by
     * close.
     */
    private val commandQueue: BlockingQueue<CommandTask> = LinkedBlockingQueue()
    /**
     * The executors are vars because start replaces any that close has shut down.
     */
    private var commandProcessor: ExecutorService = Executors.newSingleThreadExecutor()
    private var errorStreamReader: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * initialized blocks a second start, while running decides whether commands are accepted and
     * whether both worker loops keep going.
     */
    private val running = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)
    /**
     * Each queued command increments this counter, and the new value becomes its marker ID, so the
     * first command gets "1". The value is also reported as the total number of issued commands.
     */
    private val markerCounter = AtomicLong(0)
    /**
     * This counts interrupted enqueues, failed or timed-out executions and tasks discarded by
     * close.
     */
    private val failedCounter = AtomicLong(0)
    override var id: String? = null
    private var logId: String = ""
    private var onExecuteFinishedHandler: PersistentCommandProcess.OnExecuteFinished? = null
    /**
     * The command worker writes this field and the stderr worker reads it for its log prefix,
     * hence the volatile.
     */
    @Volatile
    private var lastTask: CommandTask? = null
    /**
     * End marker of the last command that ended before its marker was read. The output before
     * it in the stream still belongs to that command.
     */
    private var unreadMarker: String? = null

    /**
     * startedAt is set by the command worker when it takes the task, so it stays null for tasks
     * that never ran.
     */
    private data class CommandTask(
        val command: String,
        val commandID: String,
        val future: CompletableFuture<String>,
        val parser: ((String) -> Map<String, Any?>?)?,
        val callback: (String, Map<String, Any?>?) -> Unit,
        val timeout: Long,
        val timeoutUnit: TimeUnit,
        val queuedAt: LocalDateTime = LocalDateTime.now(),
        var startedAt: LocalDateTime? = null,
    )

    /**
     * Starts and returns the underlying process (e.g., PowerShell, Bash).
     */
    protected abstract fun startProcess(): Process

    /**
     * Builds a full command string with the end-of-output marker for the specific OS.
     */
    protected abstract fun buildCommandWithMarker(command: String, marker: String): String

    override fun start(id: String?) {
        // The compare-and-set makes a second start throw until close or a failed start resets the
        // flag.
        if (!initialized.compareAndSet(false, true)) {
            throw IllegalStateException("Process already started")
        }
        this.id = id
        // For example, an id of "ps1" gives the log prefix "<ps1> ", and a null id gives no
        // prefix.
        logId = id?.let { "<$it> " } ?: ""
        try {
            process = startProcess()
        } catch (e: Exception) {
            logger.error("${logId}Error starting process: ${e.message}", e)
            // Resets the flag so start can be retried after process creation fails. In that case
            // no worker runs, the init callback is skipped and the caller gets the failure.
            initialized.set(false)
            throw e
        }
        process?.let { proc ->
            writer = proc.outputStream.bufferedWriter(StandardCharsets.UTF_8)
            reader = proc.inputStream.bufferedReader(StandardCharsets.UTF_8)
            errorReader = proc.errorStream.bufferedReader(StandardCharsets.UTF_8)
            // This clears a marker left over from an earlier process so the new stream isn't
            // searched for it.
            unreadMarker = null
            running.set(true)
            // Submitted only after the streams are set and running is true, because both loops
            // exit as soon as running is false. close shuts the executors down, so a start after
            // close gets new ones.
            if (commandProcessor.isShutdown) commandProcessor = Executors.newSingleThreadExecutor()
            if (errorStreamReader.isShutdown) errorStreamReader = Executors.newSingleThreadExecutor()
            commandProcessor.submit { processCommands() }
            errorStreamReader.submit { readErrorStream() }
        }
        // A callback registered for this id takes priority over the plugin registry entry. It runs
        // after running is set, so commands it queues are accepted, and its exceptions are only
        // logged, so start still succeeds.
        val initCallback = PersistentCommandProcess.onProcessInit.get(id)
            ?: PluginRegistry[PluginKey.PersistentCommandProcessInit]

        initCallback?.let {
            logger.debug("${logId}Trigger OnProcessInit callback $it")
            try {
                it.onInit(this)
                logger.debug("${logId}Trigger OnProcessInit callback $it completed")
            } catch (e: Exception) {
                logger.error("${logId}Error during OnProcessInit callback execution $it: ${e.message}", e)
            }
        }
        logger.debug("${logId}Persistent command process started")
    }

    override fun executeCommand(command: String): CompletableFuture<String> {
        // Default to 30 seconds
        return executeCommandWithCallback(
            command,
            30,
            TimeUnit.SECONDS
        )
    }

    override fun executeCommand(command: String, timeout: Long, timeoutUnit: TimeUnit): CompletableFuture<String> {
        return executeCommandWithCallback(
            command,
            timeout,
            timeoutUnit,
            null,
            PersistentCommandProcess.defaultPersistentLineCallback
        )
    }

    override fun executeCommandWithCallback(
        command: String,
        timeout: Long,
        timeoutUnit: TimeUnit,
        parser: ((String) -> Map<String, Any?>?)?,
        callback: (String, Map<String, Any?>?) -> Unit
    ): CompletableFuture<String> {
        // The task is not queued or counted here, and the finish handler is not called.
        if (!running.get()) {
            return CompletableFuture.failedFuture(IllegalStateException("${logId}Process not running"))
        }
        val future = CompletableFuture<String>()
        // The ID is taken before queueing, so IDs follow call order, and the counter grows even if
        // put is interrupted.
        val markerId = markerCounter.incrementAndGet().toString()
        val task = CommandTask(
            command, markerId, future, parser, callback, timeout, timeoutUnit
        )
        logger.debug("${logId}[$markerId] Executing command: $command")
        try {
            commandQueue.put(task)
        } catch (e: InterruptedException) {
            failedCounter.incrementAndGet()
            Thread.currentThread().interrupt()
            future.completeExceptionally(e)
            signalOnComplete(task, error = e)
        }
        return future
    }

    private fun processCommands() {
        // The 100 ms poll timeout lets the loop notice within about that time that running has
        // turned false.
        while (running.get() || commandQueue.isNotEmpty()) {
            try {
                val task = commandQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                task.startedAt = LocalDateTime.now()
                // This is set before execution so stderr lines printed during the command carry
                // its ID.
                lastTask = task
                try {
                    val result = executeCommandInternal(task)
                    logger.trace("${logId}[${task.commandID}] Command execution completed: $result")
                    task.future.complete(result)
                    signalOnComplete(task, result = result)
                } catch (e: Exception) {
                    failedCounter.incrementAndGet()
                    logger.error("${logId}[${task.commandID}] Error executing command: ${task.command}", e)
                    task.future.completeExceptionally(e)
                    lastErrorValue = e
                    signalOnComplete(task, error = e)
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * The counters passed here are running totals at the moment of completion, not values for this
     * task.
     */
    private fun signalOnComplete(task: CommandTask, result: String? = null, error: Throwable? = null) {
        onExecuteFinishedHandler?.onExecuteFinished(
            this,
            markerCounter.get(),
            failedCounter.get(),
            task.command,
            result,
            error,
            task.queuedAt,
            task.startedAt,
            LocalDateTime.now()
        )
    }


    /**
     * Sends one command and collects its stdout lines up to its own marker. It throws on timeout,
     * process death, end of stream, interruption or a callback exception, and each of these leaves
     * unreadMarker set for the next command.
     */
    private fun executeCommandInternal(task: CommandTask): String {
        val proc = process ?: throw IllegalStateException("Process is null")
        val writer = writer ?: throw IllegalStateException("Writer is null")
        val reader = reader ?: throw IllegalStateException("Reader is null")
        // For example, commandID "7" gives "###END_OF_OUTPUT_7###".
        val marker = "###END_OF_OUTPUT_${task.commandID}###"
        val fullCommand = buildCommandWithMarker(task.command, marker)
        writer.write(fullCommand)
        writer.newLine()
        writer.flush()
        logger.trace("${logId}[${task.commandID}] Full command sent: $fullCommand")
        // If the previous command ended before its marker was read, the rest of its output is
        // still in the stream. For example, if command 3 timed out, command 4 skips lines until it
        // sees marker 3 and then collects lines until marker 4. unreadMarker is cleared only once
        // this command's own marker is read.
        var staleMarker = unreadMarker
        unreadMarker = marker
        val output = StringBuilder()
        val partialLine = StringBuilder()
        val startTime = System.nanoTime()
        // The timer starts after the command is written, so the time spent reading output counts
        // toward the limit. A zero timeout fails at the first check where any time has passed.
        val timeoutNanos = task.timeoutUnit.toNanos(task.timeout)
        while (running.get()) {
            if (System.nanoTime() - startTime > timeoutNanos) {
                logger.error("${logId}[${task.commandID}] Command execution timed out after ${task.timeout} ${task.timeoutUnit}. Received output so far: $output")
                throw TimeoutException("[${task.commandID}] Command execution timed out after ${task.timeout} ${task.timeoutUnit}")
            }
            if (!proc.isAlive) {
                logger.error(
                    "${logId}[${task.commandID}] Process terminated unexpectedly. Exit code: ${proc.exitValue()}. Received output so far: $output"
                )
                // Calling exitValue is valid here because the process is known to have ended.
                throw IOException("[${task.commandID}] Process terminated unexpectedly. Exit code: ${proc.exitValue()}")
            }
            // Polls with ready() and reads single characters instead of blocking in readLine, so
            // that the timeout and process-alive checks above run at least every 10 ms while no
            // output or only part of a line is waiting.
            if (!reader.ready()) {
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt() // Restore the interrupted status
                    logger.error("${logId}[${task.commandID}] Interrupted while reading output. Received output so far: $output", e)
                    throw IOException("[${task.commandID}] Interrupted while reading output.", e)
                }
                continue
            }
            val char = reader.read()
            if (char == -1) throw IOException("[${task.commandID}] Unexpected end of stream")
            if (char != '\n'.code) {
                partialLine.append(char.toChar())
                continue
            }
            // This handles CRLF output, so "abc\r\n" yields "abc". Text after the last newline is
            // never added to the output.
            val line = partialLine.removeSuffix("\r").toString()
            partialLine.setLength(0)
            // Because contains is used, the marker may share its line with other text, and that
            // whole line is dropped from the output.
            if (line.contains(marker)) {
                unreadMarker = null
                break
            }
            // Lines up to the marker of an earlier command that timed out or failed are its output.
            if (staleMarker != null) {
                if (line.contains(staleMarker)) staleMarker = null
                continue
            }
            // The end marker of an earlier command that timed out is not output of this one.
            if (line.startsWith("###END_OF_OUTPUT_")) continue
            // The callback runs on the command worker thread, once per line and in order, and it
            // receives null parsed data when no parser was given.
            task.callback(
                line,
                task.parser?.invoke(line)
            )
            // Every line, including the last, gets the platform line separator. A command that
            // prints nothing yields an empty string.
            output.append(line).append(System.lineSeparator())
        }
        return output.toString()
    }

    /**
     * Blocks in readLine and stops when the stream ends or running is false. After shutdown
     * begins, IOExceptions are expected and are not logged.
     */
    private fun readErrorStream() {
        try {
            val errorReader = errorReader ?: return
            while (running.get()) {
                val errorLine = errorReader.readLine() ?: break
                logger.error("${logId}${lastTask?.let { "[${it.commandID}] " } ?: ""}Error during command processing: $errorLine")
            }
        } catch (e: IOException) {
            if (running.get()) {
                logger.error("${logId}${lastTask?.let { "[${it.commandID}] " } ?: ""}Error reading error stream: ${e.message}")
            }
        }
    }

    /**
     * This is true only while the flag is set and the process is still alive.
     */
    override val isRunning: Boolean
        get() = running.get() && process?.isAlive == true

    override val lastError: Exception?
        get() = lastErrorValue

    override fun close() {
        close(5, TimeUnit.SECONDS)
    }

    @Volatile
    private var lastErrorValue: Exception? = null

    fun close(timeout: Long, timeoutUnit: TimeUnit) {
        // If the process isn't running, close only resets initialized, so calling close twice
        // returns early the second time.
        if (!running.compareAndSet(true, false)) {
            initialized.set(false)
            logger.debug("${logId}Process already stopped")
            return
        }
        logger.trace("${logId}Stopping persistent command process")
        try {
            // Queued tasks are failed and counted, but unlike failures in the worker, they don't
            // notify the finish handler.
            var task = commandQueue.poll()
            while (task != null) {
                failedCounter.incrementAndGet()
                task.future.completeExceptionally(IllegalStateException("${logId}[${task.commandID}] Process is shutting down"))
                task = commandQueue.poll()
            }
            try {
                writer?.apply {
                    // This asks the shell to exit on its own before the streams are closed and the
                    // process is destroyed.
                    write(exitCommand())
                    newLine()
                    flush()
                }
            } catch (_: IOException) {
                logger.warn("${logId}Failed to send exit command to PowerShell process")
            }
            // Each wait uses the full timeout, so together with waitFor below, close can take
            // about three times the timeout, up to 15 s with the default of 5 s.
            commandProcessor.shutdown()
            errorStreamReader.shutdown()
            try {
                if (!commandProcessor.awaitTermination(timeout, timeoutUnit)) {
                    commandProcessor.shutdownNow()
                }
                if (!errorStreamReader.awaitTermination(timeout, timeoutUnit)) {
                    errorStreamReader.shutdownNow()
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                commandProcessor.shutdownNow()
                errorStreamReader.shutdownNow()
            }
            closeQuietly(writer)
            closeQuietly(reader)
            closeQuietly(errorReader)
            // The process gets a normal destroy first and is destroyed forcibly only if it hasn't
            // exited within the timeout or if the wait is interrupted.
            process?.let { proc ->
                proc.destroy()
                try {
                    if (!proc.waitFor(timeout, timeoutUnit)) {
                        proc.destroyForcibly()
                    }
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    proc.destroyForcibly()
                }
            }
        } finally {
            // This runs in finally so start can be called again even if an earlier step threw.
            initialized.set(false)
            logger.trace("${logId}Persistent command process stopped")
        }
    }

    /**
     * Returns a pair of the commands issued and the commands failed.
     */
    override fun getStatistics() = Pair(markerCounter.get(), failedCounter.get())

    override fun getQueueSize(): Int {
        // The size covers only waiting tasks, since the worker removes a task before running it.
        return commandQueue.size
    }

    override fun onExecuteFinished(handler: PersistentCommandProcess.OnExecuteFinished?) {
        // Only one handler is kept. A new call replaces the old handler, and null removes it.
        onExecuteFinishedHandler = handler
    }

    /**
     * Returns the OS-specific command to terminate the process.
     */
    protected open fun exitCommand(): String {
        // Subclasses override this for shells that need a different exit command.
        return "exit"
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            // Only IOException is suppressed, and a null argument does nothing.
            closeable?.close()
        } catch (_: IOException) {
        }
    }
}
