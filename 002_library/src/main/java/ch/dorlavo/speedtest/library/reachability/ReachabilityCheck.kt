package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.reachability.Reachability.Result
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Performs reachability checks to find out whether
 * - the server is reachable or not
 * - some specific ports on the server are open
 * - IPv4 and IPv6 connectivity is OK
 *
 * Usage example:
 * ```kotlin
 * // The crash report sender does nothing by default
 * ReachabilityCheck.execute(
 *     ReachabilityCheck.Configuration(
 *         dorlavoHost = "dorlavo.example.com",
 *         server = Server(5, "server_name", "sponsor_name", "server_description", URI.create("http://server.example.com/measurementServer/speedtest/upload.php")),
 *         useTls = false,
 *         publicHost = "example.com",
 *         icmpPublic = InetAddress.getByName("example.com"),
 *         icmpDorlavo = null,
 *         icmpDorlavoString = "dorlavo.example.com",
 *         dorlavoAddress = InetAddress.getByName("dorlavo.example.com"),
 *         dorlavoAddressString = null
 *     ),
 *     crashReportSender = { throwable, logs -> ... }
 * )
 * ```
 */
object ReachabilityCheck {

    /**
     * A class providing log methods
     */
    val LOGGER: SpeedtestLogger = SpeedtestLoggerFactory.getLogger(ReachabilityCheck::class.java.name)

    /**
     * Executes reachability checks according to the given [Configuration]
     * @param configuration [Configuration]
     * @param crashReportSender A callback that accepts a [Throwable] and an
     *        array of strings, which should take care of sending crash reports.
     *        The array of strings contains the exception's message and stack trace.
     *        By default it will do nothing.
     * @return [Status]
     */
    @JvmStatic
    fun execute(configuration: Configuration, crashReportSender: (Throwable, Array<String>) -> Unit = { _,_ -> }): Status {
        // Each call gets its own pool and shuts it down before returning, so no threads outlive
        // the check on the normal path.
        val executor = initExecutorService("reachability-check-%d", crashReportSender)
        val results = basicCheck(executor, configuration)
        val status = when {
            // DNS failures are checked before connectivity failures, so a mix of both is always
            // reported as a DNS status.
            results.any { it == Result.DNS_RESOLUTION_FAILED } -> {
                when {
                    // Only when every name fails is a further round of checks run to tell a local
                    // DNS problem from a general outage.
                    results.all { it == Result.DNS_RESOLUTION_FAILED } -> checkDNS(executor, configuration)
                    // Not all three failed, so the measurement server name and its port check
                    // failed while the dorlavo host name resolved.
                    results[1] == results[2] && Result.DNS_RESOLUTION_FAILED == results[1] -> Status.PARTIAL_DNS_DORLAVO
                    else -> Status.PARTIAL_DNS
                }
            }
            results.any { it == Result.IP_CONNECTIVITY_FAILED } -> {
                when {
                    results.all { it == Result.IP_CONNECTIVITY_FAILED } -> checkIP(executor, configuration)
                    // The first failing index wins: dorlavo (0), then server (1), then server ports
                    // (2), matching the list order built in basicCheck.
                    results[0] == Result.IP_CONNECTIVITY_FAILED -> Status.NO_IP_DORLAVO
                    results[1] == Result.IP_CONNECTIVITY_FAILED -> Status.NO_IP_REFSYSTEM
                    results[2] == Result.IP_CONNECTIVITY_FAILED -> Status.NO_IP_REFSYSTEM_PORTS
                    else -> Status.UNKNOWN
                }
            }
            results.any { it == Result.INVALID_CONFIGURATION } -> Status.INVALID_CONFIGURATION
            else -> Status.SUCCESS
        }
        executor.shutdownExecutorService()
        return status
    }

    /**
     * Checks the connectivity status of different IP versions according to the given [IPCheckConfiguration]
     * @param configuration [IPCheckConfiguration]
     * @param crashReportSender A callback that accepts a [Throwable] and an
     *        array of strings, which should take care of sending crash reports.
     *        The array of strings contains the exception's message and stack trace.
     *        By default it will do nothing.
     * @return [IPCheckStatus]
     */
    @JvmStatic
    fun executeIPCheck(configuration: IPCheckConfiguration, crashReportSender: (Throwable, Array<String>) -> Unit = { _,_ -> }): IPCheckStatus {
        val executor = initExecutorService("reachability-ip-check-%d", crashReportSender)
        // Plain HTTP uses port 80 and TLS uses 443.
        val port = if (!configuration.useTls) 80 else 443
        val ipV4Result = ipCheck(executor, configuration.checkpointIPv4, configuration.checkpointIPv4String, port)
        val ipV6Result = ipCheck(executor, configuration.checkpointIPv6, configuration.checkpointIPv6String, port)
        // Both checks run in parallel on the pool and must finish before their results are
        // compared.
        CompletableFuture.allOf(ipV4Result, ipV6Result).join()
        val status = when {
            // Any result other than SUCCESS, INVALID_CONFIGURATION included, counts as a failed
            // check, so UNKNOWN is never returned here.
            ipV4Result.get() == Result.SUCCESS && ipV6Result.get() == Result.SUCCESS -> IPCheckStatus.BOTH_OK
            ipV4Result.get() == Result.SUCCESS && ipV6Result.get() != Result.SUCCESS -> IPCheckStatus.IPV4_OK
            ipV4Result.get() != Result.SUCCESS && ipV6Result.get() == Result.SUCCESS -> IPCheckStatus.IPV6_OK
            else -> IPCheckStatus.BOTH_NOK
        }
        executor.shutdownExecutorService()
        return status
    }

    /**
     * The returned list is read by index in execute, so its order must stay dorlavo, server, ports.
     */
    private fun basicCheck(executor: ExecutorService, configuration: Configuration): List<Result> {
        val dorlavoResult = CompletableFuture.supplyAsync({ Reachability.urlIsReachable(configuration.dorlavoHost, if (!configuration.useTls) 80 else 443) }, executor)
        val serverResult = CompletableFuture.supplyAsync({ Reachability.serverIsReachable(configuration.server, if (!configuration.useTls) 80 else 443) }, executor)
        val serverPortsResult = CompletableFuture.supplyAsync({ Reachability.randomServerTestPortIsReachable(configuration.server, configuration.useTls) }, executor)
        // Waiting on all futures first means the get() calls below return at once; a task that
        // threw surfaces here as a CompletionException.
        CompletableFuture.allOf(dorlavoResult, serverResult, serverPortsResult).join()
        LOGGER.trace("ReachabilityService.basicCheck() results: dorlavo=${dorlavoResult.get()}, server=${serverResult.get()}, ports=${serverPortsResult.get()}")
        return listOf(dorlavoResult.get(), serverResult.get(), serverPortsResult.get())
    }

    private fun checkDNS(executor: ExecutorService, configuration: Configuration): Status {
        val googleResult = CompletableFuture.supplyAsync({ Reachability.urlIsReachable(configuration.publicHost) }, executor)
        val icmpDorlavoResult = CompletableFuture.supplyAsync({
            Reachability.hostIsIcmpReachable(configuration.icmpDorlavoString ?: configuration.icmpDorlavo?.hostAddress.toString())
        }, executor)
        val icmpPublicResult = CompletableFuture.supplyAsync({
            Reachability.hostIsIcmpReachable(configuration.icmpPublicString ?: configuration.icmpPublic?.hostAddress.toString())
        }, executor)
        val dorlavoAddressResult = CompletableFuture.supplyAsync({
            // A configured name drives this check; without one, dorlavoAddress is checked. With
            // neither, the result is INVALID_CONFIGURATION.
            configuration.dorlavoAddressString?.let {
                // Falls back to the configured address if the name cannot be resolved
                try {
                    InetAddress.getByName(it)
                } catch (e: Throwable) {
                    configuration.dorlavoAddress
                }?.let {
                    Reachability.addressIsReachable(it)
                }
            } ?: configuration.dorlavoAddress?.let { Reachability.addressIsReachable(it) } ?: Result.INVALID_CONFIGURATION
        }, executor)
        CompletableFuture.allOf(googleResult, icmpDorlavoResult, icmpPublicResult, dorlavoAddressResult).join()
        LOGGER.trace("ReachabilityCheck.checkDNS() results: google=${googleResult.get()}, icmpDorlavo=${icmpDorlavoResult.get()}, icmpPublic=${icmpPublicResult.get()}, dorlavoAddress=${dorlavoAddressResult.get()}")
        val google = Result.SUCCESS == googleResult.get()
        // One successful ping, to either the dorlavo or the public host, counts as ICMP working.
        val icmp = icmpDorlavoResult.get() == Result.SUCCESS || icmpPublicResult.get() == Result.SUCCESS
        val dorlavo = dorlavoAddressResult.get() == Result.SUCCESS
        return when {
            google -> {
                when {
                    // Reaching the public host alone is not enough to report working internet; the
                    // ping or the direct dorlavo address check must also succeed.
                    !icmp && !dorlavo -> Status.NO_DNS_NO_INTERNET_PUB_REACHABLE
                    else -> Status.NO_DNS_INTERNET_OK_PUB_REACHABLE
                }
            }
            else -> {
                when {
                    !icmp && !dorlavo -> Status.NO_DNS_NO_INTERNET_PUB_UNREACHABLE
                    else -> Status.NO_DNS_INTERNET_OK_PUB_UNREACHABLE
                }
            }
        }
    }

    private fun checkIP(executor: ExecutorService, configuration: Configuration): Status {
        val googleResult = CompletableFuture.supplyAsync({ Reachability.urlIsReachable(configuration.publicHost) }, executor)
        // get() blocks until the single check completes, so no separate join is needed.
        LOGGER.trace("ReachabilityService.checkIP() result: ${googleResult.get()}")
        return when(googleResult.get()) {
            Result.SUCCESS -> Status.NO_IP_ALL_PUB_REACHABLE
            else -> Status.NO_IP_ALL_PUB_UNREACHABLE
        }
    }

    /**
     * The address takes precedence over the name. With both null the result is
     * INVALID_CONFIGURATION, not an exception.
     */
    private fun ipCheck(executor: ExecutorService, address: InetAddress?, addressString: String?, port: Int): CompletableFuture<Result?> {
        return CompletableFuture.supplyAsync({
            address?.let {
                Reachability.addressIsReachable(it, port)
            } ?: addressString?.let {
                Reachability.urlIsReachable(it, port)
            } ?: Result.INVALID_CONFIGURATION
        }, executor)
    }

    private fun initExecutorService(nameFormat: String, crashReportSender: (Throwable, Array<String>) -> Unit = { _,_ -> }): ExecutorService {
        // Four threads let the four parallel checks in checkDNS run at the same time. A null
        // daemon flag and priority keep the default factory's non-daemon, normal-priority threads.
        // Exceptions thrown inside supplyAsync tasks are captured by their futures and never reach
        // the uncaught handler.
        return Executors.newFixedThreadPool(4, createThreadFactory(nameFormat, daemon = null, priority = null, uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
            logAndSend(t, e, crashReportSender)
        }))
    }

    private fun logAndSend(t: Thread, e: Throwable, crashReportSender: (Throwable, Array<String>) -> Unit = { _,_ -> }) {
        val message = "Uncaught exception on thread '%s' (id=%s, prio=%d). State was %s. Message was: %s".format(
            t.name,
            t.id,
            t.priority,
            t.state,
            e.message
        )
        // The StringWriter collects the printed trace, and its toString() is embedded in the text.
        val stackTrace = "StackTrace: ${StringWriter().apply { e.printStackTrace(PrintWriter(this)) }}"
        LOGGER.error(message, e)
        LOGGER.debug(stackTrace)
        // The sender receives the raw throwable plus two strings: the formatted message first,
        // then the stack trace.
        crashReportSender(e, arrayOf(message, stackTrace))
    }

    private fun createThreadFactory(
        nameFormat: String?,
        daemon: Boolean?,
        priority: Int?,
        uncaughtExceptionHandler: Thread.UncaughtExceptionHandler?
    ): ThreadFactory {
        val backingThreadFactory = Executors.defaultThreadFactory()
        // The counter is only needed when threads are named. With "reachability-check-%d" the
        // threads become reachability-check-0, reachability-check-1, and so on.
        val count = if (nameFormat != null) AtomicLong(0) else null
        return ThreadFactory { runnable ->
            val thread = backingThreadFactory.newThread(runnable)
            nameFormat?.let {
                // Locale.ROOT keeps the number in ASCII digits whatever the device locale is.
                thread.name = String.format(Locale.ROOT, it, count!!.getAndIncrement())
            }
            daemon?.let {
                thread.isDaemon = it
            }
            priority?.let {
                thread.priority = it
            }
            uncaughtExceptionHandler?.let {
                thread.uncaughtExceptionHandler = it
            }
            thread
        }
    }

    /**
     * Waits at most one second for running tasks to finish. The finally block then always calls
     * shutdownNow, which interrupts anything still running.
     */
    fun ExecutorService.shutdownExecutorService() {
        shutdown()
        // Callers only shut down after joining all their futures, so normally nothing is left to
        // wait for.
        try {
            awaitTermination(1, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            LOGGER.error("Problem while waiting for async scheduler termination.", e)
        } finally {
            shutdownNow()
            LOGGER.info("Executor is shutting down now.")
        }
    }

    /**
     * A class providing all required values to perform reachability checks
     */
    data class Configuration(
        val dorlavoHost: String,
        val server: Server,
        val useTls: Boolean,
        val publicHost: String,
        val icmpPublic: InetAddress? = null,
        val icmpPublicString: String? = null,
        val icmpDorlavo: InetAddress? = null,
        val icmpDorlavoString: String? = null,
        val dorlavoAddress: InetAddress? = null,
        val dorlavoAddressString: String? = null
    ) {
        init {
            // These checks run only when JVM assertions are enabled. Otherwise a configuration
            // with both forms null is accepted, and checkDNS passes the string "null" to the ICMP
            // check.
            assert(icmpPublic != null || icmpPublicString != null)
            assert(icmpDorlavo != null || icmpDorlavoString != null)
            assert(dorlavoAddress != null || dorlavoAddressString != null)
        }
    }

    /**
     * A class providing all required values to perform IP connectivity checks
     */
    data class IPCheckConfiguration(
        val checkpointIPv4: InetAddress? = null,
        val checkpointIPv4String: String? = null,
        val checkpointIPv6: InetAddress? = null,
        val checkpointIPv6String: String? = null,
        val useTls: Boolean
    ) {
        init {
            // As in Configuration, these checks only run with assertions enabled. Both forms null
            // leads to INVALID_CONFIGURATION in ipCheck.
            assert(checkpointIPv4 != null || checkpointIPv4String != null)
            assert(checkpointIPv6 != null || checkpointIPv6String != null)
        }
    }

    /**
     * A class wrapping the general checks' results to an indicative status
     */
    enum class Status {

        /**
         * Indicates that something went wrong and that the reason is unknown
         */
        UNKNOWN,

        /**
         * Indicates that everything went OK.
         */
        SUCCESS,

        /**
         * Indicates a problem with the IP connectivity. This can either mean
         * that the DorlaVo, Server or random ports on the server are unreachable.
         */
        IP_CONNECTIVITY_FAILED,

        /**
         * Indicates a problem with the configuration. Check if you set the correct values.
         */
        INVALID_CONFIGURATION,

        /**
         * Indicates that the name cannot be resolved. There is neither a working
         * internet connection, nor the DorlaVo is reachable. The public host is reachable.
         */
        NO_DNS_NO_INTERNET_PUB_REACHABLE,

        /**
         * Indicates that the name cannot be resolved. There is neither a working
         * internet connection, nor the DorlaVo is reachable. The public host is not reachable either.
         */
        NO_DNS_NO_INTERNET_PUB_UNREACHABLE,

        /**
         * Indicates that the name cannot be resolved. There is a working internet connection
         * or the DorlaVo is reachable. The public host is reachable.
         */
        NO_DNS_INTERNET_OK_PUB_REACHABLE,

        /**
         * Indicates that the name cannot be resolved. There is a working internet connection
         * or the DorlaVo is reachable, but the public host is not reachable.
         */
        NO_DNS_INTERNET_OK_PUB_UNREACHABLE,

        /**
         * Indicates that some, but not all, names are not resolvable
         */
        PARTIAL_DNS,

        /**
         * Indicates that only the measurement server's name is not resolvable,
         * while the DorlaVo's name is
         */
        PARTIAL_DNS_DORLAVO,

        /**
         * Indicates that neither the measurement server nor the DorlaVo are reachable,
         * while the public host is reachable
         */
        NO_IP_ALL_PUB_REACHABLE,

        /**
         * Indicates that neither the measurement server nor the DorlaVo are reachable.
         * Even the public host is not reachable, which indicates that there is
         * actually no working internet connection
         */
        NO_IP_ALL_PUB_UNREACHABLE,

        /**
         * Indicates that the DorlaVo is not reachable, but the measurement server seems
         * to be fine
         */
        NO_IP_DORLAVO,

        /**
         * Indicates that the measurement server is not reachable
         */
        NO_IP_REFSYSTEM,

        /**
         * Indicates that some typical measurement server ports are not reachable
         */
        NO_IP_REFSYSTEM_PORTS
    }

    /**
     * A class wrapping the IP connectivity check result to an indicative status
     */
    enum class IPCheckStatus {

        /**
         * Indicates that something went wrong and that the reason is unknown
         */
        UNKNOWN,

        /**
         * Indicates that the public IPv4 address seems to be reachable, while the public
         * IPv6 address is not reachable.
         */
        IPV4_OK,

        /**
         * Indicates that the public IPv6 address seems to be reachable, while the public
         * IPv4 address is not reachable.
         */
        IPV6_OK,

        /**
         * Indicates that both, the public IPv6 and IPv4 address, seem to be reachable.
         */
        BOTH_OK,

        /**
         * Indicates that both, the public IPv6 and IPv4 address, are not reachable.
         */
        BOTH_NOK
    }
}
