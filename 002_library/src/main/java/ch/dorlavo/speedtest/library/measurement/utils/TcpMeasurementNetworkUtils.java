/*
 * Runs the TCP side of a speed test against a reference server. First, a one-off HTTP request on
 * port 80 reads remote TCP values into the configuration. Next, a control request walks the
 * configured port list until the server stops reporting the port as busy. Finally, plain or TLS
 * measurement sockets are opened on that port. All methods share one set of fields: the current
 * plain socket, the TLS socket, and the data streams on whichever socket was opened last. Each
 * create method replaces what the previous step left, and destroySocket resets all four fields to
 * null. The MSS stored during initialization sizes the port-check buffer and is sent in the
 * port-check request, so running initialization first lets both use the server's value.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.RemoteValueStringParser;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance holds one connection at a time in its fields, and opening a new socket of the same
 * kind closes the one still held before replacing it.
 */
public class TcpMeasurementNetworkUtils {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpMeasurementNetworkUtils.class.getName());

    // Timeouts in milliseconds
    private static final int CONTROL_SOCKET_READ_TIMEOUT_MS = 10000;
    private static final int CONTROL_SOCKET_CONNECT_TIMEOUT_MS = 5000;
    /**
     * Measurement sockets allow 10 000 ms for both connect and reads, twice the 5000 ms connect
     * limit used for control sockets.
     */
    private static final int MEASUREMENT_SOCKET_CONNECT_TIMEOUT_MS = 10000;
    private static final int MEASUREMENT_SOCKET_READ_TIMEOUT_MS = 10000;

    /**
     * Fixed at construction. destroySocket's stream checks and getSocket use this flag to decide
     * whether the TLS socket counts, while port selection reads config.isHttps() instead.
     */
    private final boolean isHttps;
    private Socket socket;
    private SSLSocket sslSocket;
    /**
     * Both streams wrap whichever socket was opened last. After a successful port selection they
     * belong to the control connection until another create call or destroySocket replaces them.
     */
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws NullPointerException
     * here.
     */
    public TcpMeasurementNetworkUtils(Boolean isHttps) {
        this.isHttps = isHttps;
    }

    /**
     * Read remote values from reference system.
     */
    public boolean initializeServerMeasurement(MeasurementConfiguration config) {
        // The request is built as ISO-8859-1 text with query values appended as they are and a
        // fixed logtraffic value of 0.1. No separator is added between the cgi path and the file
        // name, so a path "cgi/" with file "init" gives "GET /cgi/init?testuserid=...".
        StringBuilder request = new StringBuilder();
        request.append("GET /");
        request.append(config.getCgiPath());
        request.append(config.getInitializeServerFilename());
        request.append("?");
        request.append("testuserid");
        request.append("=");
        request.append(config.getUserId());
        request.append("&");
        request.append("logtraffic");
        request.append("=");
        request.append("0.1");
        request.append("&");
        request.append("seriesid");
        request.append("=");
        request.append(config.getTestSeriesId());
        request.append("&");
        request.append("testid");
        request.append("=");
        request.append(config.getTestId());
        request.append("&");
        request.append("ip");
        request.append("=");
        request.append(config.getSubscriptionIp());
        request.append(" ");
        request.append("HTTP/1.1");
        request.append("\r\n");

        // Host header
        request.append("Host"); // Host:
        request.append(":");
        request.append(" ");
        request.append(config.getReferenceServer());
        request.append("\r\n");

        // Connection: Close makes the server end the stream after its reply, and the reader below
        // relies on that end of stream to know the response is complete.
        request.append("Connection: Close");
        request.append("\r\n");

        request.append("\r\n"); //  <CR><LF> end of request

        LOGGER.debug("Initialize request: " + request.toString());

        // create temporary control socket
        if (!this.createControlSocket(config, 80)) {
            return false;
        }

        // This exchange always uses plain TCP on port 80, whatever the HTTPS setting. The streams
        // go into the shared fields so processHttpInitializeRequest can read from them.
        try {
            this.outputStream = new DataOutputStream(this.socket.getOutputStream());
            this.inputStream = new DataInputStream(this.socket.getInputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
            this.destroySocket();
            return false;
        }

        try {
            outputStream.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            outputStream.flush();
        } catch (IOException e) {
            LOGGER.warn("Could not write data to socket stream " + e.getLocalizedMessage(), e);
            this.destroySocket();
            return false;
        }

        // destroySocket runs in finally only after parsing, because the parser reads the socket's
        // local address to fill the local IP values; closing first would lose that address.
        try {
            return this.processHttpInitializeRequest(config);
        } finally {
            this.destroySocket();
        }
    }

    /**
     * Interpret the reference systems response and extract
     * the remote values from it.
     */
    private boolean processHttpInitializeRequest(MeasurementConfiguration config) {
        LOGGER.debug("processHttpInitializeRequest");
        // The whole response is accumulated in httpResponse from 2048-byte reads decoded as
        // ISO-8859-1, so each received byte becomes exactly one char and the index arithmetic
        // below counts bytes.
        String httpResponse = "";
        String httpHeader = "";
        String httpContent = "";

        // Receive buffer for the reference system response
        byte[] buffer = new byte[2048];

        // The 30-second budget is checked only after a read that returned data. A single blocking
        // read is cut off sooner by the 10 000 ms control read timeout and ends in the
        // SocketTimeoutException handler.
        long readSocketStartTime = System.currentTimeMillis();
        long readSocketCurrentTime;

        try {
            while (true) {

                // With this non-empty buffer, read returns at least one byte or -1, never 0, so
                // the else-if branch below is reached only at end of stream.
                int readSize = this.inputStream.read(buffer);

                /* The request asks the server to close the connection after its response, so the
                 * response, body included, is complete at end of stream. The headers end with an
                 * empty line. Besides <CR><LF><CR><LF>, a bare <CR><CR> or <LF><LF> terminator is
                 * accepted as well. End of stream before any header terminator falls through to the
                 * final warning and returns false.
                 * */
                if (readSize > 0) {
                    httpResponse += new String(buffer, 0, readSize, StandardCharsets.ISO_8859_1);
                } else if (
                        httpResponse.contains("\r\n\r\n")
                                || httpResponse.contains("\r\r")
                                || httpResponse.contains("\n\n")
                ) {
                    LOGGER.debug("Initialize Socket - Header received");

                    // Both status codes are matched anywhere in the accumulated text, not just in
                    // the status line. Either one ends initialization with false and leaves the
                    // remote values unchanged.
                    if (httpResponse.contains("HTTP/1.1 500")) {
                        // 500 Internal Server Error
                        LOGGER.debug("Initialize Socket Port is busy. (500)");
                        return false;
                    }

                    if (httpResponse.contains("HTTP/1.1 503")) {
                        // 503 Service Unavailable
                        LOGGER.debug("Initialize Socket Port is busy. (503)");
                        return false;
                    }

                    LOGGER.trace("Remote Values from Reference System\n" + httpResponse + "\n\n");

                    // The split prefers CRLF CRLF: "H\r\n\r\nBODY" gives header "H" and content
                    // "BODY" by skipping index plus 4, while the two-character terminators skip 2.
                    // If several forms occur, the first form in this check order wins, not the
                    // earliest position.
                    if (httpResponse.contains("\r\n\r\n")) {
                        httpHeader = httpResponse.substring(0, httpResponse.indexOf("\r\n\r\n"));
                        httpContent = httpResponse.substring(httpResponse.indexOf("\r\n\r\n") + 4);
                    } else if (httpResponse.contains("\r\r")) {
                        httpHeader = httpResponse.substring(0, httpResponse.indexOf("\r\r"));
                        httpContent = httpResponse.substring(httpResponse.indexOf("\r\r") + 2);
                    } else if (httpResponse.contains("\n\n")) {
                        httpHeader = httpResponse.substring(0, httpResponse.indexOf("\n\n"));
                        httpContent = httpResponse.substring(httpResponse.indexOf("\n\n") + 2);
                    }

                    LOGGER.trace(httpHeader);
                    LOGGER.trace(httpContent);

                    // Content is parsed once the whole response has been received. When the web100
                    // error flag is set, the TCP values keep whatever they held before. Otherwise
                    // missing keys fall back to MSS 1460 and 0 for the rest.
                    if (RemoteValueStringParser.getWeb100ErrorStatus(httpContent)) {
                        config.getRemoteValues().setWeb100Error(true);
                    } else {
                        config.getRemoteValues().setWeb100Error(false);
                        config.getRemoteValues().setTcpMss(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "MSS", 1460));
                        config.getRemoteValues().setTcpRwinResv(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "MaxRwinRcvd", 0));
                        config.getRemoteValues().setTcpWscaleResv(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "WinScaleRcvd", 0));
                        config.getRemoteValues().setTcpRwinSent(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "MaxRwinSent", 0));
                        config.getRemoteValues().setTcpWscaleSent(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "WinScaleSent", 0));
                        config.getRemoteValues().setTcpSack(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "SACK", 0));
                        config.getRemoteValues().setRemoteTimestamp(RemoteValueStringParser.getParameterAsIntWithDefault(httpContent, "Timestamp", 0));
                    }

                    // These three values are set whatever the web100 flag says, and each becomes
                    // "n/a" when its key is missing from the content.
                    config.getRemoteValues().setHostName(RemoteValueStringParser.getParameterAsStringWithDefault(httpContent, "Client-Hostname", "n/a"));
                    config.getRemoteValues().setPublicIp(RemoteValueStringParser.getParameterAsStringWithDefault(httpContent, "Remote-IP", "n/a"));
                    config.getRemoteValues().setServerIp(RemoteValueStringParser.getParameterAsStringWithDefault(httpContent, "Server-IP", "n/a"));

                    // Both local IPs are reset first so that only the family of the actual local
                    // address gets a value; an IPv4 connection leaves LocalIp6 as "n/a".
                    config.getRemoteValues().setLocalIp4("n/a");
                    config.getRemoteValues().setLocalIp6("n/a");

                    InetAddress inetAddress = this.socket.getLocalAddress();

                    if (inetAddress instanceof Inet6Address) {
                        config.getRemoteValues().setLocalIp6(inetAddress.getHostAddress());
                    } else if (inetAddress instanceof Inet4Address) {
                        config.getRemoteValues().setLocalIp4(inetAddress.getHostAddress());
                    }
                    return true;
                } else {
                    break;
                }

                readSocketCurrentTime = System.currentTimeMillis();
                if (((readSocketCurrentTime - readSocketStartTime) >= 30000L)) {
                    LOGGER.warn("Couldn't receive data from reference system, skipping after 30 seconds");
                    return false;
                }
            }
        } catch (SocketTimeoutException e) {
            // The message names the configured read timeout because a single read exceeding it
            // raises SocketTimeoutException, independent of the 30-second loop limit.
            LOGGER.warn("Couldn't receive data from reference system, skipping after " + CONTROL_SOCKET_READ_TIMEOUT_MS + " ms");
            return false;
        } catch (IOException e) {
            LOGGER.warn("Could not receive data from reference system " + e.getLocalizedMessage(), e);
            return false;
        }
        LOGGER.warn("Could not receive data from reference system ");
        return false;
    }


    /**
     * Generate the HTTP GET request to ask for an free port.
     * Repeat until a free port was found or all ports of the test port list are checked.
     *
     * @param config Contains all the required parameters
     * @return Flag if an unused port was found
     */
    public boolean selectMeasurementPort(MeasurementConfiguration config, ResultType type) {

        // The first attempt uses whatever test port the configuration already holds, and each busy
        // answer moves to the next list entry. With a three-entry list that means the current
        // port, then entries 1 and 2; the lookup of entry 3 throws IndexOutOfBoundsException and
        // ends the search with false.
        int portIndex = 0;
        StringBuilder request;

        // Only the two TCP result types are accepted, and any other type returns false before a
        // socket is opened.
        if (type == ResultType.TCP_DOWNLOAD_RESULT) {
            request = this.generateDownloadRequest(config);
        } else if (type == ResultType.TCP_UPLOAD_RESULT) {
            request = this.generateUploadRequest(config);
        } else {
            LOGGER.warn("Unknown Measurement Type " + type);
            return false;
        }

        LOGGER.debug("Port Selection request: " + request);
        while (true) {
            // The socket kind follows config.isHttps(). A fresh control connection is made for
            // every port tried, because the previous one was destroyed after its reply.
            if (config.isHttps()) {
                if (!createControlSslSocket(config)) {
                    destroySocket();
                    return false;
                }
                try {
                    this.outputStream = new DataOutputStream(this.sslSocket.getOutputStream());
                    this.inputStream = new DataInputStream(this.sslSocket.getInputStream());
                } catch (IOException e) {
                    LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
                    destroySocket();
                    return false;
                }
            } else {

                // create control connection for the upcoming measurement
                if (!this.createControlSocket(config)) {
                    destroySocket();
                    return false;
                }

                try {
                    this.outputStream = new DataOutputStream(this.socket.getOutputStream());
                    this.inputStream = new DataInputStream(this.socket.getInputStream());
                } catch (IOException e) {
                    LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
                    destroySocket();
                    return false;
                }
            }

            // send first control request to server
            try {
                // Connect and write failures end the search at once. Only a false result from
                // processHttpPortRequest (busy status, closed connection or timeout) moves on to
                // another port.
                LOGGER.info("Send request for finding free port");
                outputStream.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                outputStream.flush();
            } catch (IOException e) {
                LOGGER.warn("Could not write data to socket stream " + e.getLocalizedMessage(), e);
                destroySocket();
                return false;
            }

            if (!processHttpPortRequest(config)) {
                // begin to test the next port
                destroySocket();

                try {
                    // The pre-increment moves the index before the lookup, so list entry 0 is
                    // never assigned by this loop.
                    config.setTestPort(config.getTestPortList().get(++portIndex));
                } catch (IndexOutOfBoundsException e) {
                    LOGGER.warn("Could not find free port", e);
                    return false;
                }

                // The request is rebuilt because its Host header embeds the test port that was
                // just changed.
                if (type == ResultType.TCP_DOWNLOAD_RESULT) {
                    request = this.generateDownloadRequest(config);
                } else {
                    request = this.generateUploadRequest(config);
                }

                continue;
            }
            // On success the control connection stays open and its streams remain in the fields,
            // ready for the caller to use through the getters.
            return true;
        }
    }

    /**
     * Read the HTTP response from reference system and interpret if the port is already in use.
     *
     * @return if a measurement can already be started (no busy port)
     */
    private boolean processHttpPortRequest(MeasurementConfiguration config) {
        // Reading stops once the header terminator has arrived. Body bytes that came in the same
        // read stay in httpHeader, and anything later is left unread on the socket.
        LOGGER.debug("processHttpPortRequest");
        String httpHeader = "";

        long readSocketStartTime = System.currentTimeMillis();
        long readSocketCurrentTime = readSocketStartTime;
        byte[] buffer;

        // The buffer is sized from the server's MSS when initialization succeeded, so an MSS of
        // 1400 gives 2800 bytes. A web100 error or a non-positive MSS falls back to 2920.
        if (!config.getRemoteValues().isWeb100Error() && config.getRemoteValues().getTcpMss() > 0) {
            // twice the MSS
            buffer = new byte[config.getRemoteValues().getTcpMss() * 2];
        } else {
            // twice the default MSS of 1460
            buffer = new byte[2920];
        }
        while (true) {
            int readSize = 0;
            try {
                readSize = this.inputStream.read(buffer);
            } catch (SocketTimeoutException e) {
                LOGGER.warn("Couldn't receive data from reference system, skipping after " + CONTROL_SOCKET_READ_TIMEOUT_MS + " ms");
                return false;
            } catch (IOException e) {
                LOGGER.warn("Couldn't receive data from reference system " + e.getLocalizedMessage(), e);
                return false;
            }

            if (readSize < 0) {
                // reference system closed the connection before sending a complete header
                LOGGER.warn("Reference system closed the connection before sending a complete header");
                return false;
            }
            httpHeader += new String(buffer, 0, readSize, StandardCharsets.ISO_8859_1);

            LOGGER.trace(httpHeader);

            if (
                    httpHeader.contains("\r\n\r\n")
                            || httpHeader.contains("\r\r")
                            || httpHeader.contains("\n\n")
            ) {
                break;
            }
            // As during initialization, the 30-second cap is checked only between reads that
            // returned data, and each read is bounded by the 10 000 ms control read timeout.
            readSocketCurrentTime = System.currentTimeMillis();
            if (((readSocketCurrentTime - readSocketStartTime) >= 30000L)) {
                LOGGER.warn("Couldn't receive data from reference system, skipping after 30 seconds");
                return false;
            }
        }
        // Only the first 250 characters are logged, and Math.min keeps substring in range when the
        // header is shorter.
        int contentLast = Math.min(250, httpHeader.length());
        LOGGER.debug("Control Socket - Header received\n" + httpHeader.substring(0, contentLast));

        // Only the status line counts, for example "HTTP/1.1 503 Service Unavailable", not the
        // same digits in another field such as a length or a date.
        if (httpHeader.startsWith("HTTP/1.1 500")) {
            LOGGER.info("Control Socket " + config.getTestPort() + " is busy, try to use next port. (500)");
            return false;
        }
        if (httpHeader.startsWith("HTTP/1.1 503")) {
            LOGGER.info("Control Socket " + config.getTestPort() + " is busy, try to use next port. (503)");
            return false;
        }

        // Any status other than the two busy codes, including other error codes, is taken as a
        // free port.
        LOGGER.info("Control Socket received free port, using port " + config.getTestPort());
        return true;
    }

    /**
     * Opens a plain TCP data socket to the selected test port. All options are applied before
     * connect, and the streams are stored only after the connect succeeds.
     */
    public boolean createMeasurementSocket(MeasurementConfiguration config, int streamNumber, MeasurementType type) {

        LOGGER.debug("createMeasurementSocket");
        // A leftover socket is closed but not nulled, and its streams are left alone; the new
        // socket then replaces the field.
        if (this.socket != null) {
            LOGGER.warn("Measurement socket was not closed, close socket");
            try {
                this.socket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close measurement socket " + e.getLocalizedMessage(), e);
            }
        }

        // The default factory returns an unconnected socket, which lets linger, no-delay, timeout
        // and buffer size be set before connecting.
        SocketFactory fac = SocketFactory.getDefault();

        try {
            this.socket = fac.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create measurement socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        if (this.socket == null) {
            LOGGER.fatal("Could not create measurement socket.");
            return false;
        }

        try {
            // Linger makes close wait up to the measurement duration in seconds for unsent data.
            // TCP_NODELAY sends small writes without Nagle batching, and reads give up after 10
            // 000 ms.
            setupSoLinger(this.socket, type, config);
            this.socket.setTcpNoDelay(true);
            this.socket.setSoTimeout(MEASUREMENT_SOCKET_READ_TIMEOUT_MS);

            if (config.getFixSocketBufferSize() > 0) {
                // this has to be done before the socket is connected
                this.socket.setReceiveBufferSize(config.getFixSocketBufferSize());
                // The first logged size is the value the operating system accepted, which can
                // differ from the requested value shown in parentheses.
                LOGGER.debug("Set buffer size (RWIN) for stream " + streamNumber + ": " + this.socket.getReceiveBufferSize() +
                        "(" + config.getFixSocketBufferSize() + ")");
            }

            // An IllegalArgumentException from these calls is handled like an I/O failure: the
            // socket is destroyed and false is returned.
            this.socket.connect(
                    NetworkUtils.getSocketAddress(config.getReferenceServer(), config.getTestPort(), config.isForceIpv4()),
                    MEASUREMENT_SOCKET_CONNECT_TIMEOUT_MS
            );
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to measurement socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        try {
            this.inputStream = new DataInputStream(this.socket.getInputStream());
            this.outputStream = new DataOutputStream(this.socket.getOutputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream measurement thread " + streamNumber + " " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        return true;
    }


    /**
     * Follows the same steps as the plain measurement socket, adding TLS context setup, server
     * name parameters and an explicit handshake.
     */
    public boolean createMeasurementSslSocket(MeasurementConfiguration config, int streamNumber, MeasurementType type) {
        LOGGER.info("createMeasurementSslSocket");
        if (this.sslSocket != null) {
            LOGGER.warn("Measurement ssl socket was not closed, close socket");
            try {
                this.sslSocket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close measurement ssl socket " + e.getLocalizedMessage(), e);
            }
        }
        SSLSocketFactory fac = null;
        try {
            // Initializing with null managers uses the platform default key and trust material, so
            // the server certificate is checked against the default trust store.
            SSLContext sslc = SSLContext.getInstance("TLS");
            sslc.init(null, null, new java.security.SecureRandom());
            fac = sslc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }
        if (fac == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            this.sslSocket = (SSLSocket) fac.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create measurement ssl socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        if (this.sslSocket == null) {
            LOGGER.fatal("Could not create measurement ssl socket.");
            return false;
        }

        try {
            setupSoLinger(this.sslSocket, type, config);
            this.sslSocket.setTcpNoDelay(true);
            this.sslSocket.setSoTimeout(MEASUREMENT_SOCKET_READ_TIMEOUT_MS);

            if (config.getFixSocketBufferSize() > 0) {
                // this has to be done before the socket is connected
                this.sslSocket.setReceiveBufferSize(config.getFixSocketBufferSize());
                LOGGER.debug("Set buffer size (RWIN) for stream " + streamNumber + ": " + this.sslSocket.getReceiveBufferSize() +
                        "(" + config.getFixSocketBufferSize() + ")");
            }

            // SNI carries the reference server name, and the "HTTPS" endpoint identification makes
            // the handshake check that the certificate matches that name. Both are set before
            // connect so they apply to the handshake.
            List<SNIServerName> sniHostName = new ArrayList<>(1);
            sniHostName.add(new SNIHostName(config.getReferenceServer()));
            SSLParameters sslParameters = new SSLParameters();
            sslParameters.setServerNames(sniHostName);
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");

            this.sslSocket.setSSLParameters(sslParameters);
            this.sslSocket.connect(
                    NetworkUtils.getSocketAddress(config.getReferenceServer(), config.getTestPort(), config.isForceIpv4()),
                    MEASUREMENT_SOCKET_CONNECT_TIMEOUT_MS
            );

            // The explicit handshake makes certificate or protocol failures show up here, inside
            // this method's handlers, instead of on the first read or write of the measurement.
            this.sslSocket.startHandshake();

            LOGGER.debug("SSL Session Protocol: " + this.sslSocket.getSession().getProtocol() + ", SSL Session Cipher Suite: " + this.sslSocket.getSession().getCipherSuite());

        } catch (SocketTimeoutException e) {
            // This handler must come before the IOException one because SocketTimeoutException is
            // its subclass. It covers both a connect timeout and a handshake read that exceeded
            // the socket timeout.
            LOGGER.fatal("SocketTimeoutException to: " + config.getReferenceServer() + ":" + config.getTestPort());
            LOGGER.fatal("Timeout: Could not connect or handshake with measurement ssl socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("IOException to: " + config.getReferenceServer() + ":" + config.getTestPort());
            LOGGER.fatal("Could not connect to measurement ssl socket " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        try {
            this.inputStream = new DataInputStream(this.sslSocket.getInputStream());
            this.outputStream = new DataOutputStream(this.sslSocket.getOutputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream measurement thread " + streamNumber + " " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }


        return true;
    }


    /**
     * A stream is closed only while its socket is still open, and the TLS socket counts only if
     * the instance was built with isHttps true. The sockets are then closed, with failures only
     * logged, and all four fields are nulled, so a second call does nothing.
     */
    public void destroySocket() {
        if (this.inputStream != null &&
                ((this.isHttps && this.sslSocket != null && !this.sslSocket.isClosed()) ||
                        (this.socket != null && !this.socket.isClosed()))) {
            try {
                this.inputStream.close();
                LOGGER.debug("Socket data input stream was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket data input stream " + e.getLocalizedMessage(), e);
            }
        }
        if (this.outputStream != null &&
                ((this.isHttps && this.sslSocket != null && !this.sslSocket.isClosed()) ||
                        (this.socket != null && !this.socket.isClosed()))) {
            try {
                this.outputStream.close();
                LOGGER.debug("Socket data output stream was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket data output stream " + e.getLocalizedMessage(), e);
            }
        }
        if (this.socket != null && !this.socket.isClosed()) {
            try {
                this.socket.close();
                LOGGER.debug("Socket was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket " + e.getLocalizedMessage(), e);
            }
        }
        if (this.sslSocket != null && !this.sslSocket.isClosed()) {
            try {
                this.sslSocket.close();
                LOGGER.debug("SSLSocket was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close ssl socket " + e.getLocalizedMessage(), e);
            }
        }
        this.socket = null;
        this.sslSocket = null;
        this.inputStream = null;
        this.outputStream = null;
    }

    /**
     * Failures return false without calling destroySocket; selectMeasurementPort does that after a
     * false result, and the field may still hold an unconnected socket.
     */
    public boolean createControlSocket(MeasurementConfiguration config, int port) {
        LOGGER.debug("createControlSocket Port: " + port);

        if (this.socket != null) {
            LOGGER.warn("Control socket was not closed, close socket");
            try {
                this.socket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close control socket " + e.getLocalizedMessage(), e);
            }
        }

        SocketFactory fac = SocketFactory.getDefault();

        try {
            this.socket = fac.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (this.socket == null) {
            LOGGER.fatal("Could not create socket.");
            return false;
        }

        try {
            // The read timeout is set before connect so it also bounds every read in the response
            // parsers; the connect itself is limited to 5000 ms.
            this.socket.setSoTimeout(CONTROL_SOCKET_READ_TIMEOUT_MS);
            LOGGER.info("Socket connect to port: " + port);
            this.socket.connect(
                    NetworkUtils.getSocketAddress(config.getReferenceServer(), port, config.isForceIpv4()),
                    CONTROL_SOCKET_CONNECT_TIMEOUT_MS
            );
            LOGGER.info("Socket connect end");
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to socket " + e.getLocalizedMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Connects to the port currently stored as test port, which is the one selectMeasurementPort
     * advances through the list.
     */
    public boolean createControlSocket(MeasurementConfiguration config) {
        return this.createControlSocket(config, config.getTestPort());
    }

    /**
     * TLS version of the control socket. SNI and hostname checking are configured before connect,
     * and the 10 000 ms read timeout also bounds the handshake started right after connecting.
     */
    private boolean createControlSslSocket(MeasurementConfiguration config, int port) {
        LOGGER.debug("createControlSslSocket");
        if (this.sslSocket != null) {
            LOGGER.warn("Control ssl socket was not closed, close ssl socket");
            try {
                this.sslSocket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close control ssl socket " + e.getLocalizedMessage(), e);
            }
        }
        SSLSocketFactory fac = null;
        try {
            SSLContext sslc = SSLContext.getInstance("TLS");
            sslc.init(null, null, new java.security.SecureRandom());
            fac = sslc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }
        if (fac == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            this.sslSocket = (SSLSocket) fac.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (this.sslSocket == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            List<SNIServerName> sniHostName = new ArrayList<>(1);
            sniHostName.add(new SNIHostName(config.getReferenceServer()));
            SSLParameters sslParameters = new SSLParameters();
            sslParameters.setServerNames(sniHostName);
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            this.sslSocket.setSSLParameters(sslParameters);

            this.sslSocket.setSoTimeout(CONTROL_SOCKET_READ_TIMEOUT_MS);
            LOGGER.info("Socket connect to port: " + port);
            this.sslSocket.connect(
                    NetworkUtils.getSocketAddress(config.getReferenceServer(), port, config.isForceIpv4()),
                    CONTROL_SOCKET_CONNECT_TIMEOUT_MS
            );
            LOGGER.info("Socket connect end");

            this.sslSocket.startHandshake();
            LOGGER.debug("SSL Session Protocol: " + this.sslSocket.getSession().getProtocol() + ", SSL Session Cipher Suite: " + this.sslSocket.getSession().getCipherSuite());
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        LOGGER.info("createControlSslSocket Ende");
        return true;
    }


    /**
     * Uses the stored test port; selectMeasurementPort calls this overload for each port it tries.
     */
    private boolean createControlSslSocket(MeasurementConfiguration config) {
        return this.createControlSslSocket(config, config.getTestPort());
    }


    /**
     * Generates the HTTP download request
     *
     * @param config Contains instance information
     * @return Returns download request string
     */
    private StringBuilder generateDownloadRequest(MeasurementConfiguration config) {
        // Builds the same request shape as the init request but adds the stored MSS and control=1.
        // The Host header carries the reference server followed by a colon and the current test
        // port.
        StringBuilder request = new StringBuilder();
        request.append("GET /");
        request.append(config.getCgiPath());
        request.append(config.getDownloadFilename());
        request.append("?");
        request.append("testuserid");
        request.append("=");
        request.append(config.getUserId());
        request.append("&");
        request.append("mss");
        request.append("=");
        request.append(config.getRemoteValues().getTcpMss());
        request.append("&");
        request.append("logtraffic");
        request.append("=");
        request.append("0.1");
        request.append("&");
        request.append("seriesid");
        request.append("=");
        request.append(config.getTestSeriesId());
        request.append("&");
        request.append("testid");
        request.append("=");
        request.append(config.getTestId());
        request.append("&");
        request.append("control");
        request.append("=");
        request.append("1"); // Port Check request
        request.append(" ");
        request.append("HTTP/1.1");
        request.append("\r\n");

        // Host header with host and port
        request.append("Host"); // Host:
        request.append(":");
        request.append(" ");
        request.append(config.getReferenceServer());
        request.append(":");
        request.append(config.getTestPort());
        request.append("\r\n");

        request.append("\r\n"); //  <CR><LF> end of request

        return request;
    }

    /**
     * Generates the HTTP upload request
     *
     * @param config Contains instance information
     * @return Returns upload request string
     */
    private StringBuilder generateUploadRequest(MeasurementConfiguration config) {
        // Identical to the download request apart from the upload file name. selectMeasurementPort
        // rebuilds whichever of the two matches the result type, so changes to one usually belong
        // in both.
        StringBuilder request = new StringBuilder();
        request.append("GET /");
        request.append(config.getCgiPath());
        request.append(config.getUploadFilename());
        request.append("?");
        request.append("testuserid");
        request.append("=");
        request.append(config.getUserId());
        request.append("&");
        request.append("mss");
        request.append("=");
        request.append(config.getRemoteValues().getTcpMss());
        request.append("&");
        request.append("logtraffic");
        request.append("=");
        request.append("0.1");
        request.append("&");
        request.append("seriesid");
        request.append("=");
        request.append(config.getTestSeriesId());
        request.append("&");
        request.append("testid");
        request.append("=");
        request.append(config.getTestId());
        request.append("&");
        request.append("control");
        request.append("=");
        request.append("1"); // Port Check request
        request.append(" ");
        request.append("HTTP/1.1");
        request.append("\r\n");

        // Host header with host and port
        request.append("Host"); // Host:
        request.append(":");
        request.append(" ");
        request.append(config.getReferenceServer());
        request.append(":");
        request.append(config.getTestPort());
        request.append("\r\n");

        request.append("\r\n"); //  <CR><LF> end of request
        return request;
    }

    /**
     * Durations are in milliseconds and integer division truncates: 10 500 ms gives a linger of 10
     * s, while 900 ms gives 0 and leaves SO_LINGER at its default. A type other than DOWNLOAD or
     * UPLOAD uses the longer of the two durations.
     */
    private void setupSoLinger(Socket measurementSocket, MeasurementType type, MeasurementConfiguration config) throws SocketException {
        int duration;
        int durationMs;

        if (type == MeasurementType.DOWNLOAD) {
            durationMs = config.getDownloadDuration();
        } else if (type == MeasurementType.UPLOAD) {
            durationMs = config.getUploadDuration();
        } else {
            durationMs = (Math.max(config.getUploadDuration(), config.getDownloadDuration()));
        }

        // milliseconds to seconds
        duration = durationMs / 1000;
        if (duration <= 0) {
            LOGGER.warn("setupSoLinger: measurement duration was less then a second, not setting setSoLinger");
            return;
        }

        LOGGER.debug("setupSoLinger: setSoLinger to " + duration);
        measurementSocket.setSoLinger(true, duration);
    }


    /**
     * The choice follows the constructor flag, not which socket is currently open. The result is
     * null before any create call and after destroySocket.
     */
    public Socket getSocket() {
        return this.isHttps ? this.sslSocket : this.socket;
    }

    public DataInputStream getInputStream() {
        return this.inputStream;
    }

    public DataOutputStream getOutputStream() {
        return this.outputStream;
    }
}
