package ch.dorlavo.speedtest.stubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the speed-test reference server that the library's TCP measurements talk to
 * (initialise, port check, download and upload streams, upload results, Web10G tables, bare
 * connects for response time and first connect). Every answer is computed from the connections it serves: no canned numbers.
 * <p>
 * Listens on 127.0.0.1 (and ::1 when available) on the control port (80, always plain) and on
 * every test port (TLS when an SSLContext is given). Any port tells requests apart by their first
 * line: {@code control=1} is the port check (503 on a "busy" port, else 200 and idle),
 * initialise.php, GET downloadtest.php (sends data for duration + 3 s or until the client
 * closes), POST uploadtest.php (reads and discards; both record cumulative bytes every 100 ms
 * for logtraffic seconds), getUploadApplet.php (JSON of a recorded upload, 404 if unknown) and
 * getweb100results.php (table of a recorded stream, "not available" if unknown). A connection
 * that sends nothing is closed.
 * <p>
 * Run: {@code java -cp stubs/target/classes ch.dorlavo.speedtest.stubs.ReferenceServerStub
 * [--tls keystore.p12 password] [--busy 8081[,8082]] 80 8080 8081 ...}
 * <p>
 * A localhost certificate for --tls (trust it in the client with -Djavax.net.ssl.trustStore=... and
 * -Djavax.net.ssl.trustStorePassword=...):
 * {@code keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650
 * -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1,ip:::1 -storetype PKCS12
 * -keystore /tmp/localhost.p12 -storepass changeit}
 */
public final class ReferenceServerStub implements Closeable {

    private static final int HEAD_TIMEOUT_MS = 30_000;
    private static final int IDLE_TIMEOUT_MS = 60_000;
    private static final int SAMPLE_MS = 100;

    private final Set<Integer> busyPorts;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicLong connectionIds = new AtomicLong();
    private final byte[] payload = new byte[32 * 1024];
    private volatile boolean closed;

    private ReferenceServerStub(Set<Integer> busyPorts) {
        this.busyPorts = Set.copyOf(busyPorts);
        new Random().nextBytes(payload);
    }

    /**
     * Starts listening. controlPort (80 for the library) is always plain; testPorts use TLS when
     * tls is not null. A port check on a port in busyPorts is answered with 503.
     */
    public static ReferenceServerStub start(int controlPort, List<Integer> testPorts, Set<Integer> busyPorts,
                                            SSLContext tls) throws IOException {
        ReferenceServerStub stub = new ReferenceServerStub(busyPorts);
        try {
            stub.listen(controlPort, null);
            for (int port : testPorts) {
                stub.listen(port, tls);
            }
        } catch (IOException e) {
            stub.close();
            throw e;
        }
        return stub;
    }

    /** Server-side TLS context from a JKS or PKCS12 key store (e.g. made with keytool as above). */
    public static SSLContext tlsContext(Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Closes the listening sockets and every open connection; the daemon threads then end. */
    @Override
    public void close() {
        closed = true;
        for (ServerSocket s : servers) {
            closeQuietly(s);
        }
        for (Socket s : clients) {
            closeQuietly(s);
        }
        // A listening socket closed under a blocked accept() is released when that thread leaves
        // it, so wait for them: the ports are free again once close() returns.
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void listen(int port, SSLContext tls) throws IOException {
        ServerSocketFactory factory = tls == null ? ServerSocketFactory.getDefault() : tls.getServerSocketFactory();
        ServerSocket v4 = factory.createServerSocket();
        servers.add(v4);
        v4.setReuseAddress(true);
        v4.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 200);
        acceptLoop(v4, port);
        ServerSocket v6 = factory.createServerSocket();
        servers.add(v6);
        try {
            v6.setReuseAddress(true);
            v6.bind(new InetSocketAddress(InetAddress.getByName("::1"), v4.getLocalPort()), 200);
            acceptLoop(v6, port);
        } catch (IOException noIpv6) {
            closeQuietly(v6);
        }
    }

    private void acceptLoop(ServerSocket server, int port) {
        acceptors.add(daemon("accept-" + port, () -> {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    daemon("conn-" + port, () -> serve(s, port));
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }));
    }

    private void serve(Socket s, int port) {
        try (s) {
            s.setTcpNoDelay(true);
            s.setSoTimeout(HEAD_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream(), 64 * 1024);
            String head = readHead(in);
            if (head == null) {
                return; // bare connect (response time, first connect) or garbage
            }
            long start = System.currentTimeMillis();
            s.setSoTimeout(IDLE_TIMEOUT_MS);
            String[] requestLine = head.substring(0, head.indexOf('\n')).trim().split(" ");
            if (requestLine.length < 2) {
                return;
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String file = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new HashMap<>();
            for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String key = params.get("testuserid") + "/" + params.get("seriesid") + "/" + params.get("testid");
            OutputStream out = s.getOutputStream();
            if ("1".equals(params.get("control"))) {
                if (busyPorts.contains(port)) {
                    reply(out, "503 Service Unavailable", "text/plain", "");
                } else {
                    reply(out, "200 OK", null, "");
                    in.transferTo(OutputStream.nullOutputStream()); // the client keeps it open, idle
                }
                return;
            }
            switch (file) {
                case "initialise.php" -> reply(out, "200 OK", "text/plain", initialiseBody(s));
                case "downloadtest.php" -> download(s, out, key, params, start);
                case "uploadtest.php" -> upload(s, in, key, params, start);
                case "getUploadApplet.php" -> {
                    Stream st = streams.get(key);
                    if (st != null && st.upload) {
                        reply(out, "200 OK", "application/json", st.json());
                    } else {
                        reply(out, "404 Not Found", "text/plain", "");
                    }
                }
                case "getweb100results.php" -> {
                    Stream st = streams.get(key);
                    reply(out, "200 OK", "text/plain", st == null ? "not available\n" : st.web10g());
                }
                default -> reply(out, "404 Not Found", "text/plain", "");
            }
        } catch (IOException e) {
            // client went away, timed out or failed the TLS handshake: nothing to answer
        } finally {
            clients.remove(s);
        }
    }

    /** Reads up to the empty line ending the request head; null on EOF, timeout or oversize. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        try {
            int b;
            while ((b = in.read()) >= 0 && head.length() < 16 * 1024) {
                head.append((char) b);
                int n = head.length();
                if (b == '\n' && n >= 2 && (head.charAt(n - 2) == '\n' || head.toString().endsWith("\r\n\r\n"))) {
                    return head.toString();
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
        return null;
    }

    /** One write, header and body, well under 2048 bytes. */
    private static String initialiseBody(Socket s) throws IOException {
        InetAddress remote = s.getInetAddress();
        InetAddress local = s.getLocalAddress();
        StringBuilder body = new StringBuilder();
        NetworkInterface nif = NetworkInterface.getByInetAddress(local);
        if (nif != null && nif.getMTU() > 0) {
            // IPv4 + TCP headers take 40 bytes, IPv6 + TCP 60
            body.append("MSS:").append(nif.getMTU() - (local instanceof Inet6Address ? 60 : 40)).append(';');
        }
        body.append("Client-Hostname:").append(remote.getHostName()).append(';');
        body.append("Remote-IP:").append(remote.getHostAddress()).append(';');
        body.append("Server-IP:").append(local.getHostAddress()).append(';');
        return body.toString();
    }

    /** Sends data for the asked duration plus 3 s, or until the client closes. */
    private void download(Socket s, OutputStream out, String key, Map<String, String> params, long start)
            throws IOException {
        long end = start + (seconds(params.get("duration"), 10) + 3) * 1000L;
        Stream st = register(key, s, false, start, params);
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        try {
            while (!closed && System.currentTimeMillis() < end) {
                out.write(payload);
                st.add(payload.length, System.currentTimeMillis());
            }
        } finally {
            st.add(0, System.currentTimeMillis());
            st.done = true;
        }
    }

    /** Reads and discards the body until EOF, counting it. */
    private void upload(Socket s, InputStream in, String key, Map<String, String> params, long start)
            throws IOException {
        Stream st = register(key, s, true, start, params);
        byte[] buf = new byte[256 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                st.add(n, System.currentTimeMillis());
            }
        } finally {
            st.add(0, System.currentTimeMillis());
            st.done = true;
        }
    }

    /** logtraffic (whole seconds) is how long the stream's bytes are logged: 10 samples per second. */
    private Stream register(String key, Socket s, boolean upload, long start, Map<String, String> params) {
        int logSeconds = seconds(params.get("logtraffic"), 0);
        Stream st = new Stream(s, upload, start, connectionIds.incrementAndGet(),
                logSeconds > 0 ? logSeconds * (1000 / SAMPLE_MS) + 1 : 0);
        streams.put(key, st);
        return st;
    }

    private static int seconds(String value, int otherwise) {
        return value != null && value.matches("\\d{1,6}") ? Integer.parseInt(value) : otherwise;
    }

    /** One write. Without a content type only Content-Length follows the status (the port check's 200). */
    private static void reply(OutputStream out, String status, String contentType, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        String head = "HTTP/1.1 " + status + "\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\nConnection: close\r\n")
                + "Content-Length: " + b.length + "\r\n\r\n";
        out.write((head + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Counters of one download or upload stream. */
    private static final class Stream {
        final boolean upload;
        final long start;
        final long connectionId;
        final String localAddress;
        final String remoteAddress;
        final int localPort;
        final int remotePort;
        /** Cumulative bytes at start + 100 ms * index (entry 0 is the start). */
        final List<Long> samples = new ArrayList<>(List.of(0L));
        /** Number of samples logged (logtraffic), 0 for no limit. */
        final int logSamples;
        long total;
        long lastData;
        long maxPause;
        volatile boolean done;

        Stream(Socket s, boolean upload, long start, long connectionId, int logSamples) {
            this.upload = upload;
            this.logSamples = logSamples;
            this.start = start;
            this.lastData = start;
            this.connectionId = connectionId;
            this.localAddress = s.getLocalAddress().getHostAddress();
            this.remoteAddress = s.getInetAddress().getHostAddress();
            this.localPort = s.getLocalPort();
            this.remotePort = s.getPort();
        }

        /** Closes every 100 ms slot that ended before now, then counts n bytes moved at now. */
        synchronized void add(long n, long now) {
            while (start + (long) SAMPLE_MS * samples.size() <= now) {
                samples.add(total);
            }
            if (n > 0) {
                maxPause = Math.max(maxPause, now - lastData);
                lastData = now;
                total += n;
            }
        }

        /**
         * The samples so far plus, if bytes came after the last one, the next slot's total. With a
         * logging time, exactly that many samples: cut after it, or (once the stream ended) held at
         * the total up to it.
         */
        synchronized List<Long> snapshot() {
            if (!done) {
                add(0, System.currentTimeMillis());
            }
            List<Long> copy = new ArrayList<>(samples);
            if (copy.get(copy.size() - 1) < total) {
                copy.add(total);
            }
            while (done && copy.size() < logSamples) {
                copy.add(total);
            }
            return logSamples > 0 && copy.size() > logSamples ? copy.subList(0, logSamples) : copy;
        }

        synchronized String json() {
            List<Long> values = snapshot();
            StringBuilder bytes = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                bytes.append(i == 0 ? "" : ",").append("{\"time\":").append(i * SAMPLE_MS)
                        .append(",\"bytes\":").append(values.get(i)).append('}');
            }
            return String.format(Locale.ROOT, "{\"timestamp\":%d,\"localAddress\":\"%s\",\"localPort\":%d,"
                            + "\"remoteAddress\":\"%s\",\"remotePort\":%d,\"bytesTotal\":%d,\"maxPause\":%d,"
                            + "\"dataRateAvg\":%d,\"byteArray\":[%s]}",
                    start, localAddress, localPort, remoteAddress, remotePort, total, maxPause,
                    total * 8000 / Math.max(1, lastData - start), bytes);
        }

        synchronized String web10g() {
            List<Long> values = snapshot();
            StringBuilder t = new StringBuilder()
                    .append("Timestamp: ").append(start / 1000).append('\n')
                    .append("LocalAddress: ").append(localAddress).append('\n')
                    .append("RemoteAddress: ").append(remoteAddress).append('\n')
                    .append("LocalPort: ").append(localPort).append('\n')
                    .append("RemotePort: ").append(remotePort).append('\n')
                    .append("Connection ID: ").append(connectionId).append('\n')
                    .append('\n')
                    .append(upload ? "Time\tDataOctetsIn\n" : "Time\tDataOctetsOut\n");
            for (int i = 0; i < values.size(); i++) {
                t.append(String.format(Locale.ROOT, "%.1f\t%d\n", i * SAMPLE_MS / 1000.0, values.get(i)));
            }
            return t.toString();
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, "reference-stub-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    public static void main(String[] args) throws Exception {
        SSLContext tls = null;
        Set<Integer> busy = new HashSet<>();
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls")) {
                tls = tlsContext(Path.of(args[++i]), args[++i].toCharArray());
            } else if (args[i].equals("--busy")) {
                for (String p : args[++i].split(",")) {
                    busy.add(Integer.parseInt(p.trim()));
                }
            } else {
                ports.add(Integer.parseInt(args[i]));
            }
        }
        if (ports.isEmpty()) {
            System.err.println("usage: ReferenceServerStub [--tls keystore password] [--busy p1,p2] controlPort testPort...");
            System.exit(2);
        }
        start(ports.get(0), ports.subList(1, ports.size()), busy, tls);
        System.out.println("Reference server stand-in on 127.0.0.1 (and ::1) ports " + ports
                + (tls != null ? ", TLS on test ports" : "") + (busy.isEmpty() ? "" : ", busy " + busy));
        new CountDownLatch(1).await();
    }
}
