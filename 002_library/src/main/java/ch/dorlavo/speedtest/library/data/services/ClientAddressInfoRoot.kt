package ch.dorlavo.speedtest.library.data.services

/**
 * This `ClientAddressInfoRoot` class has a `clientAddressInfo` property that can hold an instance of the `ClientAddressInfo` class or be null.
 */
data class ClientAddressInfoRoot(
    val clientAddressInfo: ClientAddressInfo? = null
)
