/*
 * Estimates the device's position by posting the Wi-Fi access points from earlier scans to a
 * geolocation web service. getGeoLocation turns each real BSSID whose channel parses into a
 * WifiAccessPoint. Any channel parse failures are reported through the optional report plugin. The
 * method then serializes a GeoLocationRequest with Jackson and posts it with OkHttp. The reply is
 * parsed as a GeoLocation; if that fails, it is parsed as a GeoLocationError only so the error can
 * be logged. Serialization, network and parse failures are logged and end in a null return, so
 * callers must check for null.
 */
package ch.dorlavo.speedtest.library.utils.location;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.PluginKey;
import ch.dorlavo.speedtest.library.utils.PluginRegistry;
import ch.dorlavo.speedtest.library.utils.ReportService;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.BssidInformation;
import ch.dorlavo.speedtest.library.utils.network.WlanInformation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * GetGeoLocation
 * <p>
 * Get the current geo location from Google Geo Location API.
 * <p>
 */
public class GetGeoLocation {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(GetGeoLocation.class.getName());

    /**
     * The log line below cuts this URL at its first '?', so it must keep one; without it,
     * substring would get -1 and throw.
     */
    private static final String URL = "https://www.googleapis.com/geolocation/v1/geolocate"
            + "?key=YOUR_API_KEY";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Stored by reference and read only when getGeoLocation runs, so changes made to the list
     * before that call are included.
     */
    private List<WlanInformation> wlanList;

    public GetGeoLocation(List<WlanInformation> wlanList) {
        this.wlanList = wlanList;
    }

    /**
     * Get the JSON from the Client information and fetch the Geo Location from the API.
     */
    public GeoLocation getGeoLocation(boolean forceUpdate) {
        LOGGER.debug("Generate POST request from Client information.");
        List<WifiAccessPoint> wifiAccessPoints = new ArrayList<>();
        String postString = null;
        List<String> notes = new ArrayList<>();
        // Walks every BSSID of every scanned network. An empty or null BSSID is passed over
        // without a log line, while one that is not real is logged and skipped.
        for (WlanInformation wlanInfo : this.wlanList) {
            for (BssidInformation bssidInfo : wlanInfo.getBssidList()) {
                if (bssidInfo.getBssid() != null && !bssidInfo.getBssid().isEmpty()) {
                    if (!bssidInfo.isRealBSSID()) {
                        LOGGER.debug("BSSID '" + bssidInfo.getBssid() + "' is not real, skipping.");
                        continue;
                    }
                    WifiAccessPoint wifiAccessPoint = new WifiAccessPoint();
                    wifiAccessPoint.setMacAddress(bssidInfo.getBssid());
                    String sChannel = bssidInfo.getChannel();
                    final long channel;
                    try {
                        // A channel string may list several values separated by commas, and only
                        // the first is used. Example: "36,40" gives 36. "auto", or a null channel,
                        // throws instead, so that BSSID is left out of the request and added to
                        // notes.
                        if (sChannel.contains(",")) {
                            channel = Long.parseLong(sChannel.split(",")[0]);
                        } else {
                            channel = Long.parseLong(sChannel);
                        }
                        wifiAccessPoint.setChannel(channel);
                    } catch (final Exception e) {
                        final String message = "Error parsing channel '" + sChannel + " for BSSID '"
                                + bssidInfo.getBssid() + "'. " + e.getMessage();
                        LOGGER.error(message, e);
                        notes.add(message);
                        // skip this
                        continue;
                    }
                    wifiAccessPoints.add(wifiAccessPoint);
                }
            }
        }

        // Notes exist only when a channel failed. The whole scan, rendered with toString(true) and
        // joined inside braces, is added as the last note so the report carries the input that
        // caused the failures.
        if (!notes.isEmpty()) {
            final String json = "{" + wlanList.stream().map(w -> w.toString(true)).collect(Collectors.joining(",")) + "}";
            notes.add(json);
            // With no report plugin registered, nothing is sent and the failures show only in the
            // log.
            PluginRegistry.optional(PluginKey.report(), null).ifPresent(s -> {
                s.reportThrowable(ReportService.Source.GET_GEO_LOCATION, new PerformanceException("Some channels couldn't be parsed."),
                        false, notes.toArray(new String[] {}));
            });
        }

        // The Wi-Fi list may be empty, for example when every BSSID was skipped; the request is
        // still sent, with an empty array.
        GeoLocationRequest request = new GeoLocationRequest();
        request.setConsiderIp("true");
        request.setWifiAccessPoints(wifiAccessPoints);

        final JsonMapper mapper = Jackson.jsonMapper();
        try {
            postString = mapper.writeValueAsString(request);
        } catch (JacksonException e) {
            LOGGER.error("Could not create POST message from client information", e);
            return null;
        }
        LOGGER.debug("JSON from Client Information: " + postString);

        StringBuilder sb;
        // Builds a new client on each call, with a 2-second connect timeout and a 5-second write
        // timeout; the read timeout keeps the library default.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().connectTimeout(2000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS).build();
        // log the URL without the API key
        LOGGER.debug("Fetch the geo location from URL: " + URL.substring(0, URL.indexOf('?')));
        RequestBody requestBody = RequestBody.create(JSON, postString);
        Request httpRequest = new Request.Builder().url(URL).post(requestBody).build();
        Response httpResponse;
        try {
            httpResponse = okHttpClient.newCall(httpRequest).execute();
        } catch (IOException e) {
            LOGGER.error("Problem during fetching the geo location.", e);
            return null;
        }
        // Any non-2xx status returns null here, so an error body sent with such a status is never
        // parsed; the GeoLocationError fallback below runs only for a 2xx body that is not a
        // GeoLocation.
        if (!httpResponse.isSuccessful()) {
            LOGGER.error("Problem during fetching the geo location, request not successful");
            httpResponse.body().close();
            return null;
        }
        sb = new StringBuilder();
        try (ResponseBody responseBody = httpResponse.body();
                BufferedReader in = new BufferedReader(new InputStreamReader(responseBody.byteStream()), 4096);) {
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            // A read failure is logged but does not return. The text read so far still goes on to
            // parsing, and an empty or cut-off body then usually fails to parse and yields null.
            LOGGER.error("Problem during fetching the geo location.", e);
        } finally {
            httpResponse.body().close();
        }

        LOGGER.debug("Generate Java Object from JSON response: " + sb.toString());
        try {
            // A body that maps to GeoLocation is the only path that returns a non-null result.
            return mapper.readValue(sb.toString(), GeoLocation.class);
        } catch (JacksonException e) {
            LOGGER.error("Could not create Java object from JSON response, try to get error meassage.", e);
            try {
                // Reads the same text a second time as an error object, used only for the log
                // lines; the method returns null either way.
                GeoLocationError geoLocationError = mapper.readValue(sb.toString(), GeoLocationError.class);
                LOGGER.debug("Could not get geo location. Reported Error.");
                LOGGER.debug(geoLocationError.getError().getCode() + " / " + geoLocationError.getError().getMessage());
                return null;
            } catch (JacksonException e1) {
                LOGGER.error("Could not create Java object from JSON error response", e1);
                return null;
            }
        }
    }
}
