/*
 * Sends real requests through SimpleHttp11Client to a loopback socket on port 80 and checks what
 * arrives on the wire. echo reads one request with line and answers with its method, target and
 * body. Because the reply has no Content-Length, closing the socket marks its end.
 */
package ch.dorlavo.speedtest.library.utils.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import kotlin.Pair;
import org.junit.jupiter.api.Test;

/** GET and POST through the plain HTTP/1.1 client against a loopback server on port 80. */
class SimpleHttp11ClientTest {

    /** Answers each request with a status line without reason phrase and echoes method, target and body. */
    static void echo(Socket s) throws IOException {
        try (s) {
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            int length = 0;
            // Headers are read up to the empty line, and substring(15) skips the 15 characters of
            // content-length:, which is matched in any case.
            for (String h; !(h = line(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            // The body is read as exactly Content-Length bytes, so a length counted in characters
            // would cut it short.
            String body = new String(in.readNBytes(length), UTF_8);
            s.getOutputStream().write(("HTTP/1.1 200\r\nContent-Type: text/plain\r\n\r\n" + request[0] + " " + request[1] + "\n" + body).getBytes(UTF_8));
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    @Test
    void getWithQueryAndPostWithBody() throws Exception {
        try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getLoopbackAddress())) {
            // The accept loop ends when closing the server socket makes accept throw. As a daemon,
            // the thread never keeps the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    while (true) echo(server.accept());
                } catch (IOException closed) {
                }
            });
            t.setDaemon(true);
            t.start();

            SimpleHttp11Client.Response get = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToURIString("http://localhost/echo?a=1").addQueryParameters(new Pair<>("b", "2")).build());
            assertTrue(get.isSuccessful());
            // The added parameter is joined to the query already in the URI with &.
            assertEquals("GET /echo?a=1&b=2", get.getBody());

            SimpleHttp11Client.Response post = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToURIString("http://localhost/echo").usingMethod(SimpleHttp11Client.Method.POST)
                    .addHeaders(new Pair<>("Connection", "close")).withBody("{\"k\":1}").build());
            assertEquals(200, post.getResultCode());
            assertEquals("POST /echo\n{\"k\":1}", post.getBody());

            // Without a Connection header, and the length counted in bytes
            SimpleHttp11Client.Response utf8 = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToURIString("http://localhost/echo").usingMethod(SimpleHttp11Client.Method.POST).withBody("{\"k\":\"\u00fc\"}").build());
            // The body {"k":"ü"} is 9 characters but 10 bytes in UTF-8, because ü takes two.
            // Reading only 9 bytes would lose the closing brace.
            assertEquals("POST /echo\n{\"k\":\"\u00fc\"}", utf8.getBody());
        }
    }

    @Test
    void socketIsClosedWhenNoAnswerComes() throws Exception {
        try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getLoopbackAddress())) {
            // Nothing accepts yet, so the connection waits in the backlog unanswered and the 1
            // second read timeout fires.
            assertThrows(SocketTimeoutException.class, () -> new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToURIString("http://localhost/").withSoTimeoutSeconds(1).build()));
            try (Socket s = server.accept()) {
                s.setSoTimeout(2000);
                // readAllBytes returns only at end of stream, so this passes only if the client
                // closed its socket after the timeout. The 2 second limit keeps the test from
                // hanging.
                assertTrue(new String(s.getInputStream().readAllBytes(), UTF_8).startsWith("GET / HTTP/1.1"));
            }
        }
    }
}
