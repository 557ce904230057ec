/*
 * Holds what one yt-dlp process returned: exit code, both output streams and elapsed time.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import java.time.Duration

data class YouTubeDLPResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val duration: Duration
)
