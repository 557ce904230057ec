package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Utility class for handling wireless radio types.
 */
public class WirelessRadioTypeUtils {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(WirelessRadioTypeUtils.class.getName());

	/**
	 * The order is the ranking: earlier entries count as better, and findFirst below relies on it.
	 */
	public static List<String> ALL_RADIO_TYPES = Arrays.asList(
			//order all standards high to low
			"802.11ax", "802.11ac", "802.11n", "802.11g", "802.11b", "802.11a");

	/**
	 * Determines whether the {@code connectedRadioType} is the best supported radio type,
	 * based on the provided list of {@code supportedRadioTypes}.
	 *
	 * @param supportedRadioTypes List of supported radio types, where each entry must be one of the
	 *                         {@link #ALL_RADIO_TYPES}. If an unknown string is encountered, an {@link Optional#empty()} is returned.
	 * @param connectedRadioType The currently connected radio type for a network interface. Must be one of the
	 *                            {@link #ALL_RADIO_TYPES} and contained in {@code supportedRadioTypes}.
	 * @return {@link Optional#empty()} if an unknown radio type is encountered or {@code connectedRadioType} is not
	 *         in {@code supportedRadioTypes}, otherwise {@code Optional.of(true)} if {@code connectedRadioType} is the
	 *         best supported type in {@code supportedRadioTypes}, {@code Optional.of(false)} otherwise.
	 */
	public static Optional<Boolean> isBestSupportedWirelessRadioType(final List<String> supportedRadioTypes,
																	 final String connectedRadioType) {
		for (String type : supportedRadioTypes) {
			// Matching is case-sensitive, so "802.11AX" counts as unknown and yields empty.
			if (!ALL_RADIO_TYPES.contains(type)) {
				LOGGER.info("encountered unknown radio type in supportedRatioType list: " + type);
				return Optional.empty();
			}
		}
		if(!ALL_RADIO_TYPES.contains(connectedRadioType)) {
			return Optional.empty();
		}
		if(!supportedRadioTypes.contains(connectedRadioType)) {
			return Optional.empty();
		}
		// Picks the highest-ranked supported type. For example, supported [802.11n, 802.11ac] with
		// connected 802.11n gives false. An empty supported list has already returned empty above,
		// so the else branch is not reached.
		Optional<String> bestSupported = ALL_RADIO_TYPES.stream().filter(supportedRadioTypes::contains).findFirst();
		if(bestSupported.isPresent()) {
			return Optional.of(bestSupported.get().equalsIgnoreCase(connectedRadioType));
		}
		else {
			LOGGER.debug("this should never happen since we precheck it in the first step of this method");
			return Optional.empty();
		}
	}

}
