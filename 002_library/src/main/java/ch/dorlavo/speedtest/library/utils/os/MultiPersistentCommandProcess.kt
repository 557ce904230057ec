/*
 * Fans commands out over a fixed number of child PersistentCommandProcess instances while
 * presenting itself as a single process. start builds the children through the factory, starts
 * each under a derived id and then runs the init callback on each child. Each command goes to the
 * next child handed out by the shared round-robin iterator over the processes list. Status,
 * errors, statistics and queue size are combined from all children.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.RoundRobinIterable
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * A multi-process implementation that can handle multiple PersistentCommandProcess instances
 * and distribute commands in a round-robin fashion.
 */
class MultiPersistentCommandProcess(
    private val numberOfProcesses: Int,
    private val processFactory: () -> PersistentCommandProcess
) : PersistentCommandProcess {
    
    private val logger: SpeedtestLogger by lazy {
        createSpeedtestLogger()
    }
    
    override var id: String? = null
    
    private var logId: String = ""
    
    private val processes: MutableList<PersistentCommandProcess> = mutableListOf()
    /**
     * The iterator wraps the same list that start fills later, so commands are expected only after
     * start.
     */
    private val rr = RoundRobinIterable(processes).iterator()
    
    override fun start(id: String?) {
        // A non-empty list marks the object as started, so a second start throws. close leaves the
        // list filled, so start also throws after close.
        if (processes.isNotEmpty()) {
            throw IllegalStateException("Process already started")
        }
        this.id = id
        this.logId = if (id != null) { "<${id}> " } else ""
        logger.info("${logId}Persistent command multi-process starting with $numberOfProcesses processes")
        repeat(numberOfProcesses) {
            processes.add(processFactory())
        }
        
        // Each child id is the parent id (or "default") plus a 1-based index, so id "dl" with 3
        // processes gives dl-1, dl-2 and dl-3.
        processes.forEachIndexed { index, process ->
            val id = "${id?:"default"}-${index + 1}"
            logger.debug("${logId}Starting process $id")
            process.start(id)
        }
        
        // A callback registered for this id takes precedence over the global plugin one, and it
        // runs only after every child has been started.
        val onProcessInit = PersistentCommandProcess.onProcessInit[id]
            ?: PluginRegistry.get(PluginKey.PersistentCommandProcessInit)
        onProcessInit?.let { init ->
            logger.debug("${logId}Trigger OnProcessInit callback $init for all $numberOfProcesses processes")
            processes.forEach { process ->
                init.onInit(process)
            }
            logger.debug("${logId}Trigger OnProcessInit callback $init completed")
        }
        logger.info("${logId}Persistent command multi-process started")
    }
    
    override fun executeCommand(command: String): CompletableFuture<String> {
        return executeCommandWithCallback(command, 30, TimeUnit.SECONDS)
    }
    
    override fun executeCommand(command: String, timeout: Long, timeoutUnit: TimeUnit): CompletableFuture<String> {
        // A null from the iterator makes check throw IllegalStateException instead of dispatching.
        val process: PersistentCommandProcess? = rr.next()
        check(process != null) { "No available process" }
        return process.executeCommand(command, timeout, timeoutUnit)
    }
    
    override fun executeCommandWithCallback(
        command: String,
        timeout: Long,
        timeoutUnit: TimeUnit,
        parser: ((String) -> Map<String, Any?>?)?,
        callback: (String, Map<String, Any?>?) -> Unit,
    ): CompletableFuture<String> {
        val process: PersistentCommandProcess? = rr.next()
        check(process != null) { "No available process" }
        return process.executeCommandWithCallback(command, timeout, timeoutUnit, parser, callback)
    }
    
    /**
     * True while at least one child is still running.
     */
    override val isRunning: Boolean
        get() = processes.any { it.isRunning }
    
    override val lastError: Exception?
        get() {
            // For example, two failing children give a MultiProcessException wrapping both errors,
            // while a single error is returned as it is.
            val exceptions = processes.mapNotNull { it.lastError }
            return when {
                exceptions.isEmpty() -> null
                exceptions.size == 1 -> exceptions.first()
                else -> MultiProcessException(exceptions)
            }
        }

    override fun close() {
        logger.info("${logId}Persistent command multi-process stopping all $numberOfProcesses processes")
        processes.forEach {
            it.close()
        }
    }
    
    /**
     * Adds the first and second counts of all children element by element.
     */
    override fun getStatistics(): Pair<Long, Long> =
        processes.map { it.getStatistics() }.reduce { acc, pair ->
            Pair(acc.first + pair.first, acc.second + pair.second)
        }
    override fun getQueueSize(): Int = processes.sumOf { it.getQueueSize() }
    
    /**
     * The handler is set only on children already in the list, so a call before start reaches
     * none.
     */
    override fun onExecuteFinished(handler: PersistentCommandProcess.OnExecuteFinished?) {
        processes.forEach {
            it.onExecuteFinished(handler)
        }
    }
}
