package ch.dorlavo.speedtest.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the reference server's HTTPS services for UPC and its mobile subscription lookup
 * (the speed-test part of the reference server is ReferenceServerStub).
 * <p>
 * HTTPS port (443 for the library): {@code /speedtest/triggerUpcServices.php?testuserid&seriesid&testid&trace=1|0}
 * starts (1) or ends (0) the trace of a user listed in reference-services.txt and answers its
 * lookup id ("user-series-test"; 404 for an unknown user); {@code getUpcAccessData.php?id=} answers
 * that user's access as JSON, with the topology chain built from its node and CMTS;
 * {@code getUpcRemoteData.php?id=} answers the trace's duration in ms (start to end, or to now while
 * running) and the user's channels. An id never triggered gives 404.
 * <p>
 * HTTP port (80 for the library): {@code /speedtest/getMobileSubscriptionInfo.php?ip=} answers the
 * subscription of a public IP listed in reference-services.txt as JSON, 404 for any other.
 * <p>
 * Run: {@code java -cp stubs/target/classes ch.dorlavo.speedtest.stubs.ReferenceServicesStub
 * <httpsPort> <httpPort> <keystore.p12> <password>}
 */
public final class ReferenceServicesStub {

    private final Map<String, String[]> upc = new HashMap<>();
    private final Map<String, String[]> subscriptions = new HashMap<>();
    /** lookup id -> {user id, trace start ms, trace end ms or 0} */
    private final Map<String, String[]> traces = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final HttpServer http;

    private ReferenceServicesStub(int httpsPort, int httpPort, SSLContext tls) throws IOException {
        try (InputStream in = ReferenceServicesStub.class.getResourceAsStream("reference-services.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("upc")) {
                    upc.put(f[1], f);
                } else if (f[0].equals("subscription")) {
                    subscriptions.put(f[1], f);
                }
            }
        }
        InetSocketAddress lo = new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort);
        https = HttpsServer.create(lo, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/speedtest/", this::upc);
        http = HttpServer.create(new InetSocketAddress(lo.getAddress(), httpPort), 0);
        http.createContext("/speedtest/getMobileSubscriptionInfo.php", this::subscription);
        https.start();
        http.start();
    }

    public static ReferenceServicesStub start(int httpsPort, int httpPort, SSLContext tls) throws IOException {
        return new ReferenceServicesStub(httpsPort, httpPort, tls);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void upc(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        String id = q.get("id");
        String[] trace = id == null ? null : traces.get(id);
        if (path.endsWith("/triggerUpcServices.php") && upc.containsKey(q.get("testuserid"))) {
            id = q.get("testuserid") + "-" + q.get("seriesid") + "-" + q.get("testid");
            long now = System.currentTimeMillis();
            if ("1".equals(q.get("trace"))) {
                traces.put(id, new String[] {q.get("testuserid"), Long.toString(now), "0"});
            } else if (traces.containsKey(id)) {
                traces.get(id)[2] = Long.toString(now);
            }
            GeoLocationStub.send(ex, 200, id);
        } else if (path.endsWith("/getUpcAccessData.php") && trace != null) {
            String[] u = upc.get(trace[0]);
            GeoLocationStub.send(ex, 200, String.format(Locale.ROOT, "{\"accessId\":\"%s\",\"postalCode\":%s,\"city\":\"%s\","
                    + "\"street\":\"%s\",\"streetNumber\":\"%s\",\"connectionType\":\"%s\",\"cpe\":\"%s\","
                    + "\"accessProfileDownload\":%s,\"accessProfileUpload\":%s,\"node\":\"%s\",\"cmts\":\"%s\","
                    + "\"topologyChain\":[%s,%s]}", id, u[2], u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11],
                    hop(u[10], "NODE", u), hop(u[11], "CMTS", u)));
        } else if (path.endsWith("/getUpcRemoteData.php") && trace != null) {
            String[] u = upc.get(trace[0]);
            long end = trace[2].equals("0") ? System.currentTimeMillis() : Long.parseLong(trace[2]);
            GeoLocationStub.send(ex, 200, "{\"duration\":" + (end - Long.parseLong(trace[1])) + ",\"downstreamChannel\":["
                    + channels(u[12]) + "],\"upstreamChannel\":[" + channels(u[13]) + "]}");
        } else {
            GeoLocationStub.send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String hop(String key, String type, String[] u) {
        return String.format("{\"key\":\"%s\",\"type\":\"%s\",\"postalCode\":%s,\"city\":\"%s\"}", key, type, u[2], u[3]);
    }

    private static String channels(String list) {
        StringBuilder sb = new StringBuilder();
        for (String c : list.split(",")) {
            String[] f = c.split(":");
            sb.append(sb.length() == 0 ? "" : ",").append("{\"frequency\":").append(f[0]).append(",\"snr\":")
                    .append(f[1]).append(",\"modulation\":\"").append(f[2]).append("\"}");
        }
        return sb.toString();
    }

    private void subscription(HttpExchange ex) throws IOException {
        String[] s = subscriptions.get(query(ex).get("ip"));
        if (s == null) {
            GeoLocationStub.send(ex, 404, "{\"error\":\"unknown ip\"}");
            return;
        }
        GeoLocationStub.send(ex, 200, String.format("{\"radioAccessTechnology\":\"%s\",\"throttlingStatus\":\"%s\","
                + "\"roamingStatus\":\"%s\",\"paymentType\":\"%s\",\"maximumBitRateUpload\":%s,"
                + "\"maximumBitRateDownload\":%s}", s[2], s[3], s[4], s[5], s[6], s[7]));
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                ReferenceServerStub.tlsContext(Path.of(args[2]), args[3].toCharArray()));
        System.out.println("ReferenceServicesStub listening on ports " + args[0] + " (HTTPS) and " + args[1]);
    }
}
