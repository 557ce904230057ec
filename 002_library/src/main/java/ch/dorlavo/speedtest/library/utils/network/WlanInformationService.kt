package ch.dorlavo.speedtest.library.utils.network

/**
 * WlanInformationService interface is responsible for retrieving wifi information.
 *
 * This interface provides functions to fetch detailed wifi information.
 *
 */
interface WlanInformationService {
    /**
     * Obtain [WlanInformation] for all connected wireless adapters.
     *
     * @return found wireless adapters
     */
    val wlanWlanInformation: List<WlanInformation>
}
