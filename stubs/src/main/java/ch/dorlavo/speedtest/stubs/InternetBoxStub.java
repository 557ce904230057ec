/*
 * Serves fixed status sections read once at start; the only figure that moves is UpTime, counted
 * from the stub's start rather than from the device's boot, and setFailStatus can force one error
 * status onto every answer.
 */
package ch.dorlavo.speedtest.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Internet-Box router's sysbus web API (the device that ScInternetBox reads).
 * Answers a POST (any body) on /sysbus/NMC:get, /sysbus/DeviceInfo:get and
 * /sysbus/NeMo/Intf/data:getMIBs with {"result":{"status":{...}}}, where the status is the part of
 * internetbox.json (beside this class, or a file given as second argument) named by the path after
 * /sysbus/. UpTime is the seconds since start. setFailStatus(500) makes every answer fail. Given an
 * SSLContext it serves HTTPS, as the router does under its default name.
 * <p>
 * Run: {@code java -cp stubs/target/classes ch.dorlavo.speedtest.stubs.InternetBoxStub <port> [data.json]
 * [keystore.p12 password]}
 */
public final class InternetBoxStub {

    private final HttpServer server;
    private final String data;
    private final long startMillis = System.currentTimeMillis();
    private volatile int failStatus;

    private InternetBoxStub(int port, String data, SSLContext tls) throws IOException {
        this.data = data;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/sysbus/", this::handle);
        server.start();
    }

    /** Serves the data beside this class, over HTTPS when tls is not null. */
    public static InternetBoxStub start(int port, SSLContext tls) throws IOException {
        try (InputStream in = InternetBoxStub.class.getResourceAsStream("internetbox.json")) {
            return new InternetBoxStub(port, new String(in.readAllBytes(), StandardCharsets.UTF_8), tls);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** 0 answers normally; any other value is sent as the status of every answer. */
    public void setFailStatus(int status) {
        failStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String key = ex.getRequestURI().getPath().substring("/sysbus/".length());
        String status = "POST".equals(ex.getRequestMethod()) ? section(key) : null;
        int code = failStatus != 0 ? failStatus : status == null ? 404 : 200;
        String body = code != 200 ? "{\"error\":" + code + "}" : "{\"result\":{\"status\":"
                + status.replaceFirst("\"UpTime\":\\s*\\d+",
                        "\"UpTime\": " + (System.currentTimeMillis() - startMillis) / 1000) + "}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON object that follows "key": at the data's top level, or null. */
    private String section(String key) {
        int depth = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '"') {
                if (depth == 1 && data.startsWith(key + "\"", i + 1)) {
                    int start = data.indexOf('{', i + key.length() + 2);
                    return data.substring(start, matchingBrace(start) + 1);
                }
                i = data.indexOf('"', i + 1);
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            }
        }
        return null;
    }

    private int matchingBrace(int start) {
        int depth = 0;
        for (int i = start; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '"') {
                i = data.indexOf('"', i + 1);
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalStateException("unbalanced JSON");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        SSLContext tls = args.length > 3 ? ReferenceServerStub.tlsContext(Path.of(args[2]), args[3].toCharArray()) : null;
        InternetBoxStub stub = args.length > 1
                ? new InternetBoxStub(port, Files.readString(Path.of(args[1])), tls)
                : start(port, null);
        System.out.println("Internet-Box stand-in on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + stub.getPort());
    }
}
