/*
 * Shared string pieces for building HTTP requests and URLs by hand, naming server scripts and
 * query keys, matching error text, and naming TCP and connection details in server replies.
 */
package ch.dorlavo.speedtest.library.utils;

/**
 * 
 * Constants that are used by more class.
 *
 */
public class Constants {

	public static final String HTTP_URI_START = "http://";
	public static final String HTTP_CRLF = "\r\n";
	public static final String HTTP_CRLF_RR = "\r\r";
	public static final String HTTP_CRLF_NN = "\n\n";
	public static final String HTTP_QUESTION_MARK = "?";
	public static final String HTTP_AMPERSAND = "&";
	public static final String HTTP_EQUAL_SIGN = "=";
	public static final String HTTP_COLON = ":";
	public static final String HTTP_WHITESPACE = " ";
	public static final String HTTP_EMPTY = "";
	/**
	 * Request-line prefixes already end in a slash, so a path without a leading slash is appended
	 * directly.
	 */
	public static final String HTTP_GET = "GET /";
	public static final String HTTP_POST = "POST /";
	public static final String HTTP_SLASH = "/";
	/**
	 * UpcServiceTrigger uses the testuserid, seriesid, testid and trace keys as query names and
	 * the three .php names as URL path segments.
	 */
	public static final String HTTP_TEST_USER_ID = "testuserid";
	public static final String HTTP_MSS = "mss";
	public static final String HTTP_UPC_TRIGGER = "triggerUpcServices.php";
	public static final String HTTP_UPC_RESULTS_ACCESSINFO = "getUpcAccessData.php";
	public static final String HTTP_UPC_RESULTS_SNR = "getUpcRemoteData.php";
	public static final String HTTP_LOGTRAFFIC = "logtraffic";
	public static final String HTTP_DURATION = "duration";
	public static final String HTTP_SERIES_ID = "seriesid";
	public static final String HTTP_TEST_ID = "testid";
	public static final String HTTP_CONTROL = "control";
	public static final String HTTP_IP = "ip";
	public static final String HTTP_TRACE = "trace";
	public static final String HTTP_1_1 = "HTTP/1.1";
	public static final String HTTP_HOST = "Host";

	public static final String HTTP_CLOSE_CONNECTION = "Connection: Close";

	public static final String HTTP_500_ERROR = "500";
	public static final String HTTP_503_ERROR = "503";
	public static final String HTTP_MOBILE_SUBSCRIPTION_ERROR = "no subscription information available";

	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	/**
	 * The multipart boundary is fixed inside the header value, so any multipart body built with it
	 * must use the same boundary text.
	 */
	public static final String HTTP_CONTENT_TYPE_MULTIPART_FORM_DATA = "multipart/form-data; boundary=willnotoccur";
	public static final String HTTP_CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String HTTP_CONTENT_LENGTH = "Content-Length";

	/**
	 * Upper-case MSS is a separate constant from the lower-case HTTP_MSS key, and string
	 * comparisons are case-sensitive, so the right one must be picked.
	 */
	public static final String MSS = "MSS";
	public static final String SACK = "SACK";
	public static final String WIN_SCALE_RESV = "WinScaleRcvd";
	public static final String WIN_SCALE_SENT = "WinScaleSent";
	public static final String R_WIN_RESV = "MaxRwinRcvd";
	public static final String R_WIN_SENT = "MaxRwinSent";

	public static final String PUBLIC_IP = "Remote-IP";
	public static final String SERVER_IP = "Server-IP";
	public static final String CLIENT_HOSTNAME = "Client-Hostname";
	public static final String TIMESTAMP = "Timestamp";
	public static final String IPV4_INTERNET_0 = "0.0.0.0";
	public static final String IPV6_LOCAL_HOST = "::/0";
	public static final String IPV6_LINK_LOCAL_PREFIX = "fe80::";
	public static final String IPV6_TEREDO_PREFIX = "2001:0:";
	public static final String GOOGLE_DNS = "8.8.8.8";
	public static final String GOOGLE_DNSV6 = "2001:4860:4860::8888";
	/**
	 * Kept as text; UpcServiceTrigger parses it with Integer.parseInt when building HTTPS URLs.
	 */
	public static final String HTTPS_PORT = "443";

	/**
	 * Private so the holder is never instantiated; every member is static.
	 */
	private Constants() {
	}
}
