/*
 * Pulls single values out of server replies written as name:value pairs separated by semicolons,
 * returning a default when the name is absent.
 */
package ch.dorlavo.speedtest.library.utils;

/**
 * 
 * Class that parses the values that will be returned by the server
 *
 */

public class RemoteValueStringParser {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(RemoteValueStringParser.class.getName());
	
	private RemoteValueStringParser() {
	}
	
	public static String getParameterAsString(String input, String parameter) {
		return getParameterAsStringWithDefault(input, parameter, null);
	}
	
	public static String getParameterAsStringWithDefault(String input, String parameter, String defaultValue) {
		String returnValue = defaultValue;
		if (input.indexOf(parameter + ":") >= 0) {
			// Skips past the name and its colon at the first occurrence; the value runs to the
			// next semicolon or to the end. For input mss:1460;sack:1, mss gives 1460 and sack
			// gives 1.
			returnValue = input.substring(input.indexOf(parameter + ":") + parameter.length() + 1);
			if (returnValue.indexOf(";") >= 0) {
				returnValue = returnValue.substring(0, returnValue.indexOf(";"));
			}			
		}
		return returnValue; 
	}
	
	public static int getParametersAsInt(String input, String parameter) {
		return getParameterAsIntWithDefault(input, parameter, 0);
	}
	
	public static int getParameterAsIntWithDefault(String input, String parameter, int defaultValue) {
		int returnValue = defaultValue;
		if (input.indexOf(parameter + ":") >= 0) {
			String returnValueString = input.substring(input.indexOf(parameter + ":") + parameter.length() + 1);
			if (returnValueString.indexOf(";") >= 0) {
				returnValueString = returnValueString.substring(0, returnValueString.indexOf(";"));
			}
			
			try {
				returnValue = Integer.parseInt(returnValueString);
			} catch (NumberFormatException e) {
				// A value that is not an integer is logged and the default is returned, the same
				// result as a missing name.
				LOGGER.warn("Could not parse Integer " + parameter + " from input: " + input, e);
			}
		}
		return returnValue; 
	}
	
	public static boolean getWeb100ErrorStatus(String input) {
		// True when the marker appears anywhere in the input.
		return input.indexOf("Web100:") >= 0;
	}
}
