/*
 * Loads per-connection TCP statistics, either by an HTTP download from the measurement's reference
 * server or from raw text, and holds them for querying. Both paths end in initializeFromStream. It
 * reads "key: value" header lines into the connection fields, then a blank line, then a
 * tab-separated column header line. After that come data rows, and fillData adds each one to the
 * named Web10GField series keyed by the row's timestamp. getAsTable later joins those series into
 * rows ordered by timestamp, and the getters expose the header values and individual fields.
 */
package ch.dorlavo.speedtest.library.utils.web10g;

import ch.dorlavo.speedtest.library.data.web10g.Web10GField;
import ch.dorlavo.speedtest.library.data.web10g.Web10GRow;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Web10GResults {
    private static final Logger LOG = LogManager.getLogger(Web10GResults.class);
    private static final String WEB10G_RESULTS_URL = "getweb100results.php";

    /**
     * The header values below stay null when their header line is absent or, for the numeric ones,
     * cannot be parsed.
     */
    private Long timestamp;
    private String localAddress;
    private String remoteAddress;
    private Integer localPort;
    private Integer remotePort;
    private Long connectionID;

    /**
     * Maps a column header name to the series collected for it. Keys come from the data header
     * line, createFrom or addField.
     */
    private final HashMap<String, Web10GField> dataFields = new HashMap<>();

    Web10GResults() {
    }

    public static Optional<Web10GResults> retrieveUsingConfig(
            MeasurementConfiguration config,
            boolean isDownload) {
        return retrieveUsingConfig(config, isDownload, 0);
    }

    /**
     * Returns empty both for an IO failure and for a download or parse that was rejected, so
     * callers cannot tell the two apart.
     */
    public static Optional<Web10GResults> retrieveUsingConfig(
            MeasurementConfiguration config,
            boolean isDownload,
            int streamNr
    ) {
        Web10GResults r = new Web10GResults();
        try {
            if (r.initializeFromDownload(config, isDownload, streamNr)) {
                return Optional.of(r);
            }
        } catch (IOException ioe) {
            LOG.error("Failed to get web10g results", ioe);
            return Optional.empty();
        }
        return Optional.empty();
    }

    public static Web10GResults createFrom(Map<String, Web10GField> fields) {
        Web10GResults r = new Web10GResults();
        r.dataFields.putAll(fields);
        return r;
    }

    /**
     * The text is encoded with the platform default charset, and InputStreamReader decodes with
     * the same default, so the round trip matches.
     */
    public static Optional<Web10GResults> createFromText(String rawData) {
        try {
            InputStream inputStream = new ByteArrayInputStream(rawData.getBytes());
            Web10GResults r = new Web10GResults();
            if (r.initializeFromStream(inputStream)) {
                return Optional.of(r);
            }
        } catch (IOException ioe) {
            LOG.error("Failed to parse web10g results from text", ioe);
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Returns rows in ascending timestamp order. Each row holds only the fields that have a value
     * at that timestamp. For example, if field A has times 1.0 and 2.0 and field B only 2.0, the
     * rows are 1.0 {A} and 2.0 {A, B}.
     */
    public List<Web10GRow> getAsTable() {
        ArrayList<Web10GRow> table = new ArrayList<>();

        // collect every timestamp measured by any field, so that each row
        // covers all fields even when some of them lack a value at that time
        SortedSet<Double> allTimestamps = new TreeSet<>();
        for (Map.Entry<String, Web10GField> entry: dataFields.entrySet()) {
            Web10GField field = entry.getValue();
            if (field != null &&
                    field.getValues() != null) {
                allTimestamps.addAll(field.getValues().keySet());
            }
        }

        for (Double ts : allTimestamps) {
            // The order of fields within a row follows the HashMap iteration order of dataFields,
            // not the column order of the source data.
            Map<String, Long> rowValues = new LinkedHashMap<>();
            for (Map.Entry<String, Web10GField> entry: dataFields.entrySet()) {
                String fieldName = entry.getKey();
                Web10GField field = entry.getValue();

                Long value = null;
                if (field != null &&
                        field.getValues() != null) {
                    value = field.getValues().get(ts);
                }

                if (value != null) {
                    rowValues.put(fieldName, value);
                }
            }
            table.add(Web10GRow.of(ts, rowValues));
        }

        return table;
    }

    /**
     * The requested test id is offset by the direction and the stream number. For an upload with
     * test id 42 and stream 2, testid is 42 + 3000000 + 100000 * 2 = 3200042. The server address,
     * CGI path and ids all come from the configuration.
     */
    private boolean initializeFromDownload(
            MeasurementConfiguration config,
            boolean isDownload,
            int streamNr
    ) throws IOException {
        final int startingStreamIdDownload = 2000000;
        final int startingStreamIdUpload = 3000000;

        int startingStreamId = isDownload ? startingStreamIdDownload : startingStreamIdUpload;
        final String url = String.format("http://%s/%s%s?testuserid=%d&seriesid=%d&testid=%d",
                config.getReferenceServer(), config.getCgiPath(),
                WEB10G_RESULTS_URL, config.getUserId(),
                config.getTestSeriesId(),
                config.getTestId() + startingStreamId + 100000 * streamNr);
        LOG.debug("Downloading WEB10G from {}", url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                LOG.warn("WEB10G Results could not be downloaded from URL: {}", url);
                return false;
            }
            // isSuccessful accepts any 2xx status, so this extra check also rejects other 2xx
            // codes such as 204.
            if (response.code() != 200) {
                LOG.warn("WEB10G Results could not be downloaded from." +
                        " Server responded with HTTP {} ", response.code());
                return false;
            }
            if (response.body() == null) {
                LOG.warn("WEB10G Results could not be downloaded from." +
                        " Server responded with empty body");
                return false;
            }
            // The stream is read fully before the try-with-resources block closes the response.
            return initializeFromStream(response.body().byteStream());
        }
    }

    /**
     * Returns true only when a header section, a blank line, a column header line and valid data
     * rows up to the end of the stream were all read. Any malformed header or data line makes it
     * return false, and the fields already filled are kept.
     */
    private boolean initializeFromStream(InputStream inputStream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            // read info about this data
            boolean readingData = false;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    // Blank lines before the first header line are ignored; only a blank line
                    // after at least one "key: value" line starts the data section.
                    if (readingData) {
                        // read next line as header
                        String headers = reader.readLine();
                        if (headers == null) {
                            LOG.info("Failed to read data headers");
                            return false;
                        }
                        if (headers.trim().isEmpty()) {
                            LOG.info("Data header line was empty");
                            return false;
                        }
                        String[] headerFields = Arrays.stream(headers.split("\t"))
                                .map(String::trim)
                                .toArray(String[]::new);

                        // read data
                        while ((line = reader.readLine()) != null) {
                            // A single rejected row stops parsing and fails the whole result,
                            // while rows that fillData skips do not.
                            if (!fillData(headerFields, line)) {
                                return false;
                            }
                        }
                        // all data read
                        return true;
                    }
                    // else ignore
                } else {
                    // something not empty
                    if (line.equals("not available")) {
                        // web10g data were not available
                        LOG.info("'not available' found in response," +
                                " web10g data were not available");
                        return false;
                    }

                    // Exactly one ": " separator is required, so a value that itself contains ": "
                    // makes the whole parse fail.
                    String[] kv = line.split(": ");
                    if (kv.length != 2) {
                        LOG.info("incorrect number of kv entries during web10g header parsing");
                        return false;
                    }
                    readingData = true;
                    String key = kv[0];
                    String value = kv[1];
                    if (key.equalsIgnoreCase("timestamp")) {
                        timestamp = safeParseLong(value);
                        continue;
                    }
                    if ("localaddress".equalsIgnoreCase(key)) {
                        localAddress = value;
                        continue;
                    }
                    if ("remoteaddress".equalsIgnoreCase(key)) {
                        remoteAddress = value;
                        continue;
                    }
                    if ("localport".equalsIgnoreCase(key)) {
                        localPort = safeParseInteger(value);
                        continue;
                    }
                    if ("remoteport".equalsIgnoreCase(key)) {
                        remotePort = safeParseInteger(value);
                        continue;
                    }
                    if ("connection id".equalsIgnoreCase(key)) {
                        connectionID = safeParseLong(value);
                        continue;
                    }
                    // Unknown header keys are logged but still count as header lines, so the blank
                    // line after them begins the data section.
                    LOG.info("Unhandled header: {}", key);
                }
            }

            // Reached when the stream ends before any data section was found, such as input made
            // only of header lines.
            return false;
        }
    }

    /**
     * Columns are matched to headers by position, and column 0 must be the timestamp for the row.
     * It returns false for a column count mismatch or an unparsable timestamp, which aborts the
     * whole parse.
     */
    private boolean fillData(String[] headers, String line) {
        String[] fields = line.split("\t");
        if (headers.length != fields.length) {
            // A two-column line whose second column reads "Invalid argument" is treated as
            // skippable noise, not as a column mismatch.
            if (fields.length == 2 &&
                    fields[1].equalsIgnoreCase("Invalid argument")) {
                // web10g can print invalid lines like this
                // just ignore this line
                LOG.warn("Web10G Results contained 'Invalid argument', (web10g bug) skipping line");
                return true;
            }
            LOG.info("field line didn't match headers: {} != {}",
                    headers.length, fields.length);
            return false;
        }

        Double parsedTimestamp = safeParseDouble(fields[0]);
        if (parsedTimestamp == null) {
            LOG.info("Unable to parse timestamp (first field): {}", fields[0]);
            return false;
        }

        // Starts at 1 because column 0 holds the timestamp, not a field. Repeated header names
        // share one Web10GField.
        for (int i = 1; i < headers.length; i++) {
            Web10GField field = getDataField(headers[i]);
            if (field == null) {
                field = new Web10GField(headers[i]);
                dataFields.put(headers[i], field);
            }
            try {
                // A non-numeric cell is logged and left out for that timestamp, but the row still
                // counts as read.
                field.put(parsedTimestamp, Long.parseLong(fields[i]));
            } catch (NumberFormatException nfe) {
                LOG.warn("NumberFormatException for field {} -> {}",
                        headers[i], fields[i]);
            }
        }
        return true;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public Long getConnectionID() {
        return connectionID;
    }

    public Web10GField getDataField(String name) {
        return dataFields.get(name);
    }

    public boolean hasDataField(String name) {
        return dataFields.containsKey(name);
    }

    /**
     * The safeParse helpers return null instead of throwing, so a bad header value leaves its
     * field null.
     */
    private Integer safeParseInteger(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private Long safeParseLong(String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private Double safeParseDouble(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Returns the live key set of the internal map, so later addField calls show up in it.
     */
    public Set<String> getAllFieldNames() {
        return dataFields.keySet();
    }

    /**
     * Empty when the field does not exist; otherwise the answer depends entirely on
     * Web10GField.getFinalValue.
     */
    public Optional<Long> getFinalValue(String fieldName) {
        Web10GField field = getDataField(fieldName);
        if (field == null) {
            return Optional.empty();
        }
        return field.getFinalValue();
    }

    /**
     * Replaces any field already stored under the same name.
     */
    void addField(String name, Web10GField field) {
        dataFields.put(name, field);
    }

}
