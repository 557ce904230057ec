/*
 * Runs shell commands one at a time on a single background worker, each as a fresh OS process
 * rather than one long-lived shell. Callers queue a CommandTask through executeCommandWithCallback
 * and get a CompletableFuture back. The worker loop started by start() takes tasks from the queue,
 * runs each on a daemon thread bounded by the task's timeout, and feeds every stdout line to the
 * callback. It completes the future and then notifies the optional OnExecuteFinished listener.
 * start() must come before any command; close() fails queued tasks, stops the worker and allows a
 * later start().
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class FallbackPersistentCommandProcess : PersistentCommandProcess {
    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    // Queue to hold commands to be executed
    private val commandQueue = LinkedBlockingQueue<CommandTask>()

    // ExecutorService to manage command execution
    private var commandProcessor = Executors.newSingleThreadExecutor()

    /**
     * Set by start() and cleared by close(); while true new commands are accepted, and the worker
     * loop keeps polling even after the queue empties.
     */
    private val running = AtomicBoolean(false)

    // Flag to track if the process has been initialized
    private val initialized = AtomicBoolean(false)

    override var id: String? = null

    private var logId: String = ""

    /**
     * Counts every command handed to the queue, including one whose put is interrupted, so it is
     * the total of submissions rather than of completed runs.
     */
    private val markerCounter = AtomicLong(0)
    /**
     * Counts failures both from interrupted queueing and from any exception while running a
     * command, timeouts included.
     */
    private val failedCounter = AtomicLong(0)
    private var onExecuteFinished: PersistentCommandProcess.OnExecuteFinished? = null

    // Last error that occurred while executing a command
    @Volatile
    override var lastError: Exception? = null
        private set

    override fun start(id: String?) {
        // Only one start is allowed until close() resets this flag in its finally block; a second
        // start without close throws.
        if (!initialized.compareAndSet(false, true)) {
            throw IllegalStateException("Non-persistent process already started")
        }

        this.id = id
        // For an id of "probe", log lines are prefixed with "<probe> "; without an id there is no
        // prefix.
        this.logId = if (id != null) "<$id> " else ""

        running.set(true)

        // Submit the command processing loop; close shuts the executor down, so a start after
        // close gets a new one.
        if (commandProcessor.isShutdown) commandProcessor = Executors.newSingleThreadExecutor()
        commandProcessor.submit { processCommands() }

        logger.debug(logId + "Non-persistent command process started")
    }

    override fun executeCommand(command: String): CompletableFuture<String> {
        // Uses a fixed 30-second timeout.
        return executeCommandWithCallback(
            command = command,
            timeout = 30,
            timeoutUnit = TimeUnit.SECONDS
        )
    }

    override fun executeCommand(
        command: String,
        timeout: Long,
        timeoutUnit: TimeUnit,
    ): CompletableFuture<String> {
        return executeCommandWithCallback(
            command = command,
            parser = null,
            timeout = timeout,
            timeoutUnit = timeoutUnit,
            callback = PersistentCommandProcess.defaultPersistentLineCallback,
        )
    }

    override fun executeCommandWithCallback(
        command: String,
        timeout: Long,
        timeoutUnit: TimeUnit,
        parser: ((String) -> Map<String, Any?>?)?,
        callback: (String, Map<String, Any?>?) -> Unit,
    ): CompletableFuture<String> {
        // Before start or after close no worker takes the task, so this returns a failed future.
        if (!running.get()) {
            return CompletableFuture.failedFuture(IllegalStateException(logId + "Non-persistent process not running"))
        }
        val future = CompletableFuture<String>()
        val queuedAt = LocalDateTime.now()

        val task = CommandTask(command, future, parser, callback, timeout, timeoutUnit, queuedAt)
        logger.debug(logId + "Executing command: $command")

        try {
            // The counter is incremented before put, so signalOnComplete below already sees this
            // submission even when queueing fails.
            markerCounter.incrementAndGet()
            commandQueue.put(task)
        } catch (e: InterruptedException) {
            failedCounter.incrementAndGet()

            // Restores the interrupt flag that put cleared, so the caller's thread still sees it.
            Thread.currentThread().interrupt()
            future.completeExceptionally(e)
            signalOnComplete(task, error = e)
        }

        return future
    }

    private fun processCommands() {
        // Keeps draining queued tasks after running turns false, so commands accepted before
        // close() are still executed rather than dropped.
        while (running.get() || commandQueue.isNotEmpty()) {
            try {
                // The 100 ms poll lets the loop re-check running instead of blocking forever on an
                // empty queue.
                val task = commandQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                lastTask = task

                try {
                    val commandParts = buildArguments(task.command)

                    // Create the process
                    task.startedAt = LocalDateTime.now()
                    // Runs on its own daemon thread so that the task's timeout applies. At the timeout
                    // that thread is interrupted and the command fails with a TimeoutException.
                    val runner = FutureTask {
                        OsCommandTask(
                            commandParts.first(),
                            *commandParts.drop(1).toTypedArray()
                        ).apply {
                            // Forces an English locale for the child process, so parsers see its
                            // output in English.
                            environment["LANG"] = "EN"
                            setUseSingleProcess(false)
                            execute()
                        }
                            .stdoutLines.toList()
                    }
                    // If the command outlives the timeout, runner.get throws TimeoutException and
                    // the worker moves on. The finally block's cancel(true) then interrupts this
                    // thread; on a runner that already finished it has no effect.
                    Thread(runner).apply { isDaemon = true }.start()
                    val resultList = try {
                        runner.get(task.timeout, task.timeoutUnit)
                    } catch (e: ExecutionException) {
                        // Unwraps the exception thrown inside the runner, so the future and
                        // lastError carry the real cause rather than the ExecutionException
                        // wrapper.
                        throw e.cause ?: e
                    } finally {
                        runner.cancel(true)
                    }

                    resultList.forEach {
                        // Every stdout line reaches the callback together with the parser's map
                        // for that line, or null when no parser was given.
                        task.callback(it, task.parser?.invoke(it))
                    }

                    // Get the result and trim it
                    val result = resultList.joinToString("\n") {
                        it.trim()
                    }.trim()
                    logger.trace(logId + "Command execution completed: $result")

                    // Complete the future and call onComplete
                    task.future.complete(result)
                    signalOnComplete(task, result = result)
                } catch (e: Exception) {
                    failedCounter.incrementAndGet()
                    logger.error(logId + "Error executing command: ${task.command}", e)
                    task.future.completeExceptionally(e)
                    // Store the last error
                    lastError = e
                    signalOnComplete(task, error = e)
                }
            } catch (e: InterruptedException) {
                // Only an interrupt during the queue poll reaches here; the loop ends with the
                // interrupt flag restored.
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    private fun buildArguments(command: String): List<String> {
        // Splits on each single space, so doubled spaces produce empty arguments and quoted
        // arguments are not kept together.
        val commandParts = command.split(" ")

        // On Windows, leading tokens that OsCommandTask treats as wrapper parameters stay
        // separate, and the rest of the command is rejoined into one argument. For example, tokens
        // W1 W2 x y, where only W1 and W2 are wrapper parameters, become [W1, W2, "x y"].
        if (GetSystemInfo.collect(false) is SystemInfoWindows) {
            if (commandParts.firstOrNull()?.let { OsCommandTask.isProcessWrapperParameter(it) } == true) {
                val argumentList = mutableListOf<String>()
                var indexFound = 0
                for (index in commandParts.indices) {
                    if (!OsCommandTask.isProcessWrapperParameter(commandParts[index])) {
                        indexFound = index
                        break
                    }
                    argumentList.add(commandParts[index])
                }
                argumentList.add(commandParts.subList(indexFound, commandParts.size).joinToString(" "))
                return argumentList
            }
        }
        return commandParts
    }

    private fun signalOnComplete(
        task: CommandTask,
        result: String? = null,
        error: Throwable? = null
    ) {
        // executionNumber is the submission count when the task finishes, not this task's own
        // position, since later submissions may already have raised it.
        onExecuteFinished?.onExecuteFinished(
            process = this,
            executionNumber = markerCounter.get(),
            totalFailures = failedCounter.get(),
            command = task.command,
            result = result,
            error = error,
            queuedAt = task.queuedAt,
            startedAt = task.startedAt,
            endedAt = LocalDateTime.now()
        )
    }

    override val isRunning: Boolean
        get() = running.get()

    override fun close() {
        close(5, TimeUnit.SECONDS)
    }

    /**
     * Queued tasks are failed first and only then is running cleared, so the worker does not pick
     * them up. A task that is running at that moment is left to finish until the executor is shut
     * down.
     */
    fun close(timeout: Long, timeoutUnit: TimeUnit) {
        logger.trace(logId + "Stopping Non-persistent command process")

        try {
            // Complete all pending futures with an exception
            var task = commandQueue.poll()
            while (task != null) {
                task.future.completeExceptionally(
                    IllegalStateException(logId + "Non-persistent process is shutting down"),
                )
                task = commandQueue.poll()
            }

            // Let the processing loop end
            running.set(false)

            // Shutdown the command processor
            commandProcessor.shutdown()

            // Wait for the command processor to terminate
            try {
                if (!commandProcessor.awaitTermination(timeout, timeoutUnit)) {
                    // Interrupts the worker when it does not stop within the timeout; the default
                    // is 5 seconds via close().
                    commandProcessor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                commandProcessor.shutdownNow()
            }
        } finally {
            // Mark as not initialized
            initialized.set(false)

            logger.trace(logId + "Non-persistent command process stopped")
        }
    }

    /**
     * Returns (commands submitted, commands failed).
     */
    override fun getStatistics(): Pair<Long, Long> = markerCounter.get() to failedCounter.get()

    override fun getQueueSize(): Int = commandQueue.size

    override fun onExecuteFinished(handler: PersistentCommandProcess.OnExecuteFinished?) {
        this.onExecuteFinished = handler
    }

    // Data class to hold command information
    private data class CommandTask(
        val command: String,
        val future: CompletableFuture<String>,
        val parser: ((String) -> Map<String, Any?>?)?,
        val callback: (String, Map<String, Any?>?) -> Unit,
        val timeout: Long,
        val timeoutUnit: TimeUnit,
        val queuedAt: LocalDateTime = LocalDateTime.now(),
        var startedAt: LocalDateTime? = null,
    )

    /**
     * Holds the task the worker most recently took from the queue.
     */
    @Volatile
    private var lastTask: CommandTask? = null
}
