/*
 * Turns the raw results of one wireline speed test into a PerformanceApplet model and moves that
 * model to and from XML. The constructor only stores the configuration, the per-measurement
 * results and the client interface data. createAppletResultModel then copies them section by
 * section into user data, installation, test result, TCP parameter and server file elements. It
 * fills zeros or empty strings for a missing download, upload, RTT or ICMP result, leaves DNS and
 * traceroute out when they are missing, and keeps the built model for getAppletResultModel. Values
 * the server must supply are written as ###...### placeholder strings, and the static methods
 * write a model as XML behind a fixed declaration and doctype or read one back with a mapper that
 * resolves the model's interface types.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.model.AccessInfo;
import ch.dorlavo.speedtest.library.data.model.AccessInfoClient;
import ch.dorlavo.speedtest.library.data.model.DnsTime;
import ch.dorlavo.speedtest.library.data.model.Download;
import ch.dorlavo.speedtest.library.data.model.IcmpTime;
import ch.dorlavo.speedtest.library.data.model.Limitations;
import ch.dorlavo.speedtest.library.data.model.LocalAccessInfo;
import ch.dorlavo.speedtest.library.data.model.ResponseTime;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.Stream;
import ch.dorlavo.speedtest.library.data.model.StreamInternalBytes;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.TraceHop;
import ch.dorlavo.speedtest.library.data.model.Traceroute;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.WifiAccessPoint;
import ch.dorlavo.speedtest.library.data.model.WifiInformation;
import ch.dorlavo.speedtest.library.data.model.wireline.PerformanceApplet;
import ch.dorlavo.speedtest.library.data.model.wireline.UploadWireline;
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import net.iharder.Base64;
import ch.dorlavo.speedtest.library.data.utils.DorlavoHash;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.traceroute.TraceRouteMeasurement;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Each instance builds from inputs fixed at construction, apart from the two setter-driven
 * options, which must be set before createAppletResultModel to affect the model.
 */
public class WirelineResult {

	/**
	 * Declaration and doctype values that writeXml puts ahead of the serialized model; the
	 * encoding named here is written whatever encoding the target writer really uses.
	 */
	private static final String XML_DECLARATION_VERSION = "1.0";
	private static final String XML_DECLARATION_ENCODING = "UTF-8";
	private static final String XML_DOCTYPE_NAME = "PerformanceApplet";
	private static final String XML_DOCTYPE_REF = "http://performance.dorlavo.ch/services/HSI-PAB.dtd";

	/**
	 * Only config and wirelineDescription are required for building; every other result may be
	 * null and is then reported as zero/empty or left out of the model.
	 */
	private final MeasurementConfiguration config;
	private final TcpDownloadResult downloadResult;
	private final TcpUploadResult uploadResult;
	private final TcpRttResult rttResult;
	private final IcmpResult icmpResult;
	private final IcmpResult icmpResultGateway;
	private final DnsResult dnsResult;
	private final TraceRouteResult traceRouteResult;
	private final TcpFirstConnectResult fctResult;
	private final WirelineDescription wirelineDescription;
	private final InterfaceInformation interfaceInformation;
	/**
	 * Defaults to true; when false, interface limitations are not copied into the model even if
	 * the interface reports some.
	 */
	private boolean appendLimitations = true;
	/**
	 * Copied into the model only when non-null at build time.
	 */
	private LocalAccessInfo localAccessInfo = null;
	

	/**
	 * Holds the model from the latest createAppletResultModel call; stays null until then and is
	 * replaced by each new call.
	 */
	private PerformanceApplet appletResultModel = null;

	/**
	 * Constructor. The result parameters contain the "raw" data from the
	 * individual measurements. Once the object is constructed, get the MODEL of
	 * an applet result via {@link #createAppletResultModel()}. This model can
	 * be e.g. marshalled / unmarshalled to be written / read as XML.
	 * 
	 * @param config
	 *            single configuration
	 * @param downloadResult
	 *            "raw" download results
	 * @param uploadResult
	 *            "raw" upload results
	 * @param rttResult
	 *            "raw" rtt result values
	 * @param dnsResult
	 *            "raw" dns result values
	 * @param traceRouteResult
	 *            "raw" traceroute information
	 */
	public WirelineResult(final MeasurementConfiguration config,
			final TcpDownloadResult downloadResult,
			final TcpUploadResult uploadResult,
			final TcpRttResult rttResult, 
			final IcmpResult icmpResult,
			final IcmpResult icmpResultGateway,
			final DnsResult dnsResult,
			final TraceRouteResult traceRouteResult,
			final TcpFirstConnectResult fctResult,
			final WirelineDescription wirelineDescription,
			final InterfaceInformation interfaceInformation) {
		
		// Nothing is validated here; a null config or wireline description only fails later, in
		// createAppletResultModel.
		this.config = config;
		this.downloadResult = downloadResult;
		this.uploadResult = uploadResult;
		this.rttResult = rttResult;
		this.icmpResult = icmpResult;
		this.icmpResultGateway = icmpResultGateway;
		this.dnsResult = dnsResult;
		this.traceRouteResult = traceRouteResult;
		this.fctResult = fctResult;
		this.wirelineDescription = wirelineDescription;
		this.interfaceInformation = interfaceInformation;
	}

	
	/**
	 * Must be called before createAppletResultModel; the flag is read only while a model is being
	 * built.
	 */
	public void setAppendLimitations(boolean appendLimitations)
	{
		this.appendLimitations = appendLimitations;
	}
	
	/**
	 * Takes effect only for models built afterwards; a null value leaves the local access info
	 * element unset.
	 */
	public void setLocalAccessInfo(LocalAccessInfo localAccessInfo)
	{
		this.localAccessInfo = localAccessInfo;
	}

	/**
	 * Returns the MODEL of the current applet result, if
	 * {@link #createAppletResultModel()} has been called before.
	 * 
	 * @return result model, null if {@link #createAppletResultModel()} has not
	 *         been called
	 */
	public PerformanceApplet getAppletResultModel() {
		// Returns the same instance that was built, so changes made through it also change what
		// later store calls receive.
		return appletResultModel;
	}

	/**
	 * Uses the given attributes to construct a MODEL object of the
	 * "PerformanceApplet" according to the XML schema. If there are no
	 * result objects, the elements within the MODEL will be empty / or set to 0.
	 * 
	 * @throws PerformanceException
	 *             if there is no config or no wireline description
	 */
	public PerformanceApplet createAppletResultModel()
			throws PerformanceException {

		// Both checks run before the field is touched, so a rejected call leaves any previously
		// built model in appletResultModel.
		if (config == null)
			throw new PerformanceException(
					"No config for result creation, cancel.");

		// required for creation
		if (wirelineDescription == null)
			throw new PerformanceException(
					"No wireline description for result creation, cancel.");

		// The new model is assigned to the field first, so it is visible through
		// getAppletResultModel even before this method finishes filling it.
		appletResultModel = new PerformanceApplet();

		// The hash is computed only from config and the download, upload and RTT results; ICMP,
		// DNS, traceroute and interface data do not enter it.
		appletResultModel.setHash(DorlavoHash.getHashString(false,
				config, downloadResult, uploadResult, rttResult));

		// User data combines the configured user id with the connection, location and language
		// details of the wireline description.
		UserData userData = new UserData();
		userData.setUserID(config.getUserId());
		userData.setConnectionType(wirelineDescription.getConnectionType());
		userData.setConnectionTypeDetail(wirelineDescription
				.getConnectionTypeDetail());
		userData.setConnectionLocal(wirelineDescription.getConnectionLocal());
		userData.setPostalCode(wirelineDescription.getPostalCode());
		userData.setCity(wirelineDescription.getCity());
		userData.setCountry(wirelineDescription.getCountry());
		userData.setLanguage(wirelineDescription.getLanguage());
		userData.setBrowserGeoLocationData(wirelineDescription
                .getBrowserGeoLocationData());
		appletResultModel.setUserData(userData);

		UserInstallation userInstallation = new UserInstallation();
		userInstallation.setAppletVersion(wirelineDescription
				.getAppletVersion());
		userInstallation.setJavaVersion(wirelineDescription.getJavaVersion());
		userInstallation.setJavaVendor(wirelineDescription.getJavaVendor());
		userInstallation.setBrowser(wirelineDescription.getBrowser());
		userInstallation.setOs(wirelineDescription.getOs());
		userInstallation.setProxy(wirelineDescription.getProxy());
		
		// Without interface information every client address, WLAN, mobile and limitation field
		// stays unset and no WifiInformation element is added.
		if (interfaceInformation != null) {
			userInstallation.setClientIpv4(interfaceInformation.getIpv4Address());

			userInstallation.setClientIpv6(interfaceInformation.getIpv6Address());
			
			userInstallation.setClientDefaultGatewayIpv4(interfaceInformation.getDefaultGatewayIpv4());
			userInstallation.setClientDefaultGatewayIpv6(interfaceInformation.getDefaultGatewayIpv6());
			
			userInstallation.setClientMacAddress(interfaceInformation.getMacAddress());
			userInstallation.setClientDefaultGatewayMacAddress(interfaceInformation.getDefaultGatewayMac());
			
			userInstallation.setClientPhyNicSpeed(interfaceInformation.getSpeed());

			// WLAN chip, MAC and measure flag are copied whenever the interface reports WLAN;
			// radio type, router MAC, rates, channel and signal are copied only if the measurement
			// itself ran over WLAN.
			if (interfaceInformation.hasWlan()) {
				userInstallation.setClientWlanMeasure(interfaceInformation.isWlanMeasurement());

				userInstallation.setClientWlanChip(interfaceInformation.getWlanChip());
				userInstallation.setClientWlanMacAddress(interfaceInformation.getWlanMac());
				
				if (interfaceInformation.isWlanMeasurement()) {
					userInstallation.setClientWlanRadioType(interfaceInformation.getWlanRadioType());
					userInstallation.setClientWlanRouterMacAddress(interfaceInformation.getWlanRouterMac());

					userInstallation.setClientWlanResvRate(interfaceInformation.getWlanResv());
					userInstallation.setClientWlanTransRate(interfaceInformation.getWlanTrans());
					
					userInstallation.setClientWlanChannel(interfaceInformation.getWlanChannel());
					userInstallation.setClientWlanSignalPegel(interfaceInformation.getWlanSignalPegel());
				}
				
				// Access points are flattened into one list: every BSSID of every listed network
				// becomes one entry carrying its network's SSID, so two SSIDs with three and two
				// BSSIDs give five entries.
				if (interfaceInformation.getWlanInfo() != null && !interfaceInformation.getWlanInfo().isEmpty()) {
					WifiInformation wifiInformation = new WifiInformation();
					
					interfaceInformation.getWlanInfo().forEach(w -> {
						
						String ssid = w.getSsid();
						
						// copy list
						w.getBssidList().forEach(access -> {
							WifiAccessPoint ap = new WifiAccessPoint();
							
							// Every access point gets bandwidth 20 regardless of what was scanned.
							ap.setBandwidth(20);	// TODO: build dynamic
							ap.setBssid(access.getBssid());

							// convert channel string to integer, eventually scrap later
							String sChannel = access.getChannel();
							Integer channel;
							// Only the text before the first comma is parsed, so "11,7" gives
							// channel 11. Missing or non-numeric text leaves the channel null.
							if (sChannel != null && sChannel.contains(",")) {
								channel = parseString(sChannel.split(",")[0]);
							} else {
								channel = parseString(sChannel);
							}
							
							ap.setChannel(channel);
							ap.setConnected(access.isConnected());
							ap.setSsid(ssid);
							
							// transform to int if available
							ap.setFrequency(parseString(access.getFrequency()));
							// Signal power goes through the same parsing as frequency, so text
							// with a unit suffix or spaces becomes null rather than failing the
							// build.
							ap.setSignalPower(parseString(access.getSignalPegel()));
							
							// add
							wifiInformation.getAccessPoints().add(ap);
							
						});
					});
					
					// Set only when at least one network was listed; networks with empty BSSID
					// lists still yield an element, just with no access points.
					appletResultModel.setWifiInformation(wifiInformation);
				}
				
			}
			
			// Mobile fields are copied whenever the interface reports a mobile device, whether or
			// not the measurement ran over it.
			if (interfaceInformation.hasMobile()) {
				userInstallation.setClientMobileMeasure(interfaceInformation.isMobileMeasurement());
				
				userInstallation.setClientMobileMacAddress(interfaceInformation.getMobileMac());
				userInstallation.setClientMobileClass(interfaceInformation.getMobileClass());
				userInstallation.setClientMobileChip(interfaceInformation.getMobileChip());
				
				userInstallation.setClientMobileProvider(interfaceInformation.getMobileProvider());
				
				userInstallation.setClientMobileSignalPegel(interfaceInformation.getMobileSignalPegel());
				userInstallation.setClientMobileRssi(interfaceInformation.getMobileRssi());
				userInstallation.setClientMobileRscp(interfaceInformation.getMobileRscp());
				
				userInstallation.setClientMobileMcc(interfaceInformation.getMobileMcc());
				userInstallation.setClientMobileMnc(interfaceInformation.getMobileMnc());

				userInstallation.setClientMobileConnectionType(interfaceInformation.getMobileConnectionType());
			}
			
			// Limitations need both the appendLimitations flag and a non-empty limit list;
			// otherwise the element stays unset.
			if (appendLimitations && interfaceInformation.getLimit() != null && !interfaceInformation.getLimit().isEmpty()) {
				appletResultModel.setLimitations(Limitations.fromNetworkLimitations(interfaceInformation.getLimit(), true));
			}
		}
		
		appletResultModel.setUserInstallation(userInstallation);

		// Test and series ids and the reference server come straight from the configuration.
		TestResult testResult = new TestResult();
		testResult.setTestID(config.getTestId());
		testResult.setSeriesID(config.getTestSeriesId());
		testResult.setTestServer(config.getReferenceServer());

		// Client time is taken when the model is built, not when the measurements ran, in
		// milliseconds since the epoch.
		testResult.setClientTime(System.currentTimeMillis());

		// server side should substitute this placeholder with real values:
		testResult.setServerTime("###SERVER_TIME###");
		testResult.setPublicIP("###SERVER_PUBLICIP###");
		// A non-empty ISP domain from the configuration is kept; null or empty falls back to the
		// server placeholder.
		testResult
				.setDomain((config.getClientIspDomain() == null || config.getClientIspDomain().isEmpty())?"###SERVER_CLIENTNAME###":config.getClientIspDomain());

		testResult.setTLS(config.isHttps());

		// download
		Download download = new Download();
		// Valid and limited become 1 or 0. Duration and interval are multiplied by 1000, so a test
		// duration of 10 is stored as 10000; rates and byte totals are copied unchanged.
		if (downloadResult != null) {
			download.setValid(downloadResult.isValid() ? 1 : 0);
			download.setLimited(downloadResult.isLimited() ? 1 : 0);
			download.setTestport(config.getTestPort());
			download.setHttpGetResponseTime(downloadResult.getHttpGetTime());
			download.setDuration(downloadResult.getTestDuration() * 1000L);
			download.setInitWaitTime(downloadResult.getInitWaitTime());
			download.setInterval(config.getImportInterval() * 1000L);
			download.setMin(downloadResult.getDataRateMin());
			download.setAvg(downloadResult.getDataRateAvg());
			download.setMax(downloadResult.getDataRateMax());
			download.setMaxPause(getStringFromLong(downloadResult
					.getMaxPauseTime()));
			// Bytes is the comma-joined list of per-interval byte counts, empty when the download
			// is invalid.
			download.setBytes(createByteString(downloadResult.isValid(),
					downloadResult.getDownloadByteToTimeMap().entrySet()));
			download.setBytesTotal(downloadResult.getAllTransferredBytes());
			download.setNumberOfStreams(config
					.getNumberOfParallelDownloadStreams());
			// Only valid per-stream results become stream elements, so the stream list can be
			// shorter than the configured number of streams.
			addDownloadStreamElements(download, downloadResult, config);
		} else {
			// Without a download result every field is zero or empty, except HTTP GET response
			// time, init wait time and number of streams, which stay unset, and no stream elements
			// are added.
			download.setValid(0);
			download.setLimited(0);
			download.setTestport(0);
			download.setDuration(0L);
			download.setInterval(0L);
			download.setMin(0L);
			download.setAvg(0L);
			download.setMax(0L);
			download.setMaxPause("0");
			download.setBytes("");
			download.setBytesTotal(0L);	
		}
		testResult.setDownload(download);

		// upload
		UploadWireline uploadWireline = new UploadWireline();
		// Upload keeps two sets of figures: min, avg, max, max pause and byte total take the
		// server-side values, while the client-side counterparts go into the client fields. Unlike
		// download, max pause is stored as a number rather than text.
		if (uploadResult != null) {
			uploadWireline.setValid(uploadResult.isValid() ? 1 : 0);
			uploadWireline.setLimited(uploadResult.isLimited() ? 1 : 0);
			uploadWireline.setTestport(config.getTestPort());
			uploadWireline.setDuration(uploadResult.getTestDuration() * 1000L);
			uploadWireline.setInterval(config.getImportInterval() * 1000L);
			
			uploadWireline.setMin(uploadResult.getDataRateMinServer());
			uploadWireline.setAvg(uploadResult.getDataRateAvgServer());
			uploadWireline.setMax(uploadResult.getDataRateMaxServer());
			
			uploadWireline.setMaxPause(uploadResult.getMaxPauseTimeServer());
			
			uploadWireline.setBytes(createByteString(uploadResult.isValid(),  uploadResult.getUploadByteToTimeMap().entrySet()));
			
			uploadWireline.setBytesTotal(uploadResult.getAllTransferredBytesServer());
			
			uploadWireline.setClientMin(uploadResult.getDataRateMin());
			uploadWireline.setClientAvg(uploadResult.getDataRateAvg());
			uploadWireline.setClientMax(uploadResult.getDataRateMax());
			
			uploadWireline.setMaxPauseClient(uploadResult.getMaxPauseTime());
			
			uploadWireline.setBytesTotalClient(uploadResult.getAllTransferredBytes());
			
			uploadWireline.setNumberOfStreams(config
					.getNumberOfParallelUploadStreams());
			addUploadStreamElements(uploadWireline, uploadResult, config);
		} else {
			// A missing upload zeroes only the server-side fields; the client-side fields and the
			// stream count stay unset.
			uploadWireline.setValid(0);
			uploadWireline.setLimited(0);
			uploadWireline.setTestport(0);
			uploadWireline.setDuration(0L);
			uploadWireline.setInterval(0L);
			uploadWireline.setMin(0L);
			uploadWireline.setAvg(0L);
			uploadWireline.setMax(0L);
			uploadWireline.setMaxPause(0L);
			uploadWireline.setBytes("");
			uploadWireline.setBytesTotal(0L);
		}
		testResult.setUpload(uploadWireline);

		// response time
		ResponseTime rtt = new ResponseTime();
		// RTT and jitter values, each sample included, are divided by 1000 before storing; samples
		// 12000 and 15000 become 12 and 15, joined by a comma without spaces, and an empty list
		// gives an empty string. The test port comes from the RTT result, not from the
		// configuration.
		if (rttResult != null) {
			rtt.setValid(rttResult.isValid() ? 1 : 0);
			rtt.setTestport(rttResult.getTestPort());
			rtt.setMin(rttResult.getRttMin() / 1000);
			rtt.setAvg(rttResult.getRttAvg() / 1000);
			rtt.setMax(rttResult.getRttMax() / 1000);
			rtt.setSamples(rttResult.getRttList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));

			rtt.setJitterMin(rttResult.getJitterMin() / 1000);
			rtt.setJitterAvg(rttResult.getJitterAvg() / 1000);
			rtt.setJitterMax(rttResult.getJitterMax() / 1000);
			rtt.setJitterSamples(rttResult.getJitterList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));
		} else {
			rtt.setValid(0);
			rtt.setTestport(0);
			rtt.setMin(0L);
			rtt.setAvg(0L);
			rtt.setMax(0L);
			rtt.setSamples("");
			rtt.setJitterMin(0L);
			rtt.setJitterAvg(0L);
			rtt.setJitterMax(0L);
			rtt.setJitterSamples("");
		}
		testResult.setResponseTime(rtt);
		
		// icmp time
		IcmpTime icmp = new IcmpTime();
		// ICMP figures follow the RTT scaling, except TTL minimum, average, maximum and samples,
		// which are copied unscaled.
		if (icmpResult != null) {
			icmp.setValid(icmpResult.isValid() ? 1 : 0);
			icmp.setMin(icmpResult.getIcmpMin() / 1000);
			icmp.setAvg(icmpResult.getIcmpAvg() / 1000);
			icmp.setMax(icmpResult.getIcmpMax() / 1000);
			icmp.setSamples(icmpResult.getIcmpList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));

			icmp.setJitterMin(icmpResult.getJitterMin() / 1000);
			icmp.setJitterAvg(icmpResult.getJitterAvg() / 1000);
			icmp.setJitterMax(icmpResult.getJitterMax() / 1000);
			icmp.setJitterSamples(icmpResult.getJitterList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));
			
			icmp.setTtlMin(icmpResult.getTtlMin());
			icmp.setTtlAvg(icmpResult.getTtlAvg());
			icmp.setTtlMax(icmpResult.getTtlMax());
			icmp.setTtlSamples(icmpResult.getTtlList().stream().map(Object::toString).collect(Collectors.joining(",")));
			
		} else {
			icmp.setValid(0);
			icmp.setMin(0L);
			icmp.setAvg(0L);
			icmp.setMax(0L);
			icmp.setSamples("");
			icmp.setJitterMin(0L);
			icmp.setJitterAvg(0L);
			icmp.setJitterMax(0L);
			icmp.setJitterSamples("");
			icmp.setTtlMin(0L);
			icmp.setTtlAvg(0L);
			icmp.setTtlMax(0L);
			icmp.setTtlSamples("");
		}
		testResult.setIcmpTime(icmp);
		
		
		// icmp time to the gateway
		IcmpTime icmpGateway = new IcmpTime();
		// Same mapping as the ICMP block above, applied to the gateway ping result; a null result
		// again gives zeros and empty strings.
		if (icmpResultGateway != null) {
			icmpGateway.setValid(icmpResultGateway.isValid() ? 1 : 0);
			icmpGateway.setMin(icmpResultGateway.getIcmpMin() / 1000);
			icmpGateway.setAvg(icmpResultGateway.getIcmpAvg() / 1000);
			icmpGateway.setMax(icmpResultGateway.getIcmpMax() / 1000);
			icmpGateway.setSamples(icmpResultGateway.getIcmpList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));

			icmpGateway.setJitterMin(icmpResultGateway.getJitterMin() / 1000);
			icmpGateway.setJitterAvg(icmpResultGateway.getJitterAvg() / 1000);
			icmpGateway.setJitterMax(icmpResultGateway.getJitterMax() / 1000);
			icmpGateway.setJitterSamples(icmpResultGateway.getJitterList().stream().map(v -> (v / 1000)).map(Object::toString).collect(Collectors.joining(",")));
			
			icmpGateway.setTtlMin(icmpResultGateway.getTtlMin());
			icmpGateway.setTtlAvg(icmpResultGateway.getTtlAvg());
			icmpGateway.setTtlMax(icmpResultGateway.getTtlMax());
			icmpGateway.setTtlSamples(icmpResultGateway.getTtlList().stream().map(Object::toString).collect(Collectors.joining(",")));
			
		} else {
			icmpGateway.setValid(0);
			icmpGateway.setMin(0L);
			icmpGateway.setAvg(0L);
			icmpGateway.setMax(0L);
			icmpGateway.setSamples("");
			icmpGateway.setJitterMin(0L);
			icmpGateway.setJitterAvg(0L);
			icmpGateway.setJitterMax(0L);
			icmpGateway.setJitterSamples("");
			icmpGateway.setTtlMin(0L);
			icmpGateway.setTtlAvg(0L);
			icmpGateway.setTtlMax(0L);
			icmpGateway.setTtlSamples("");
		}
		testResult.setIcmpTimeGateway(icmpGateway);
		

		// dns
		if (dnsResult != null) {
			DnsTime dns = new DnsTime();
			dns.setValid(dnsResult.isValid() ? 1 : 0);
			dns.setDnsTime1st(dnsResult.getDnsTime1st() / 1000);
			dns.setDnsTime2nd(dnsResult.getDnsTime2nd() / 1000);
			
			if (dnsResult.getDnsServer() != null && dnsResult.getDnsServerAddress() != null) {
				dns.setDnsServerName(dnsResult.getDnsServer());
				dns.setDnsServerIpAddress(dnsResult.getDnsServerAddress());
				dns.setDnsTestServer(dnsResult.getDnsResolveAddress());
			} else if (interfaceInformation != null) {
				dns.setDnsServerName(interfaceInformation.getDnsServerName());
				dns.setDnsServerIpAddress(interfaceInformation.getDnsServerIpAddress());
				dns.setDnsTestServer(interfaceInformation.getDnsTestServer());
			}
			testResult.setDnsTime(dns);
		}

		// traceroute
		if (traceRouteResult != null) {
			Traceroute traceroute = new Traceroute();
			traceroute.setValid(traceRouteResult.isValid() ? 1 : 0);
			traceroute.setHopCount(traceRouteResult.getHopCount());
			for (final TraceHopData hopEntry : traceRouteResult
					.getTraceHopList()) {
				final TraceHop hop = new TraceHop(hopEntry.getHop(),
						hopEntry.getMinIcmp() / 1000, hopEntry.getHopIp(),
						hopEntry.getHopHostName());
				traceroute.getTraceHopList().add(hop);
			}
			testResult.setTraceroute(traceroute);
		}
		
		appletResultModel.setTestResult(testResult);

		// tcp parameter
		TCPParameter tcpParameter = new TCPParameter();
		// A null or "n/a" local address is written as an empty string. LocalIP80 receives the same
		// IPv4 value as LocalIP.
		if (config.getRemoteValues() != null) {
			if (config.getRemoteValues().getLocalIp4() != null && !config.getRemoteValues().getLocalIp4().equals("n/a")) {
				tcpParameter.setLocalIP(config.getRemoteValues().getLocalIp4());
			} else {
				tcpParameter.setLocalIP("");
			}
			
			if (config.getRemoteValues().getLocalIp4() != null && !config.getRemoteValues().getLocalIp4().equals("n/a")) {
				tcpParameter.setLocalIP80(config.getRemoteValues().getLocalIp4());
			} else {
				tcpParameter.setLocalIP80("");
			}
			
			if (config.getRemoteValues().getLocalIp6() != null && !config.getRemoteValues().getLocalIp6().equals("n/a")) {
				tcpParameter.setLocalIPv6(config.getRemoteValues().getLocalIp6());
			} else {
				tcpParameter.setLocalIPv6("");
			}
			
			// Web100 output is the inverse of the error flag: 1 when no error was reported, 0 when
			// one was.
			tcpParameter
					.setWeb100Output(config.getRemoteValues().isWeb100Error() ? 0
							: 1);
			tcpParameter.setMss(config.getRemoteValues().getTcpMss());
			tcpParameter.setRwin(config.getRemoteValues().getTcpRwinResv());
			tcpParameter
					.setWscale(config.getRemoteValues().getTcpWscaleResv());
			
			// The used receive window comes from the download result's own configuration and is
			// null when there is no download result.
			tcpParameter.setRwinUsed(downloadResult == null ? null
							: downloadResult.getConfig()
									.getFixSocketBufferSize());
			tcpParameter
					.setTimestamps(config.getRemoteValues().getRemoteTimestamp());
			tcpParameter.setSack(config.getRemoteValues().getTcpSack());
		}
		else
		{
			// Without remote values every field is zero or empty, and the used receive window is
			// left unset.
			tcpParameter.setLocalIP("");
			tcpParameter.setLocalIP80("");
			tcpParameter.setLocalIPv6("");
			tcpParameter.setWeb100Output(0);
			tcpParameter.setMss(0);
			tcpParameter.setRwin(0);
			tcpParameter.setWscale(0);
			tcpParameter.setTimestamps(0L);
			tcpParameter.setSack(0);
		}
		appletResultModel.setTcpParameter(tcpParameter);

		// server file info
		addServerDataDownloadElements(appletResultModel, config);
		// Upload file placeholders follow the download ones, one per configured parallel upload
		// stream.
		addServerDataUploadElements(appletResultModel, config);


		// Console output is written as an empty string here.
		appletResultModel.setJavaConsoleOutput("");

		AccessInfoClient accessInfoClient = new AccessInfoClient();
		// Access info is another server placeholder; the client never fills a real value into it
		// here.
		accessInfoClient.setValue("###SERVER_ACCESSINFO###");

		appletResultModel.setAccessInfo(accessInfoClient);

		if (localAccessInfo != null) {
			appletResultModel.setLocalAccessInfo(localAccessInfo);
		}

		return appletResultModel;
	}

	
	
	/**
	 * Returns null for null, empty or non-numeric text instead of throwing; nothing is trimmed, so
	 * " 6" or "6 MHz" give null while "6" gives 6.
	 */
	private Integer parseString(String s) {
		Integer returnValue = null;
		if (s != null && !s.isEmpty()) {
			try {
				returnValue = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// do nothing
			}
		}

		return returnValue;
	}
	

	/**
	 * Joins only the map values, the byte counts, with commas in the entry set's iteration order;
	 * keys are ignored. Entries 0→100 and 1000→250 give "100,250", while an invalid result or an
	 * empty set gives "".
	 */
	private String createByteString(boolean valid,
			Set<Map.Entry<Long, Long>> entrySet) {

		StringBuilder sb = new StringBuilder();

		if (valid) {
			for (Map.Entry<Long, Long> byteEntry : entrySet) {

				sb.append(byteEntry.getValue());
				sb.append(",");
			}

			// Drops the trailing comma; the length check keeps an empty set from failing.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}

		}

		return sb.toString();
	}

	/**
	 * Appends to the download's own stream list; each valid stream's byte map is formatted by
	 * BuilderUtils with the configured import interval, and invalid streams are skipped.
	 */
	private void addDownloadStreamElements(Download download,
			TcpDownloadResult downloadResult, MeasurementConfiguration config) {

		List<Stream> streams = download.getStream();
		for (TcpDownloadStreamResult streamResult : downloadResult
				.getStreamResults()) {
			if (streamResult.isValid()) {
				Stream s = new Stream();
				StreamInternalBytes b = new StreamInternalBytes();

				b.setValue(BuilderUtils.createStreamBytesString(
						streamResult.getDownloadByteToTimeMap().entrySet(),
						config.getImportInterval()));

				s.setBytes(b);
				streams.add(s);
			}
		}
	}

	/**
	 * Upload counterpart of addDownloadStreamElements, reading each stream's upload byte map
	 * instead.
	 */
	private void addUploadStreamElements(UploadWireline uploadWireline,
			TcpUploadResult uploadResult, MeasurementConfiguration config) {
		List<Stream> streams = uploadWireline.getStream();
		for (TcpUploadStreamResult streamResult : uploadResult
				.getStreamResults()) {
			if (streamResult.isValid()) {
				Stream s = new Stream();
				StreamInternalBytes b = new StreamInternalBytes();

				b.setValue(BuilderUtils.createStreamBytesString(
						streamResult.getUploadByteToTimeMap().entrySet(),
						config.getImportInterval()));

				s.setBytes(b);
				streams.add(s);
			}
		}
	}
	
	/**
	 * Returns the decimal text of the value, so 1500 becomes "1500".
	 */
	private String getStringFromLong(final Long value) {
		Long result = 0L;
		
		try {
			result = value;
		} catch (NumberFormatException e){
			SpeedtestLoggerFactory.getLogger(
					TraceRouteMeasurement.class.getName()).debug(
					"Could not convert Long to String");
		}
		return Long.toString(result);
	}

	/**
	 * Adds the a dummy value (for the MODEL mostly empty) to the number
	 * if server download elements according to the parallel downloads streams.
	 * 
	 * @param appletResultModel
	 * @param config
	 */
	private void addServerDataDownloadElements(
			PerformanceApplet appletResultModel, MeasurementConfiguration config) {

		// One placeholder per configured download stream, numbered from 0: two streams give
		// ###SERVER_DOWNLOADFILE0### and ###SERVER_DOWNLOADFILE1###, and a count of zero or less
		// adds none.
		List<ServerDataDownload> serverDataDownload = appletResultModel
				.getServerDataDownload();
		for (int i = 0; i < config.getNumberOfParallelDownloadStreams(); i++) {
			ServerDataDownload sdd = new ServerDataDownload();
			sdd.setValue("###SERVER_DOWNLOADFILE" + i + "###");
			serverDataDownload.add(sdd);
		}

	}

	/**
	 * Upload counterpart, one placeholder per configured upload stream numbered from 0, such as
	 * ###SERVER_UPLOADFILE0###.
	 */
	private void addServerDataUploadElements(
			PerformanceApplet appletResultModel, MeasurementConfiguration config) {

		List<ServerDataUpload> serverDataUpload = appletResultModel
				.getServerDataUpload();
		for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++) {
			ServerDataUpload sdu = new ServerDataUpload();
			sdu.setValue("###SERVER_UPLOADFILE" + i + "###");
			serverDataUpload.add(sdu);
		}

	}

	/**
	 * The writer stays open after writing and closing it belongs to the caller; the declaration
	 * always names UTF-8, so the writer should encode in UTF-8.
	 */
	public static void storeAppletResultAsXml(PerformanceApplet appletResultModel,
			Writer target) throws Exception {
		writeXml(target, appletResultModel);
	}
	
	/**
	 * Wraps the target in a UTF-8 writer that is closed afterwards, which also closes the Base64
	 * stream, so the target cannot be written to after this call.
	 */
	public static void storeAppletResultAsXml(PerformanceApplet appletResultModel,
			Base64.OutputStream target) throws Exception {
		
		try(OutputStreamWriter osw = new OutputStreamWriter(target, StandardCharsets.UTF_8)) {
			writeXml(osw, appletResultModel);
		}
	}
	
	/**
	 * Opens the file as UTF-8, replacing any existing content, and closes it once the model is
	 * written.
	 */
	public static void storeAppletResultAsXml(PerformanceApplet appletResultModel,
			File target) throws Exception {
		
		try (Writer writer = new FileWriter(target, StandardCharsets.UTF_8)) {
			storeAppletResultAsXml(appletResultModel, writer);
		}
		
	}
	
	
	
	/**
	 * Reading uses the writing mapper (plus the interface mappings), so the model classes need the
	 * same XML mapping in both directions.
	 */
	public static PerformanceApplet readAppletResultFromXml(Reader source) throws Exception {
		// Each read builds a fresh read mapper rather than reusing one.
		return createReadMapper().readValue(source, PerformanceApplet.class);
	}
	
	/**
	 * Same mapping as the Reader overload, applied to a byte stream.
	 */
	public static PerformanceApplet readAppletResultFromXml(InputStream source) throws Exception {
		return createReadMapper().readValue(source, PerformanceApplet.class);
	}
	
	/**
	 * Reads straight from the file through a freshly built read mapper.
	 */
	public static PerformanceApplet readAppletResultFromXml(File source) throws Exception {
		return createReadMapper().readValue(source, PerformanceApplet.class);
	}
	
	
	public static void writeXml(Writer writer, Object model) throws IOException {
		
		// add some pretty XML header for the doctype...
		String xmlDeclaration = String.format("<?xml version=\"%s\" encoding=\"%s\"?>", XML_DECLARATION_VERSION, XML_DECLARATION_ENCODING);
		String newLine = System.getProperty("line.separator", "\n");
		String xmlDoctype = String.format("<!DOCTYPE %s SYSTEM \"%s\">", XML_DOCTYPE_NAME, XML_DOCTYPE_REF);
		writer.write(xmlDeclaration);
		writer.write(newLine);
		writer.write(xmlDoctype);
		writer.write(newLine);
		// Flushing here pushes the header out of the writer before the mapper starts writing to
		// it.
		writer.flush();
		
		
		// write actual model object as XML
		createObjectMapper().writer().without(StreamWriteFeature.AUTO_CLOSE_TARGET).writeValue(writer, model);
		writer.flush();
	}
	

	/**
	 * Source of the write configuration; the read mapper is rebuilt from it, so changes here apply
	 * in both directions.
	 */
	public static XmlMapper createObjectMapper() {
		return Jackson.xmlMapper();
	}

	/**
	 * The model's interface-typed fields are read as the classes this builder writes into them.
	 */
	private static XmlMapper createReadMapper() {
		// Built anew on every call from the write mapper's settings plus one module holding the
		// two abstract type mappings, so reading and writing share their configuration.
		return createObjectMapper().rebuild().addModule(new SimpleModule()
				.addAbstractTypeMapping(Upload.class, UploadWireline.class)
				.addAbstractTypeMapping(AccessInfo.class, AccessInfoClient.class)).build();
	}

}
