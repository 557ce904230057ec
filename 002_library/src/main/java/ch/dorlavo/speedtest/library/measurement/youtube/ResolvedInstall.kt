package ch.dorlavo.speedtest.library.measurement.youtube

import java.nio.file.Path

/**
 * Result describing a managed yt-dlp installation.
 */
data class ResolvedInstall(
    val executable: Path,
    val version: String? = null,
    val fromCache: Boolean = false,
    val downloaded: Boolean = false,
    val updated: Boolean = false,
    val checkedRemote: Boolean = false
)
