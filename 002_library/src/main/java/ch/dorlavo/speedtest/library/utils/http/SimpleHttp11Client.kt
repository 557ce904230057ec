/*
 * Sends a single HTTP/1.1 request over a new plain or TLS socket and turns the text reply into a
 * status, headers and a body. RequestBuilder fills one mutable Request, and build rejects it when
 * no address is set. call then picks the socket factory, sets the socket options and connects. It
 * writes the request line, a Host header when none is given, the headers, a Content-Length and the
 * body, then reads lines until the stream ends. That text goes into Response, whose constructor
 * parses it, and call hands the response to the request's onDone callback before returning it.
 */
package ch.dorlavo.speedtest.library.utils.http

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper
import tools.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.URI
import java.nio.charset.Charset
import javax.net.SocketFactory
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SimpleHttp11Client {

    /**
     * Created on first use, which is the first debug log written by call.
     */
    private val logger: SpeedtestLogger by lazy {
        SpeedtestLoggerFactory.getLogger(SimpleHttp11Client::class.java.name)
    }

    enum class Method {
        GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
    }

    /**
     * Called by call with the finished response, on the calling thread and before call returns; an
     * exception thrown here propagates out of call.
     */
    fun interface OnDone {
        fun accept(response: Response)
    }

    /**
     * Holds everything call needs for one exchange, with mutable fields so RequestBuilder can fill
     * it step by step. soTimeoutSeconds is multiplied by 1000 for the socket, and a null
     * soLingerSeconds or tcpNoDelay leaves that socket option unchanged.
     */
    data class Request(
        internal var address: InetSocketAddress? = null,
        internal var method: Method = Method.GET,
        internal var path: String = "/",
        internal var secure: Boolean = false,

        internal var headers: MutableMap<String, String> = mutableMapOf(),
        internal var queryParameters: MutableMap<String, String> = mutableMapOf(),

        internal var body: String? = null,

        internal var onDone: OnDone = OnDone { },

        // Socket options:
        internal var soTimeoutSeconds: Int = 3,
        internal var soLingerSeconds: Int? = null,
        internal var tcpNoDelay: Boolean? = null,

        // Socket, SSL Socket and TLS parameters:
        internal var socketFactory: SocketFactory = SocketFactory.getDefault(),
        internal var sslSocketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
        internal var sslParameters: SSLParameters? = null,
        internal var doStartSSLHandshake: Boolean = false,
    )

    /**
     * Wraps one Request, and every setter changes it and returns the builder, so the last setter
     * for a field wins. For example, withPath after connectToURI replaces the URI's path, and
     * connectToURI after useSecureConnection resets secure from the scheme.
     */
    class RequestBuilder {

        private val request = Request()

        fun connectToInetSocketAddress(address: InetSocketAddress): RequestBuilder {
            request.address = address
            return this
        }

        fun connectToInetAddressAndPort(address: InetAddress, port: Int): RequestBuilder {
            request.address = InetSocketAddress(address, port)
            return this
        }

        fun connectToURI(uri: URI): RequestBuilder {
            // Resolves the host right away, so DNS failures are thrown here and not in call().
            // Without a port in the URI, the scheme's default port is used.
            val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
            return connectToInetAddressAndPort(InetAddress.getByName(uri.host), port).apply {
                // A URI without a path gives an empty string here, which call turns into "/".
                request.path = uri.path
                // The raw query is split on '&' and each part at its first '=': "a=1&b" maps a to
                // "1" and b to "". Values stay percent-encoded as in the URI, and a repeated key
                // keeps its last value.
                uri.rawQuery?.split("&")?.forEach { request.queryParameters[it.substringBefore("=")] = it.substringAfter("=", "") }
                // Any scheme containing "https" counts as secure, while other schemes, or none,
                // give a plain socket.
                request.secure = uri.scheme?.contains("https") ?: false
            }
        }

        fun connectToURIString(uri: String): RequestBuilder {
            // URI.create throws IllegalArgumentException for a malformed string.
            return connectToURI(URI.create(uri))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun usingMethod(method: Method = Method.GET): RequestBuilder {
            request.method = method
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun useSecureConnection(secure: Boolean = true): RequestBuilder {
            request.secure = secure
            return this
        }

        fun useSocketFactory(socketFactory: SocketFactory): RequestBuilder {
            request.socketFactory = socketFactory
            return this
        }

        fun useSSLSocketFactory(sslSocketFactory: SSLSocketFactory): RequestBuilder {
            request.sslSocketFactory = sslSocketFactory
            return this
        }

        fun withSSLParameters(sslParameters: SSLParameters): RequestBuilder {
            request.sslParameters = sslParameters
            return this
        }

        // Without this, handshake errors surface from the first write instead of from an explicit
        // startHandshake.
        fun withStartSSLHandshake(): RequestBuilder {
            request.doStartSSLHandshake = true
            return this
        }

        fun withDontStartSSLHandshake(): RequestBuilder {
            request.doStartSSLHandshake = false
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun withPath(path: String = "/"): RequestBuilder {
            request.path = path
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun addHeaders(vararg headers: Pair<String, String>): RequestBuilder {
            request.headers.putAll(headers)
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun setHeaders(vararg headers: Pair<String, String>): RequestBuilder {
            request.headers.clear()
            request.headers.putAll(headers)
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun addQueryParameters(vararg queryParameters: Pair<String, String>): RequestBuilder {
            request.queryParameters.putAll(queryParameters)
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun setQueryParameters(vararg queryParameters: Pair<String, String>): RequestBuilder {
            request.queryParameters.clear()
            request.queryParameters.putAll(queryParameters)
            return this
        }

        // A null body sends neither a body nor a Content-Length header.
        fun withBody(body: String? = null): RequestBuilder {
            request.body = body
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun onDone(onDone: OnDone = OnDone { }): RequestBuilder {
            request.onDone = onDone
            return this
        }

        @Suppress("unused")
        fun withSoTimeoutSeconds(soTimeoutSeconds: Int = 3): RequestBuilder {
            request.soTimeoutSeconds = soTimeoutSeconds
            return this
        }

        @Suppress("unused")
        fun withSoLingerSeconds(soLingerSeconds: Int? = null): RequestBuilder {
            request.soLingerSeconds = soLingerSeconds
            return this
        }

        @Suppress("unused")
        fun withTcpNoDelay(tcpNoDelay: Boolean? = null): RequestBuilder {
            request.tcpNoDelay = tcpNoDelay
            return this
        }

        @Throws(SocketException::class)
        fun build(): Request {
            return request.also {
                if (request.address == null) throw SocketException("Address not set. Can't build a valid Request!")
            }
        }

    }

    /**
     * Holds the raw text read by call, or null when nothing was read, plus any exception from
     * closing the socket. Parsing runs in init, so the status, headers and body are fixed once the
     * object exists.
     */
    class Response(val rawResult: String? = null, val failure: Throwable? = null) {
        var protocol: String? = null
            private set
        var resultCode: Int? = null
            private set
        var resultMessage: String? = null
            private set
        val headers: MutableMap<String, String> = mutableMapOf()
        var body: String? = null
            private set

        init {
            parseRawResponse()
        }

        /**
         * True only for a parsed code from 200 to 299: 204 gives true, 302 gives false, and a
         * missing or non-numeric code gives false.
         */
        fun isSuccessful() = resultCode?.let { it in 200..299 } ?: false

        /**
         * Returns null when there is no body, without using fallback, and returns fallback when
         * Jackson fails. A new mapper is made on each call when none is given. The logger is
         * looked up here because a public inline function can't reach the private logger field.
         */
        inline fun <reified T: Any> getJsonResult(fallback: T? = null, objectMapper: ObjectMapper? = null): T? {
            return try {
                val jsonBody = body ?: return null
                val mapper = objectMapper ?: jacksonObjectMapper()
                mapper.readValue<T>(jsonBody)
            } catch (e: Exception) {
                SpeedtestLoggerFactory.getLogger(SimpleHttp11Client::class.java.name)
                    .error("Couldn't parse ${T::class.java} from json:\n$body", e)
                fallback
            }
        }

        private fun parseRawResponse() {
            rawResult ?: return
            // call builds the raw text with a newline before every line, so the first element is
            // empty and the loop below drops it.
            var lines = rawResult.split("\n")

            // There should be minimum the status line:
            if (lines.isEmpty()) return

            // Drop leading empty lines:
            while (lines.first().isEmpty()) lines = lines.subList(1, lines.size)

            // Try to parse the status line:
            val statusLine = lines.first()
            // The check ignores case. Without such a status line every field stays null and
            // headers stays empty.
            if (!statusLine.uppercase().startsWith("HTTP")) return
            // Whitespace split keeps only the first word of the reason phrase: "HTTP/1.1 404 Not
            // Found" gives resultCode 404 and resultMessage "Not"; without a reason phrase it stays null.
            with(statusLine.split("\\s+".toRegex())) {
                protocol = get(0)
                // A non-numeric code, as in "HTTP/1.1 OK", leaves resultCode null.
                resultCode = get(1).toIntOrNull()
                resultMessage = getOrNull(2)
            }

            // Try to parse headers and the body:
            var inHeaderSection = true
            // Lines up to the first empty one are headers, split at their first colon, so "X: a:b"
            // maps X to "a:b". Lines without a colon are skipped, and a repeated name keeps its
            // last value. Every line after the empty one is appended to body with a leading
            // newline.
            lines.subList(1, lines.size).forEach {
                when {
                    // Skip "empty" line between header section and body:
                    inHeaderSection && it.isEmpty() -> inHeaderSection = false

                    inHeaderSection -> {
                        if (':' in it) {
                            headers[it.substringBefore(":")] = it.substringAfter(":").trim()
                        }
                    }

                    else -> body = (body ?: "") + "\n" + it
                }
            }
            // Trimming removes that first newline as well as any whitespace at the body's own
            // ends. With no lines after the header section, body stays null.
            body = body?.trim()
        }

    }

    /**
     * Blocks the calling thread for the whole exchange. The address is checked again because a
     * Request can also be constructed without the builder.
     */
    @Throws(SocketException::class, IOException::class)
    fun call(request: Request): Response {
        request.address
            ?: throw SocketException("Couldn't execute the given request: No Address was given!")
        return request.run {
            var responseString: String? = null
            /* ~~~~~~~ Request connection: ~~~~~~~ */
            val factory = if (secure) {
                sslSocketFactory
            } else {
                socketFactory
            }

            // use closes the socket also when connecting, the handshake, writing or reading throws.
            (factory.createSocket() ?: throw SocketException("Couldn't create a new socket!")).use { with(it) socket@{
                with(request) {
                    /* ~~~~~~~ Opening new connection: ~~~~~~~ */
                    soTimeout = request.soTimeoutSeconds * 1000
                    soLingerSeconds?.let { setSoLinger(true, it) }
                    tcpNoDelay?.let { this@socket.tcpNoDelay = it }
                    // Only applies to an SSLSocket and is silently ignored on a plain socket. It
                    // must be set before connect and the handshake. Without given parameters, the
                    // server's host name is checked against its certificate.
                    (this@socket as? SSLSocket)?.let {
                        it.sslParameters = request.sslParameters
                            ?: it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    }
                    // connect is given no timeout, so soTimeout does not bound how long connecting
                    // takes.
                    connect(address)
                    if (request.doStartSSLHandshake && this@socket is SSLSocket) {
                        this@socket.startHandshake()
                    }

                    // A path "a/b" becomes "/a/b".
                    val requestPath = if (!request.path.startsWith("/")) "/" + request.path else request.path
                    // Entries are joined in map order without any encoding: a=1 and b=2 give
                    // "?a=1&b=2", and an empty map adds no '?'.
                    val query = queryParameters.map { (param, value) -> "$param=$value" }.joinToString("&")
                        .let { if (queryParameters.isEmpty()) "" else "?$it" }
                    // hostString gives the host name when the address has one, otherwise the IP
                    // literal. The generated Host header always carries the port, as in "host:80".
                    val host = address!!.hostString
                    val port = address!!.port

                    // Both wrappers use the platform default charset, the same one used to count
                    // the Content-Length bytes.
                    val writer = PrintWriter(this@socket.getOutputStream())
                    val reader = BufferedReader(InputStreamReader(this@socket.getInputStream()))

                    /* ~~~~~~~ Formatting and sending request: ~~~~~~~ */
                    var requestString =
                        "${request.method.name} $requestPath$query HTTP/1.1\r\n" +
                                if (!request.headers.containsKey("Host")) "Host: $host:$port\r\n" else ""

                    // Headers follow the Host line in the map's insertion order.
                    request.headers.forEach { (key, value) ->
                        requestString += "$key: $value\r\n"
                    }

                    // Content-Length is added for every body. Its value is the body's length in bytes,
                    // as the writer encodes it.
                    request.body?.let { requestString += "Content-Length: ${it.toByteArray(Charset.defaultCharset()).size}\r\n" }

                    // Logs the request line and headers, since the body is not part of
                    // requestString.
                    logger.debug("Executing Request:\n$requestString")
                    // requestString already ends in "\r\n". One more CRLF ends the header section
                    // before the body is written.
                    writer.print(requestString)
                    writer.print("\r\n")
                    request.body?.let { writer.print(it) }

                    // Without flushing, the buffered request would stay unsent and the first
                    // readLine would wait until the timeout.
                    writer.flush()

                    // Read response
                    var line: String? = reader.readLine()
                    // Reads until the server closes the stream. A kept-alive connection blocks
                    // until soTimeout, and the resulting exception propagates out of call() after
                    // the socket is closed.
                    while (line != null) {
                        // readLine drops line endings, so lines are rejoined with "\n" and the
                        // text starts with one. It stays null when the server sends nothing.
                        responseString = (responseString ?: "") + "\n" + line
                        line = reader.readLine()
                    }

                    val response = try {
                        // Closing here records a close failure in the response instead of throwing
                        // it, and use closes the socket again afterward.
                        close()

                        Response(responseString)
                    } catch (e: Exception) {
                        Response(responseString, e)
                    }

                    // The callback receives the same object that call returns.
                    onDone.accept(response)
                    response
                }
            } }
        }
    }

}
