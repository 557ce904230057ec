/*
 * Keeps a cached list of strings, fetched as a JSON array from an HTTP endpoint, and refetches it
 * when it is missing, empty or older than maxAge. Both public getters go through getDnsListAsync,
 * which calls fetchDnsList only when the cache is stale. fetchDnsList shares one
 * CompletableDeferred so that a caller arriving during an active fetch awaits it instead of
 * issuing a second request. IO errors, invalid endpoints and unsuccessful or non-JSON responses
 * yield an empty list, which is retried on the next call. close releases the HTTP client's threads
 * and connections.
 */
package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import tools.jackson.module.kotlin.readValue

import java.io.IOException
import java.time.LocalDateTime
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.toJavaDuration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class DnsListService(
        private val ioDispatcher: CoroutineContext = Dispatchers.IO,
        private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
) : AutoCloseable {

    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    private val executor = Executors.newCachedThreadPool()
    private val executorDispatcher = executor.asCoroutineDispatcher()

    /**
     * Clearing lastUpdate forces the next getter call to refetch from the new endpoint.
     */
    var endpoint: String = DEFAULT_ENDPOINT
        set(value) {
            field = value
            lastUpdate = null
        }

    /**
     * Clearing lastUpdate forces a refetch, so a shorter age takes effect immediately.
     */
    var maxAge: Duration = defaultMaxAge
        set(value) {
            field = value
            lastUpdate = null
        }

    /**
     * Null means nothing has been fetched since construction or since endpoint or maxAge last
     * changed.
     */
    private var lastUpdate: LocalDateTime? = null
    private var dnsList: List<String> = listOf()
    /**
     * Holds the deferred of the current or most recent fetch; concurrent callers await it while it
     * is active.
     */
    private var completable: CompletableDeferred<List<String>>? = null

    /**
     * The 10 s call timeout covers the whole request, so it ends a call before the 15 s read or
     * write limits can.
     */
    private val client = OkHttpClient.Builder()
            .callTimeout(java.time.Duration.ofSeconds(10))
            .readTimeout(java.time.Duration.ofSeconds(15))
            .writeTimeout(java.time.Duration.ofSeconds(15))
            .build()


    /**
     * Blocks the calling thread until the cached or freshly fetched list is available.
     */
    fun getDnsListSync(): List<String> {
        return runBlocking {
            getDnsListAsync()
        }
    }

    suspend fun getDnsListAsync(): List<String> {
        // With maxAge at 1 hour, an update 61 minutes ago triggers a refetch and one 59 minutes
        // ago does not; an empty list always triggers one.
        if (lastUpdate == null || java.time.Duration.between(lastUpdate, LocalDateTime.now()) > maxAge.toJavaDuration() || dnsList.isEmpty()) {
            dnsList = fetchDnsList()
            lastUpdate = LocalDateTime.now()
        }

        return dnsList
    }

    /**
     * Shuts down both executors, evicts pooled connections and closes the response cache if one is
     * configured; cache close errors are only logged.
     */
    override fun close() {
        shutdownExecutorService(executor)
        shutdownExecutorService(client.dispatcher.executorService)
        client.connectionPool.evictAll()
        client.cache?.let {
            try {
                it.close()
            } catch (e: IOException) {
                logger.warn(e.message, e)
            }
        }
    }

    /**
     * Runs on ioDispatcher because execute() blocks. Every return@withContext still passes through
     * the trailing also, so waiting callers receive the empty list on failure too.
     */
    private suspend fun fetchDnsList(): List<String> = withContext(ioDispatcher) {
        // Reuses the in-flight fetch instead of sending a second request.
        if (completable != null && completable?.isActive == true) {
            logger.trace("DNS list is already being fetched, waiting for completion")
            completable!!.await()
        } else {
            logger.trace("Fetching DNS list from $endpoint")
            completable = CompletableDeferred()

            // The try yields either a Response or an empty List; the also block returns a List at
            // once, so the cast applies only to a real Response.
            val response = try {
                val httpUrl = this@DnsListService.httpUrl
                httpUrl?.let { response(it) } ?: run {
                    logger.warn("Couldnt fetch DNS list, invalid endpoint: $endpoint")
                    listOf<String>()
                }
            } catch (e: IOException) {
                logger.warn("Failed to fetch DNS list: ${e.message}", e)
                listOf<String>()
            }.also {
                // No response could be obtained, the empty list is the result
                if (it is List<*>) {
                    return@withContext it as List<String>
                }
            } as Response

            // Handle network layer errors
            if (!response.isSuccessful || response.body == null || !response.headers("Content-Type").any { it.lowercase().contains("json") }) {
                // Reached for a non-2xx status, a missing body or no Content-Type header
                // containing json.
                logger.error("Error while receiving the result, request was not successful")
                response.body?.close()
                return@withContext listOf<String>()
            }

            val result = try {
                // Reads the body off the IO dispatcher; the finally below closes it whether or not
                // reading succeeds.
                withContext(defaultDispatcher) {
                    response.body?.string()
                }
            } catch (e: IOException) {
                logger.error("Exception while receiving the result", e)
                null
            } finally {
                response.body?.close()
            }

            // Handle upper layer errors
            if (result == null) {
                logger.error("Error while receiving the result, response body is null")
                return@withContext listOf<String>()
            }

            logger.trace("Received DNS list: $result")

            try {
                withContext(defaultDispatcher) {
                    // Expects a JSON array of strings.
                    jsonMapper().readValue<List<String>>(result)
                }
            } catch (e: IOException) {
                logger.warn("Exception while parsing the result", e.fillInStackTrace())
                listOf<String>()
            }
        }
    }.also { completable?.complete(it) }

    /**
     * Null when endpoint is not a valid http or https URL.
     */
    private val httpUrl: HttpUrl?
        private get() = endpoint.toHttpUrlOrNull()

    /**
     * Executes synchronously and throws IOException on network failure; the caller must close the
     * returned body.
     */
    private fun response(httpUrl: HttpUrl): Response {
        return client.newCall(Request.Builder()
                .url(httpUrl)
                .header("Accept", "application/json")
                .header("Host", httpUrl.host)
                .build())
                .execute()
    }

    /**
     * Waits up to one second for running tasks, then forces shutdown either way; failures are
     * logged, never thrown.
     */
    private fun shutdownExecutorService(service: ExecutorService) {
        try {
            service.shutdown()
            try {
                service.awaitTermination(1, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                logger.error("Problem while waiting for async scheduler termination.", e)
            } finally {
                service.shutdownNow()
                logger.info("Executor is shutting down now.")
            }
        } catch (e: Throwable) {
            logger.error("Failed to shutdown Executor.", e)
        }
    }

    companion object {
        const val DEFAULT_ENDPOINT = "https://dns-list.example/services/export/exportDynamicDns/list"
        val defaultMaxAge = 1.hours
    }
}
