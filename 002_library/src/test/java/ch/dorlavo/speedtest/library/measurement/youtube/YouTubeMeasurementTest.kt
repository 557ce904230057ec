/*
 * Installs yt-dlp from a loopback HTTP server into a temporary cache, downloads a direct file
 * through it, and checks that the cache is reused. YouTubeDLPManager keeps memoised state, so
 * resetForTests points it at the temp directory and clears that state between steps and again at
 * the end. The server counts fetches of the binary, which shows that the measurement took yt-dlp
 * from the cache instead of downloading it again.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import ch.dorlavo.speedtest.library.exception.PerformanceException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class YouTubeMeasurementTest {
    @Test
    fun `yt-dlp installed from a loopback URL downloads a loopback video`(@TempDir cache: Path) {
        val ytDlp = Files.readAllBytes(Path.of("/usr/bin/yt-dlp"))
        // A fixed seed yields the same 8000 bytes on every run.
        val clip = Random(6).nextBytes(8000)
        val installs = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back later as
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/yt-dlp" -> ytDlp.also { installs.incrementAndGet() }
                "/clip.mp4" -> clip.also { exchange.responseHeaders.add("Content-Type", "video/mp4") }
                else -> null
            }
            // A length of -1 tells HttpServer that there is no body. The response stream is closed
            // in every case so that the exchange completes.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        YouTubeDLPManager.resetForTests(cacheDir = cache)
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The expected version is read from the same binary that is served, so the downloaded
            // file carries it.
            val options = InstallOptions(downloadUrl = "$base/yt-dlp", version = YouTubeDLP(Path.of("/usr/bin/yt-dlp")).version())
            assertNull(YouTubeDLPManager.resolveExecutable()) // empty cache, before any install
            val installed = YouTubeDLPManager.install(options)
            assertTrue(installed.downloaded && !installed.checkedRemote && installed.executable.parent == cache, installed.toString())
            assertArrayEquals(ytDlp, Files.readAllBytes(installed.executable))

            // Resetting drops the in-memory install, so resolveExecutable has to find the file in
            // the cache directory on disk.
            YouTubeDLPManager.resetForTests(cacheDir = cache)
            val resolved = YouTubeDLPManager.resolveExecutable()!!
            assertTrue(resolved.fromCache && resolved.executable == installed.executable && resolved.version == options.version)

            // the generic extractor downloads a direct file URL; a direct file offers no video-only format ("bv")
            val target = cache.resolve("clip.mp4")
            val measurement = YouTubeMeasurement(YouTubeConfiguration("$base/clip.mp4", "b", target), options)
            measurement.prepareMeasurement()
            measurement.runMeasurement()
            val result = measurement.getResult() as YouTubeResult
            assertEquals("clip", result.youtubeMetaData!!.title)
            assertEquals("$base/clip.mp4", result.youtubeMetaData!!.url)
            assertTrue(result.downloadDurationSeconds!! > 0.0)
            assertArrayEquals(clip, Files.readAllBytes(target))
            assertEquals(1, installs.get()) // the measurement took yt-dlp from the cache

            val missing = YouTubeMeasurement(YouTubeConfiguration("$base/gone.mp4", "b", cache.resolve("gone.mp4")), options)
            assertThrows(PerformanceException::class.java) { missing.apply { prepareMeasurement() }.runMeasurement() }

            // without downloads, another version present in the cache is taken over the memoised install
            val other = Files.copy(installed.executable, cache.resolve("yt-dlp-2000.01.01"), StandardCopyOption.COPY_ATTRIBUTES)
            assertEquals(other, YouTubeDLPManager.install(InstallOptions(disableDownload = true, version = "2000.01.01")).executable)
        } finally {
            server.stop(0)
            // Resetting without a directory returns the manager to its default cache for later
            // tests.
            YouTubeDLPManager.resetForTests()
        }
    }
}
