/*
 * Answers from a fixed table read once at start and listens on loopback only. Unlike the public
 * geolocation service, it checks no API key and ignores considerIp and channels, so with no known
 * access point it answers 404 even when considerIp is true, where the service would fall back to
 * the caller's IP address.
 */
package ch.dorlavo.speedtest.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the geolocation web service that GetGeoLocation asks (HTTPS, POST
 * /geolocation/v1/geolocate with {"considerIp":..,"wifiAccessPoints":[{"macAddress":..,"channel":..}]}).
 * It looks the sent MAC addresses up in geolocation-aps.txt beside this class (MAC, latitude,
 * longitude, accuracy in m) and answers {"location":{"lat":..,"lng":..},"accuracy":..} with the
 * mean of the known ones, or 404 {"error":{"code":404,"message":"Not Found","errors":[...]}} when
 * none of them is known.
 * <p>
 * Run: {@code java -cp stubs/target/classes ch.dorlavo.speedtest.stubs.GeoLocationStub <port>
 * <keystore.p12> <password>}; callers reach it by the service's host name through a hosts file.
 */
public final class GeoLocationStub {

    private static final Pattern MAC = Pattern.compile("\"macAddress\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpsServer server;
    private final Map<String, double[]> known = new HashMap<>();

    private GeoLocationStub(int port, SSLContext tls) throws IOException {
        try (InputStream in = GeoLocationStub.class.getResourceAsStream("geolocation-aps.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 4 && !f[0].startsWith("#")) {
                    known.put(f[0].toUpperCase(Locale.ROOT), new double[] {Double.parseDouble(f[1]),
                            Double.parseDouble(f[2]), Double.parseDouble(f[3])});
                }
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/geolocation/v1/geolocate", this::handle);
        server.start();
    }

    public static GeoLocationStub start(int port, SSLContext tls) throws IOException {
        return new GeoLocationStub(port, tls);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<double[]> found = new ArrayList<>();
        Matcher m = MAC.matcher(body);
        while (m.find()) {
            double[] ap = known.get(m.group(1).toUpperCase(Locale.ROOT));
            if (ap != null) {
                found.add(ap);
            }
        }
        if (!"POST".equals(ex.getRequestMethod()) || found.isEmpty()) {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\",\"errors\":[{\"domain\":\"geolocation\","
                    + "\"reason\":\"notFound\",\"message\":\"Not Found\"}]}}");
            return;
        }
        double[] sum = new double[3];
        for (double[] ap : found) {
            for (int i = 0; i < 3; i++) {
                sum[i] += ap[i] / found.size();
            }
        }
        send(ex, 200, String.format(Locale.ROOT, "{\"location\":{\"lat\":%.7f,\"lng\":%.7f},\"accuracy\":%.1f}",
                sum[0], sum[1], sum[2]));
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), ReferenceServerStub.tlsContext(Path.of(args[1]), args[2].toCharArray()));
        System.out.println("GeoLocationStub listening on port " + args[0]);
    }
}
