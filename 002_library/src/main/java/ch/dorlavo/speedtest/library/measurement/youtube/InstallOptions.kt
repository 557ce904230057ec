package ch.dorlavo.speedtest.library.measurement.youtube

import java.time.Duration

/**
 * Options controlling installation or update behaviour.
 */
data class InstallOptions(
    val disableDownload: Boolean = false,
    val disableChecksum: Boolean = false,
    val allowVersionMismatch: Boolean = false,
    val downloadUrl: String? = null,
    val version: String? = null,
    val updateCheckInterval: Duration = Duration.ofHours(24)
)
