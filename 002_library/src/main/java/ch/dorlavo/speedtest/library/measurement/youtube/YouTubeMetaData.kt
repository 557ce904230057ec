/*
 * Maps selected fields of yt-dlp's JSON output. Unknown keys are ignored, and every field defaults
 * to null, so a missing key leaves its field null.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class YouTubeMetaData(
    val title: String? = null,
    val filesize: Long? = null,
    // yt-dlp reports the duration in seconds
    @field:JsonProperty("duration")
    val durationSeconds: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val resolution: String? = null,
    val url: String? = null
)
