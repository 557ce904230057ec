/*
 * Starts and stops remote measurements on the reference server and fetches their results over
 * HTTPS. Each public method builds a URL under the speedtest path on port 443, sends a GET through
 * a freshly built OkHttp client, and returns the response body as a string. A null lookup id, a
 * non-success status, a missing body or any exception yields null, and exceptions are logged as
 * warnings.
 */
package ch.dorlavo.speedtest.library.utils;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 
 * Util class to trigger remote measurements.
 *
 */
public class UpcServiceTrigger {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(UpcServiceTrigger.class.getName());

	private UpcServiceTrigger() {
	}

	private static OkHttpClient getHttpClient(MeasurementConfiguration config) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// A null forceIpv4 counts as not forced, since Boolean.TRUE.equals(null) is false, so the
		// IPv6-preferring DNS is used.
		if (!Boolean.TRUE.equals(config.isForceIpv4())) {
			builder.dns(OkHttpDns.PREFER_IPV6);
		}
		// callTimeout bounds the whole call to ten seconds, covering DNS, connecting, writing the
		// request and reading the body.
		return builder.callTimeout(Duration.ofSeconds(10)).build();
	}

	private static HttpUrl createUrlForTriggerMeasurement(MeasurementConfiguration config, boolean start) {
		// HttpUrl encodes the query values. With user 5, series 7 and test 9, a start request has
		// path /speedtest/triggerUpcServices.php and query
		// testuserid=5&seriesid=7&testid=9&trace=1; a stop request ends with trace=0.
		return new HttpUrl.Builder().scheme("https").host(config.getReferenceServer()).port(Integer.parseInt(Constants.HTTPS_PORT)).addPathSegment("speedtest")
			.addPathSegment(Constants.HTTP_UPC_TRIGGER) //
			.addQueryParameter(Constants.HTTP_TEST_USER_ID, String.valueOf(config.getUserId())) //
			.addQueryParameter(Constants.HTTP_SERIES_ID, String.valueOf(config.getTestSeriesId())) //
			.addQueryParameter(Constants.HTTP_TEST_ID, String.valueOf(config.getTestId())) //
			.addQueryParameter(Constants.HTTP_TRACE, start ? "1" : "0").build();
	}

	private static HttpUrl createUrlForCollectAccessInfo(MeasurementConfiguration config, String id) {
		// The lookup id is sent as the id query parameter, encoded by HttpUrl.
		return new HttpUrl.Builder().scheme("https").host(config.getReferenceServer()).port(Integer.parseInt(Constants.HTTPS_PORT)).addPathSegment("speedtest")
			.addPathSegment(Constants.HTTP_UPC_RESULTS_ACCESSINFO).addQueryParameter("id", id) //
			.build();
	}

	private static HttpUrl createUrlForCollectSNR(MeasurementConfiguration config, String id) {
		return new HttpUrl.Builder().scheme("https").host(config.getReferenceServer()).port(Integer.parseInt(Constants.HTTPS_PORT)).addPathSegment("speedtest")
			.addPathSegment(Constants.HTTP_UPC_RESULTS_SNR).addQueryParameter("id", id) //
			.build();
	}

	/**
	 * Triggers the remote measurements.
	 */
	public static String triggerRemoteMeasurement(MeasurementConfiguration config, boolean start) {
		try {
			// URL building sits inside the outer try, so an invalid host or an unparsable port
			// also ends in a null result.
			HttpUrl url = createUrlForTriggerMeasurement(config, start);
			LOGGER.debug(String.format("Triggering measurement on %s", url));
			Request request = new Request.Builder().url(url).get().build();
			try (Response response = getHttpClient(config).newCall(request).execute()) {
				// Only 2xx responses with a body are read; string() consumes the whole body before
				// try-with-resources closes the response.
				if (!response.isSuccessful() || response.body() == null) {
					return null;
				}
				return response.body().string();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
				return null;
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Collects the access information from the remote.
	 */
	public static String collectRemoteAccessInfo(MeasurementConfiguration config, String lookupId) {
		// Returns null without sending a request when no lookup id is given.
		if (lookupId == null) {
			return null;
		}
		try {
			Request request = new Request.Builder().url(createUrlForCollectAccessInfo(config, lookupId)).get().build();
			try (Response response = getHttpClient(config).newCall(request).execute()) {
				if (!response.isSuccessful() || response.body() == null) {
					return null;
				}
				return response.body().string();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
				return null;
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Collects the remote SNR of the measurement.
	 */
	public static String collectRemoteSNR(MeasurementConfiguration config, String lookupId) {
		if (lookupId == null) {
			return null;
		}
		try {
			Request request = new Request.Builder().url(createUrlForCollectSNR(config, lookupId)).get().build();
			try (Response response = getHttpClient(config).newCall(request).execute()) {
				if (!response.isSuccessful() || response.body() == null) {
					return null;
				}
				return response.body().string();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
				return null;
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
			return null;
		}
	}

}
