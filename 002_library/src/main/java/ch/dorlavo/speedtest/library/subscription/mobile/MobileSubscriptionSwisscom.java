/*
 * Fetches the mobile subscription record for the configured public IP from the reference server
 * and keeps the parsed result. requestMobileSubscription builds a plain-HTTP URL from the
 * configuration and reads the whole response body. It maps the body with the shared Jackson mapper
 * into MobileSubscriptionData. Its boolean result tells the caller whether
 * getMobileSubscriptionData now holds freshly parsed data.
 */
package ch.dorlavo.speedtest.library.subscription.mobile;

import ch.dorlavo.speedtest.library.data.subscription.mobile.MobileSubscriptionData;
import ch.dorlavo.speedtest.library.subscription.configuration.SubscriptionConfiguration;
import ch.dorlavo.speedtest.library.utils.Constants;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import tools.jackson.core.JacksonException;

/**
 * 
 * Class doing the request and parsing of the mobile subscription data on the
 * reference speed test server.
 *
 */
public class MobileSubscriptionSwisscom {
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(MobileSubscriptionSwisscom.class.getName());
	
	/**
	 * Null until a parse succeeds. It is cleared when the body is read but fails to parse, and
	 * left as it was when the URL or the connection fails.
	 */
	private MobileSubscriptionData subscriptionData;

	
	public MobileSubscriptionSwisscom() {
	}	
	
	public boolean requestMobileSubscription(SubscriptionConfiguration config) {

		// Used for both the connect and the read timeout: ten seconds to connect and ten seconds
		// for each blocking read.
		int controlTime = 10000; // value in milliseconds

		StringBuilder request = new StringBuilder();
		request.append(Constants.HTTP_URI_START);
		request.append(config.getReferenceServer());
		request.append(Constants.HTTP_SLASH);
		request.append(config.getCgiPath());
		request.append(config.getMobileSubscriptionFilename());
		request.append(Constants.HTTP_QUESTION_MARK);
		request.append(Constants.HTTP_IP);
		request.append(Constants.HTTP_EQUAL_SIGN);
		request.append(config.getPublicIp());

		
		URL url;
		try {
			url = new URL(request.toString());
			LOGGER.debug("Examplecom Mobile Subscription request URL:" + url);

		} catch (MalformedURLException e) {
			LOGGER.warn("Could not create URL " + e.getLocalizedMessage(), e);
			return false;
		}
		
		try {

			// now execute the request and parse the server response
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(controlTime);
			conn.setReadTimeout(controlTime);
			conn.setDoOutput(true);
			conn.addRequestProperty("Connection", "close");
			
			// The reader is closed on every path, which also closes the connection's stream.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

		    String line;
		    StringBuilder sb = new StringBuilder();
		    // readLine drops line terminators, so a JSON body spread over several lines is joined
		    // into one string before parsing.
		    while ((line = in.readLine())!= null) {
		      sb.append(line);
		   }
		   String data = sb.toString();
		   subscriptionData = null;
		   if (data != null) {
				try {
					// Returns true only if the whole body maps onto MobileSubscriptionData; any
					// mapping failure is handled by the catch below.
					subscriptionData = Jackson.jsonMapper().readValue(data, MobileSubscriptionData.class);
					return true;

				} catch (JacksonException e) {
					subscriptionData = null;
					LOGGER.error("Exception while parsing the data from JSON: " + data,
							e.fillInStackTrace());
					return false;
				}
		   }
			}

		} catch (IOException | NumberFormatException e) {
			LOGGER.warn("Could not read Server Response " + e.getLocalizedMessage(), e);
			return false;
		}
		LOGGER.warn("Could not read Server Response");
		return false;
	}
	
	public MobileSubscriptionData getMobileSubscriptionData() {
		return subscriptionData;
	}
}
