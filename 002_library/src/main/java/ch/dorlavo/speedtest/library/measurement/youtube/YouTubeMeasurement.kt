/*
 * Measures a YouTube download by running yt-dlp and pairing the metadata it reports with the
 * elapsed time. prepareMeasurement must come first: it installs yt-dlp through YouTubeDLPManager
 * and stores the runner in youTubeDLP, which runMeasurement then reads. runMeasurement builds
 * arguments from the configuration, checks the exit code, parses stdout as JSON into
 * YouTubeMetaData and stores a YouTubeResult, which getResult exposes. Each failure is logged and
 * then raised as a PerformanceException.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper

import java.io.IOException

import tools.jackson.core.type.TypeReference
import tools.jackson.databind.json.JsonMapper

class YouTubeMeasurement(
    val config: YouTubeConfiguration,
    val installOptions: InstallOptions = InstallOptions()
) : Measurement<YouTubeResult> {

    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger() }
    private val mapper: JsonMapper by lazy { jsonMapper() }

    /**
     * Stays null until prepareMeasurement succeeds, and runMeasurement depends on it being set.
     */
    private var youTubeDLP: YouTubeDLP? = null
    private var results: YouTubeResult? = null

    override fun prepareMeasurement() {
        try {
            // Install yt-dlp with the specified options
            val youTubeDLPInfo = YouTubeDLPManager.install(installOptions)
            logger.info("Using YouTube DLP: $youTubeDLPInfo")
            // An install without a detected version is treated as unusable, so no runner is
            // created.
            if(youTubeDLPInfo.version == null) {
                logger.error("YouTube DLP version not found, cannot proceed with measurement")
                throw PerformanceException("YouTube DLP version not found")
            }

            youTubeDLP = YouTubeDLP(youTubeDLPInfo.executable)
        } catch (ioe: IOException) {
            logger.error("Failed to install YouTube DLP: ${ioe.message}", ioe)
            throw PerformanceException("Failed to install YouTube DLP", ioe)
        }
    }

    override fun runMeasurement() {

        // jsonOutput keeps its default of true and no extra arguments are passed, and the stdout
        // parsing below expects JSON.
        val args = YouTubeDLPArguments(
            formatString = config.format,
            youtubeLink = config.videoLink,
            targetFile = config.targetFile
        )
        // Run YouTube DLP
        val result = youTubeDLP?.run(args)
        // This is reached, for example, when prepareMeasurement was never run or failed, because
        // the safe call yields null while youTubeDLP is unset.
        if(result == null) {
            logger.error("YouTube DLP returned null result, cannot proceed with measurement")
            throw PerformanceException("YouTube DLP returned null result")
        }
        if(result.exitCode != 0) {
            logger.error("YouTube DLP exited with code ${result.exitCode}: ${result.stderr}")
            throw PerformanceException("YouTube DLP failed with exit code ${result.exitCode}")
        }

        val youtubeDLPMetaData: YouTubeMetaData = try{
            mapper.readValue(result.stdout, object : TypeReference<YouTubeMetaData>() {})
        } catch (e: Exception) {
            logger.error("Failed to parse yt-dlp JSON output: ${e.message}")
            println(result.stdout)
            throw PerformanceException("Failed to parse yt-dlp JSON output: ${e.message}", e)
        }
        // Keeps sub-second precision, so 2500 ms becomes 2.5 seconds.
        val seconds = result.duration.toMillis() / 1000.0
        results = YouTubeResult(youtubeDLPMetaData, seconds)


        logger.info("YouTube DLP info: $results")
    }

    override fun getResult(): Result? = results

    /**
     * No intermediate progress is tracked, so this always returns null.
     */
    override fun getCurrentResult(): YouTubeResult? = null

    override fun notifyListener() {

    }

}
