/*
 * Runs the operating system's traceroute tool against the reference server and turns its text
 * output into a list of per-hop results. prepareMeasurement applies hop and probe limits from the
 * configuration, and runMeasurement resolves the server address if the configuration lacks one.
 * runMeasurement then picks a tool and a matching regex for the detected system, runs the tool and
 * hands its stdout to parseOutput. parseOutput matches each line, normalises missing probes to
 * "*", strips units and brackets, and converts times into whole numbers. The finished
 * TraceRouteResult is kept in a field for getResult, which returns null until a run completes.
 */
package ch.dorlavo.speedtest.library.measurement.traceroute;

import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;
import ch.dorlavo.speedtest.library.utils.os.SystemInfo;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measurement whose only result is the TraceRouteResult built by runMeasurement; the Long type
 * parameter is used only by getCurrentResult, which always returns null.
 */
public class TraceRouteMeasurement implements Measurement<Long>
{
	/* @formatter:off */
	protected static final String PING_REGEX_WIN = "(\\d+)\\s+" + // Match number of hop
			"((?:[<0-9]+\\sms)|\\*)\\s+" + // Match ping time
			"((?:[<0-9]+\\sms)|\\*)\\s+" + // Match ping time
			"((?:[<0-9]+\\sms)|\\*)\\s*" + // Match ping time
			"([a-zA-Z_\\-.0-9:]+)?\\s*" + // Match host name
			"(?:\\[([.0-9a-fA-F:]+)\\])?"; // Match host ip (IPv4/IPv6)
	/* @formatter:on */

	/* @formatter:off */
	protected static final String PING_REGEX_UNIX_TRACEROUTE = "(\\d+)\\s+" + // Match
																					// number
																					// of
																					// hop
			"((?:[a-zA-Z_\\-.0-9:]+)|\\*)\\s+" + // Match host name
			"((?:\\([.0-9a-fA-F:]+\\))|\\*)\\s+" + // Match host ip
			"((?:[<.0-9]+\\sms)|\\*)\\s*" + // Match first ping time
			"((?:[<.0-9]+\\sms)|\\*)?\\s*" + // Match second ping time
			"((?:[<.0-9]+\\sms)|\\*)?"; // Match third ping time
	/* @formatter:on */

	/* @formatter:off */
	protected static final String PING_REGEX_UNIX_MTR = "(\\d+)\\.\\|--\\s+" + // Match
																								// number
																								// of
																								// hop
			"((?:[a-zA-Z_\\-.0-9:]+)|\\?\\?\\?)(\\s+(?:\\([.0-9a-fA-F:]+\\)))?\\s+" + // Match
																									// host
																									// ip
																									// (nn,
																									// ???,
																									// ipv4,
																									// ipv6)
			"(?:[.0-9]+)%*\\s+" + // ignored percentage field
			"((?:[<.0-9]+))\\s+" + // numeric report columns
			"((?:[<.0-9]+))\\s+" +
			"((?:[<.0-9]+))\\s+" +
			"((?:[<.0-9]+))\\s+" +
			"((?:[<.0-9]+))\\s+" +
			"((?:[<.0-9]+))";
	/* @formatter:on */

	private final MeasurementConfiguration config;
	/**
	 * Wait per probe in milliseconds, passed only to the Windows tracert -w option.
	 */
	private int pingWaitTime = 1000;
	/**
	 * Wait per probe in whole seconds, passed to -w of the Unix and Mac traceroute tools; keeps
	 * the default of 1 when the constructor without a round-trip time is used.
	 */
	private int pingWaitTimeUnix = 1;
	/**
	 * Hop limit for every tool; replaced in prepareMeasurement only by a positive configured
	 * value.
	 */
	private int maxHopCount = 30;
	/**
	 * Probes per hop for traceroute -q and mtr -c; tracert gets no such option, and the Windows
	 * regex always expects three time columns.
	 */
	private int pingMeasurementsPerHop = 3;
	/**
	 * Stays null until runMeasurement has parsed the output.
	 */
	private TraceRouteResult traceRouteResult;

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TraceRouteMeasurement.class.getName());

	/**
	 * Derives both wait times from a measured round trip plus 100 ms of margin; for example, 150
	 * ms gives 250 ms for tracert.
	 */
	public TraceRouteMeasurement(MeasurementConfiguration config, int measuredRttMs)
	{
		this.config = config;
		this.pingWaitTime = measuredRttMs + 100;
		// The Unix tools get the same wait in whole seconds, rounded up. For example, 250 ms gives
		// ceil(0.35) = 1.
		this.pingWaitTimeUnix = (int) Math.ceil((measuredRttMs + 100) / 1000.f);
	}

	public TraceRouteMeasurement(MeasurementConfiguration config)
	{
		this.config = config;
	}

	/**
	 * Must run before runMeasurement for configured limits to take effect; a zero or negative
	 * setting leaves the defaults of 30 hops and 3 probes.
	 */
	@Override
	public void prepareMeasurement() throws PerformanceException
	{
		if (config.getTraceRouteMaxHopCount() > 0)
		{
			this.maxHopCount = config.getTraceRouteMaxHopCount();
		}

		if (config.getTraceRouteMeasurementsPerHop() > 0)
		{
			this.pingMeasurementsPerHop = config.getTraceRouteMeasurementsPerHop();
		}
	}

	@Override
	public void runMeasurement() throws PerformanceException
	{
		LOGGER.info("Start Traceroute Measurement");
		final Date testStartTime = new Date();
		OsCommandTask tracerouteCommand;
		IpAddressUtils refServer = null;

		// IP not set yet
		if (config.getReferenceServerIp() == null)
		{
			try
			{
				refServer = new IpAddressUtils(config.getReferenceServer());

				if (config.isForceIpv4())
				{
					config.setReferenceServerIp(refServer.getIPv4Address());
				}
				else
				{
					config.setReferenceServerIp(refServer.getIPAddress());
				}
			}
			catch (UnknownHostException e)
			{
				LOGGER.fatal("Could not get IP Address of Referenz Server " + config.getReferenceServer(), e);
				throw new PerformanceException("Could not get IP Address of Referenz Server " + config.getReferenceServer() + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
			}
		}

		// Also reached when a lookup succeeded but returned null, for example when IPv4 is forced
		// and no IPv4 address exists.
		if (config.getReferenceServerIp() == null)
		{
			throw new PerformanceException("TraceRouteMeasurement with invalid reference server ip: " + config.getReferenceServer() + ", forceV4=" + config.isForceIpv4()
							+ ", refServerV4=" + (refServer != null ? refServer.getIPv4Address() : "--") + ", refServerV6=" + (refServer != null ? refServer.getIPv6Address() : "--"));
		}

		LOGGER.info("Using IP: " + config.getReferenceServerIp().toString());

		final Pattern pattern;
		TracerouteType type = TracerouteType.NONE;

		// detect OS
		if (SystemDetection.isUnix())
		{
			type = detectTracerouteType();

			if (type == TracerouteType.TRACEROUTE)
			{
				pattern = Pattern.compile(PING_REGEX_UNIX_TRACEROUTE);

				// IPv6 is used only when the resolved address is IPv6 and IPv4 is not forced; in
				// both branches the tool gets the configured server name rather than the resolved
				// address.
				if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress()))
				{
					String command = OsCommandTask.findUnixCommand("traceroute6").orElseThrow(() -> new PerformanceException("The command 'traceroute6' is not installed on this system."));
					tracerouteCommand = new OsCommandTask(command, "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingMeasurementsPerHop), config.getReferenceServer());
				}
				else
				{
					String command = OsCommandTask.findUnixCommand("traceroute").orElseThrow(() -> new PerformanceException("The command 'traceroute' is not installed on this system."));
					tracerouteCommand = new OsCommandTask(command, "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingMeasurementsPerHop), config.getReferenceServer());
				}
			}
			else if (type == TracerouteType.MTR)
			{
				pattern = Pattern.compile(PING_REGEX_UNIX_MTR);

				String command = OsCommandTask.findUnixCommand("mtr").orElseThrow(() -> new PerformanceException("The command 'mtr' is not installed on this system."));
				if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress()))
				{
					// force IPv6
					tracerouteCommand = new OsCommandTask(command, "-6", "-b", "-c", String.valueOf(pingMeasurementsPerHop), "-w", "-m", String.valueOf(maxHopCount), config.getReferenceServer());
				}
				else
				{
					tracerouteCommand = new OsCommandTask(command, "-b", "-c", String.valueOf(pingMeasurementsPerHop), "-w", "-m", String.valueOf(maxHopCount), config.getReferenceServer());
				}
			}
			else
			{
				LOGGER.debug("Could not detect traceroute program on UNIX system, skip test.");
				throw new PerformanceException("Could not detect traceroute program on UNIX system.");
			}

		}
		else if (SystemDetection.isMac())
		{
			pattern = Pattern.compile(PING_REGEX_UNIX_TRACEROUTE);

			if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress()))
			{
				String command = OsCommandTask.findUnixCommand("traceroute6").orElseThrow(() -> new PerformanceException("The command 'traceroute6' is not installed on this system."));
				List<String> parameters = new ArrayList<>(Arrays.asList("-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-l", "-q", String.valueOf(pingMeasurementsPerHop), config.getReferenceServer()));
				// The -I flag is placed first so the argument list stays valid before the target
				// name, which must stay last.
				if (osxTraceroute6SupportsIcmp())
				{
					parameters.add(0, "-I");
					LOGGER.info("traceroute6 supports the -I flag, using ICMP6 ECHO instead of UDP datagrams.");
				}
				tracerouteCommand = new OsCommandTask(command, parameters.toArray(new String[0]));
			}
			else
			{
				String command = OsCommandTask.findUnixCommand("traceroute").orElseThrow(() -> new PerformanceException("The command 'traceroute' is not installed on this system."));
				// IPv4 on Mac probes with ICMP through -P ICMP.
				tracerouteCommand = new OsCommandTask(command, "-P", "ICMP", "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingMeasurementsPerHop), config.getReferenceServer());
			}

		}
		else if (SystemDetection.isWindows())
		{
			pattern = Pattern.compile(PING_REGEX_WIN);

			if (!config.isForceIpv4() && NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress()))
			{
				// tracert takes -w in milliseconds, which is why this branch uses pingWaitTime
				// rather than the whole-second value.
				tracerouteCommand = new OsCommandTask("tracert", "-6", "-w", String.valueOf(pingWaitTime), "-h", String.valueOf(maxHopCount), config.getReferenceServer());
			}
			else
			{
				tracerouteCommand = new OsCommandTask("tracert", "-w", String.valueOf(pingWaitTime), "-h", String.valueOf(maxHopCount), config.getReferenceServer());
			}
		}
		else
		{
			LOGGER.debug("Could not detect OS, skip test.");
			throw new PerformanceException("Could not detect OS.");
		}

		// Forces English output so the fixed English-shaped regexes and units such as "ms" still
		// match.
		tracerouteCommand.getEnvironment().put("LANG", "EN");
		tracerouteCommand.setUseSingleProcess(false);
		tracerouteCommand.execute();

		List<String> tracerouteOutput = tracerouteCommand.getStdoutLines();
		List<String> tracerouteError = tracerouteCommand.getStderrLines();

		LOGGER.info("Traceroute Measurement - response " + tracerouteOutput.toString());
		LOGGER.info("Traceroute Measurement - error " + tracerouteError.toString());

		SystemInfo info;
		try
		{
			// The system type found here, not SystemDetection, decides how parseOutput reads the
			// regex groups, so a failure here aborts the run.
			info = GetSystemInfo.collect(false);
		}
		catch (Exception e)
		{
			throw new PerformanceException(e);
		}
		traceRouteResult = new TraceRouteResult(testStartTime, parseOutput(tracerouteOutput, pattern, type, info));

		LOGGER.trace(traceRouteResult.toString());
		LOGGER.info("END of Traceroute Measurement");
	}

	/**
	 * Lines the pattern cannot find a match in, such as headers, are skipped, and an empty output
	 * yields an empty list; every matched line becomes one TraceHopData in output order.
	 */
	protected List<TraceHopData> parseOutput(List<String> tracerouteOutput, final Pattern pattern, TracerouteType type, final SystemInfo info) throws PerformanceException
	{
		List<TraceHopData> traceHopList = new ArrayList<TraceHopData>();
		for (String line : tracerouteOutput)
		{
			Matcher m = pattern.matcher(line);

			// find() is used rather than matches(), so a hop line may carry extra text before or
			// after the matched part.
			if (!m.find())
			{
				continue;
			}

			String hop, icmp0, icmp1, icmp2, hostName, hostIp;

			if (info instanceof SystemInfoLinux && type == TracerouteType.MTR)
			{
				hop = m.group(1);
				hostName = m.group(2);

				// Group 3 holds the bracketed address, with its leading whitespace, when mtr
				// prints both name and address; otherwise the name column itself is the address.
				if (m.group(3) != null)
				{
					hostIp = m.group(3);
				}
				else
				{
					hostIp = m.group(2);
				}

				// "???" marks a hop that did not answer, so it is treated like three lost probes.
				if ("???".equals(hostName))
				{
					icmp0 = "*";
					icmp1 = "*";
					icmp2 = "*";
				}
				else
				{
					// Group 7 is the fourth numeric column after the percentage, and the same
					// value fills all three probe slots.
					icmp0 = m.group(7);
					icmp1 = m.group(7);
					icmp2 = m.group(7);
				}
			}
			else if ((info instanceof SystemInfoLinux && type == TracerouteType.TRACEROUTE) || info instanceof SystemInfoMac)
			{
				hop = m.group(1);
				hostName = m.group(2);
				hostIp = m.group(3);
				icmp0 = m.group(4);
				icmp1 = m.group(5);
				icmp2 = m.group(6);

				// A silent hop prints as "N  * * *", so the name and address groups both capture
				// "*"; all fields are then set to "*" so the hop is reported as n/a below.
				if (("*".equals(hostName) && "*".equals(hostIp)) || ("*".equals(hostName) && hostIp == null))
				{
					hostIp = "*";
					icmp0 = "*";
					icmp1 = "*";
					icmp2 = "*";
				}
			}
			else if (info instanceof SystemInfoWindows)
			{
				// On Windows the three times come before the host, and the address appears in
				// square brackets only when tracert also printed a name.
				hop = m.group(1);
				icmp0 = m.group(2);
				icmp1 = m.group(3);
				icmp2 = m.group(4);
				hostName = m.group(5);
				hostIp = m.group(6);
			}
			else
			{
				LOGGER.debug("Could not detect OS, skip test.");
				throw new PerformanceException("Could not detect OS.");
			}

			// no response for this probe
			if (icmp0 == null)
			{
				icmp0 = "*";
			}
			if (icmp1 == null)
			{
				icmp1 = "*";
			}
			if (icmp2 == null)
			{
				icmp2 = "*";
			}

			LOGGER.trace(hop + " - " + icmp0 + " - " + icmp1 + " - " + icmp2 + " - " + hostName + " - " + hostIp);
			TraceHopData traceHop = new TraceHopData();

			// no response from this hop at all
			if ("*".equals(icmp0) && "*".equals(icmp1) && "*".equals(icmp2))
			{
				// A hop with no answer keeps its number but gets "n/a" for name and address and no
				// ICMP times.
				traceHop.setHop(Long.parseLong(hop));
				traceHop.setHopIp("n/a");
				traceHop.setHopHostName("n/a");
			}
			else
			{

				// Keeps only the number: "0.512 ms" becomes "0.512", and the Windows "<1 ms"
				// becomes "<1", which the next step turns into "1".
				icmp0 = icmp0.trim().split(" ")[0];
				icmp1 = icmp1.trim().split(" ")[0];
				icmp2 = icmp2.trim().split(" ")[0];

				if (icmp0.contains("<"))
				{
					icmp0 = icmp0.substring(1);
				}
				if (icmp1.contains("<"))
				{
					icmp1 = icmp1.substring(1);
				}
				if (icmp2.contains("<"))
				{
					icmp2 = icmp2.substring(1);
				}

				if (hostName != null)
				{
					hostName = hostName.trim();
				}

				// When no separate address was captured, the host column is taken as the address,
				// as tracert prints a bare address when it has no name.
				if (hostIp == null)
				{
					hostIp = hostName;
				}
				else
				{
					hostIp = hostIp.trim();
				}

				// Strips the surrounding parentheses of traceroute and mtr addresses, e.g. "(x)"
				// becomes "x"; the trim before it removes the leading whitespace that the mtr
				// group captures.
				if (hostIp != null && hostIp.contains("("))
				{
					hostIp = hostIp.substring(1, hostIp.length() - 1);
				}

				traceHop.setHop(Long.parseLong(hop));
				traceHop.setHopHostName(hostName);

				// Lost probes are left out, so the list can hold fewer than three times.
				List<Double> icmpTimes = new ArrayList<>();
				if (!icmp0.equalsIgnoreCase("*"))
					icmpTimes.add(Double.parseDouble(icmp0));
				if (!icmp1.equalsIgnoreCase("*"))
					icmpTimes.add(Double.parseDouble(icmp1));
				if (!icmp2.equalsIgnoreCase("*"))
					icmpTimes.add(Double.parseDouble(icmp2));

				// Scales milliseconds to nanoseconds and rounds: 12.345 ms becomes 12345000.0,
				// stored as 12345000.
				icmpTimes.replaceAll(t -> (t * 1E06));
				List<Long> icmpTimesLong = icmpTimes.stream().map(Math::round).toList();
				traceHop.setIcmpTimes(icmpTimesLong);

				traceHop.setHopIp(hostIp);
			}

			traceHopList.add(traceHop);
		}
		return traceHopList;
	}

	/**
	 * NONE is the result on Mac and Windows and on Linux-like systems where neither tool was
	 * found.
	 */
	protected enum TracerouteType
	{
		TRACEROUTE, MTR, NONE
	}

	/**
	 * Detects which traceroute program is present on the system, using whereis. mtr is preferred over traceroute.
	 * 
	 * @return the identified traceroute type, or NONE if neither was found
	 * @throws PerformanceException
	 *           if running whereis failed
	 */
	private TracerouteType detectTracerouteType() throws PerformanceException
	{
		OsCommandTask tracerouteTask = new OsCommandTask("whereis", "-b", "mtr");
		// ensure language is set to english
		tracerouteTask.getEnvironment().put("LANG", "EN");
		tracerouteTask.execute();

		if (checkWhereisMatch(tracerouteTask, "mtr"))
		{
			return TracerouteType.MTR;
		}

		tracerouteTask = new OsCommandTask("whereis", "-b", "traceroute");
		// ensure language is set to english
		tracerouteTask.getEnvironment().put("LANG", "EN");
		tracerouteTask.execute();

		if (checkWhereisMatch(tracerouteTask, "traceroute"))
		{
			return TracerouteType.TRACEROUTE;
		}

		return TracerouteType.NONE;
	}

	/**
	 * Expects whereis output like "mtr: /usr/bin/mtr", which splits into the name and a non-empty
	 * path part; "mtr:" alone splits into a single element and counts as not found.
	 */
	private boolean checkWhereisMatch(OsCommandTask task, String what) throws PerformanceException
	{
		if (what == null)
		{
			throw new PerformanceException("checkWhereisMatch called without a command to match against");
		}
		// any error output means no match
		if (!task.getStderrLines().isEmpty())
		{
			return false;
		}

		// else it operates with stdout
		List<String> lines = task.getStdoutLines();

		if (!lines.isEmpty())
		{
			// extract first line of stdout
			String[] keyValue = lines.get(0).split(":");

			// expected format is 'name: paths'
			if (keyValue.length != 2)
			{
				return false;
			}

			// if key doesn't match
			if (!what.equalsIgnoreCase(keyValue[0]))
			{
				return false;
			}

			// key matched
			// now the value has to be non-empty
			return !keyValue[1].trim().isEmpty();
		}
		// empty stdout means no match as well
		return false;
	}

	/**
	 * Checks whether traceroute6 supports the -I flag, which makes it send ICMP6 ECHOs instead of UDP datagrams.
	 * <p>
	 * traceroute6 is run without arguments and its usage output is inspected.
	 *
	 * @return true if the -I flag is supported by traceroute6
	 */
	static boolean osxTraceroute6SupportsIcmp()
	{
		// Running traceroute6 without a target only prints its usage text, which is read from both
		// stdout and stderr.
		try
		{
			OsCommandTask tracerouteTask = new OsCommandTask("traceroute6");
			tracerouteTask.setUseSingleProcess(false);
			tracerouteTask.getEnvironment().put("LANG", "EN");
			tracerouteTask.execute();

			ArrayList<String> errAndOut = new ArrayList<>();
			errAndOut.addAll(tracerouteTask.getStdoutLines());
			errAndOut.addAll(tracerouteTask.getStderrLines());

			return osxTraceroute6SupportsIcmpCheckOutput(errAndOut);
		}
		catch (PerformanceException e)
		{
			// Any failure to run the tool makes the caller leave out -I and fall back to the
			// default probe type.
			LOGGER.error("Could not check if traceroute6 supports the -I flag.", e);
			return false;
		}
	}

	/**
	 * Checks the usage output of traceroute6 for the -I option.
	 */
	static boolean osxTraceroute6SupportsIcmpCheckOutput(List<String> output)
	{
		// matches usage lines like 'usage: traceroute6 [-msLnrUdI] [-A as_server]', group 2 holds the flags
		Pattern traceroute6Pattern = Pattern.compile("^(.+)traceroute6 \\[-([pA-Za-z0-9]*)\\](.+)$");

		for (String line : output)
		{
			// A line like "usage: traceroute6 [-dIlnr] [-g gateway]" matches, and group 2 is
			// "dIlnr", which contains I; text is needed before "traceroute6" and after the
			// bracket.
			Matcher m = traceroute6Pattern.matcher(line);
			if (m.matches() && m.groupCount() >= 2 && m.group(2).contains("I"))
			{
				// use -I
				return true;
			}
		}

		// for all non-matching lines or lines without option -I, don't use it
		return false;
	}

	/**
	 * Gives no intermediate value while the tool runs; only getResult carries data.
	 */
	@Override
	public Long getCurrentResult()
	{
		return null;
	}

	/**
	 * Intentionally left empty: no listeners are notified during this measurement.
	 */
	@Override
	public void notifyListener()
	{

	}

	/**
	 * Returns null until runMeasurement has finished; a failed later run leaves the previous
	 * result in place.
	 */
	@Override
	public TraceRouteResult getResult()
	{
		return traceRouteResult;
	}

}
