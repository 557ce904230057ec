/*
 * Every call to post goes through one HttpClient, built the first time the object is used. It
 * sends the same fixed JSON body to the given URL and returns the answer text only when the status
 * is in 200..299.
 */
package ch.dorlavo.speedtest.data.shared

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Small HTTP helper on java.net.http. A connect timeout surfaces as HttpConnectTimeoutException,
 * a request timeout as HttpTimeoutException; a non-2xx answer throws IOException.
 */
object HttpHelper {

    private val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(5)
    private val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(10)

    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP, so a moved URL still yields the
     * final body.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(CONNECT_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * POSTs an empty JSON parameter object to [url] and returns the response body.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun post(url: String): String {
        // URI.create throws IllegalArgumentException for a malformed URL, which is outside the
        // declared IOException.
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(REQUEST_TIMEOUT)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"parameters\":{}}"))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            throw IOException("HTTP ${response.statusCode()} from $url")
        }
        return response.body()
    }
}
