/*
 * Measurement result that pairs the parsed yt-dlp metadata with the run's duration in seconds,
 * tagged as YOUTUBE_RESULT within the Result hierarchy.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON properties are skipped when this result is deserialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class YouTubeResult(
    var youtubeMetaData: YouTubeMetaData? = null,
    var downloadDurationSeconds: Double? = null

) : Result() {
    override fun getResultType(): ResultType {
        return ResultType.YOUTUBE_RESULT
    }
    override fun toString(): String {
        return "[$resultType] YouTubeDLPInfo(downloadDuration=$downloadDurationSeconds  meta=$youtubeMetaData)"
    }

    override fun recalculateResult() {
        // No recalculation needed for YouTube DLP results
    }

}
