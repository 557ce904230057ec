package ch.dorlavo.speedtest.library.measurement.youtube

import java.nio.file.Path

/**
 * Configuration for running the YouTube measurement.
 */
data class YouTubeConfiguration(
    val videoLink: String,
    val format: String = "bv",
    val targetFile: Path? = null
)
