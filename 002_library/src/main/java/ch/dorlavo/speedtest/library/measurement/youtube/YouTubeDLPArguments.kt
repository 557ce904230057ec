/*
 * Bundles the options for one yt-dlp run: output mode, format selection, link and optional target
 * file.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import java.nio.file.Path

data class YouTubeDLPArguments(
     val jsonOutput: Boolean = true,
     val simulate: Boolean = false,
     val formatString: String,
     val youtubeLink: String,
     val additionalArgs: List<String> = emptyList(),
     val targetFile: Path? = null
)
