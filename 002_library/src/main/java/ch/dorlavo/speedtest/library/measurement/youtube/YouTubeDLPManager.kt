/*
 * Finds, downloads and caches a yt-dlp executable in a per-user cache directory, and works out
 * which release version to use. install is the entry point: it picks a target version (given, or
 * the latest release, which a properties file in the cache can answer), then tries the memoised
 * resolveCache, then a scan of the cache directory, and only then downloads the binary and checks
 * it against the release's SHA2-256SUMS. binaryConfig turns the OS and architecture into the
 * release asset name and the names searched for in the cache. The @Volatile fields hold state
 * shared across calls and threads, and the override fields redirect the cache path, the version
 * and the download base for tests.
 */
package ch.dorlavo.speedtest.library.measurement.youtube

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.Locale
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import kotlin.io.path.name
import kotlin.io.path.notExists

/**
 * Manages yt-dlp installation and version resolution.
 *
 * This manager handles:
 * - Detection of existing yt-dlp installations in the cache directory
 * - Download and installation of yt-dlp if not present
 * - Version specification and selection
 *
 * The manager can either use a pre-existing yt-dlp executable or download
 * a specific version to a cache directory.
 */
public object YouTubeDLPManager {
    /**
     * Lazy, so logger creation is deferred until the first message is logged.
     */
    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger() }

    /**
     * HTTP client with configured timeouts and redirect handling.
     */
    private val httpClient: HttpClient by lazy {
        // Lazy, so the builder reads downloadTimeout after the object has initialised; an eager
        // initializer here would run before downloadTimeout is assigned below and see null.
        HttpClient.newBuilder()
            .connectTimeout(downloadTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /**
     * Collected system information for determining appropriate binary.
     */
    private val systemInfo: SystemInfo by lazy {
        // A null from collect turns into IllegalStateException at the first use of systemInfo
        // (binaryConfig, userCacheDir, makeExecutable), not at object load; because the lazy
        // initializer threw, a later access tries again.
        GetSystemInfo.collect(false) ?: throw IllegalStateException("Failed to collect system information")
    }

    /**
     * Returns the yt-dlp version that will be used by default.
     *
     * @return the latest published yt-dlp release version
     */
    @JvmStatic
    val version: String
        get() = resolveLatestVersion(Duration.ZERO).version

    /**
     * The timeout duration for download operations.
     */
    public val downloadTimeout: Duration = Duration.ofSeconds(30)

    /**
     * Default timeout for yt-dlp process execution.
     */
    public val defaultProcessTimeout: Duration = Duration.ofMinutes(5)

    /**
     * Cache resolved installation to avoid repeated checks.
     */
    @Volatile
    private var resolveCache: ResolvedInstall? = null

    /** Root directory name used for the cached yt-dlp installations. */
    public const val XDG_CACHE_DIR: String = "dorlavo-speedtestLibrary-ytdlp"

    /**
     * Download URLs are built as base/version/asset, and releasesBaseUrlOverride can replace this
     * base.
     */
    private const val githubReleasesBaseUrl = "https://github.com/yt-dlp/yt-dlp/releases/download"
    private const val githubLatestReleaseApiUrl = "https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest"
    /**
     * Stored directly inside getCacheDir() and holds the last resolved latest version with the
     * time it was written.
     */
    private const val latestReleaseMetadataFileName = "latest-release.properties"
    private const val latestReleaseMetadataVersionKey = "version"
    private const val latestReleaseMetadataCheckedAtKey = "checkedAtEpochMillis"

    /**
     * When set, it replaces the user cache location entirely, so every cache scan, download and
     * metadata file goes there.
     */
    @Volatile
    internal var cacheDirOverride: Path? = null

    /**
     * When set, resolveLatestVersion returns this value instead of calling GitHub, though fresh
     * metadata on disk still takes precedence.
     */
    @Volatile
    internal var latestVersionOverride: String? = null

    /**
     * Only affects defaultDownloadUrl, so both the binary and SHA2-256SUMS are fetched from this
     * base.
     */
    @Volatile
    internal var releasesBaseUrlOverride: String? = null

    /** Returns the cache directory used by the manager and its tests. */
    @JvmStatic
    public fun getCacheDir(): Path = cacheDirOverride ?: userCacheDir().resolve(XDG_CACHE_DIR)

    /** Resets manager test hooks and cached resolution state. */
    internal fun resetForTests(
        cacheDir: Path? = null,
        latestVersion: String? = null,
        releasesBaseUrl: String? = null,
    ) {
        // Cleared first, so a result memoised under an earlier cache directory cannot be returned
        // after the directory changes.
        resolveCache = null
        cacheDirOverride = cacheDir
        latestVersionOverride = latestVersion
        releasesBaseUrlOverride = releasesBaseUrl
    }

    /**
     * Installs yt-dlp according to the supplied options.
     *
     * If [InstallOptions.version] is omitted, the latest published release is
     * resolved and the result may be cached locally for future runs.
     */
    @JvmOverloads
    @JvmStatic
    @Throws(IllegalStateException::class)
    public fun install(options: InstallOptions = InstallOptions()): ResolvedInstall {
        if (options.disableDownload) {
            // No network is used on this path, so a memoised result is only reused while its file
            // is still executable and, when a version is wanted, has exactly that version.
            resolveCache?.takeIf { it.executable.isExecutable() && (options.version == null || it.version == options.version) }?.let { return it.copy(checkedRemote = false) }
            // With a version V, the names searched are "yt-dlp-V", then "yt-dlp", then the asset
            // name, followed by any other versioned files; the first executable one is returned.
            val binaryConfig = binaryConfig(options.version)

            return resolveExecutable(calleeIsDownloader = false, binaries = binaryConfig.resolveNames)?.also {
                resolveCache = it
            } ?: throw IOException("unable to resolve yt-dlp executable from cache or PATH")
        }

        // Becomes true only when resolveLatestVersion actually queried GitHub, not when it was
        // answered from fresh metadata or the override.
        var checkedRemote = false
        // Precedence is the explicit version, then no version when a custom downloadUrl is given
        // (its version is unknown), then the latest release from resolveLatestVersion.
        val targetVersion =
            options.version ?: if (options.downloadUrl != null) {
                null
            } else {
                resolveLatestVersion(options.updateCheckInterval).also { checkedRemote = it.checkedRemote }.version
            }
        val binaryConfig = binaryConfig(targetVersion)

        // resolveCache is always stored with checkedRemote=false, so the returned copy reports
        // whether this call reached the network.
        resolveCache?.takeIf { it.executable.isExecutable() && (targetVersion == null || it.version == targetVersion) }?.let {
            return it.copy(checkedRemote = checkedRemote)
        }

        // Every result from this scan has fromCache set, so the first branch below accepts it when
        // no version is targeted or when the version parsed from its file name matches.
        resolveExecutable(calleeIsDownloader = false, binaries = binaryConfig.resolveNames)?.let { result ->
            if ((result.fromCache && (targetVersion == null || result.version == targetVersion)) || options.allowVersionMismatch) {
                return result.copy(checkedRemote = checkedRemote).also { resolveCache = it.copy(checkedRemote = false) }
            }
            // Reached for files whose names carry no version (such as a plain "yt-dlp") or a
            // different one; the binary is asked for its version, and any failure becomes null,
            // which falls through to a download.
            val ytDlp = runCatching { YouTubeDLP(result.executable) }.getOrNull()
            val resultVersion = runCatching { ytDlp?.version() }.getOrNull()
            if (targetVersion == null || resultVersion == targetVersion) {
                return result.copy(version = resultVersion, checkedRemote = checkedRemote).also { resolveCache = it.copy(checkedRemote = false) }
            }
        }

        // Downloading is the last resort, reached only when nothing acceptable was found above.
        val dir = createCacheDir()
        // When downloadUrl is null, targetVersion came from options.version or
        // resolveLatestVersion, both non-null, so the !! cannot fail here.
        val downloadUrl =
            options.downloadUrl ?: defaultDownloadUrl(
                targetVersion!!,
                binaryConfig.assetName,
            )
        // The file is saved under the versioned cache name (for example "yt-dlp-V" or
        // "yt-dlp-V.exe"), so a later scan parses V back from the name with cachedVersion.
        return downloadFile(downloadUrl, dir, binaryConfig.cacheFileName).let { executable ->
            /* -- verify the downloaded executable against the published checksums -- */
            if (!options.disableChecksum && options.downloadUrl == null && targetVersion != null) {
                try {
                    // The asset name, not the local file name, is looked up, because the checksum
                    // file lists release assets and the cached copy has been renamed.
                    verifyFileChecksum(defaultDownloadUrl(targetVersion, "SHA2-256SUMS"), executable, binaryConfig.assetName)
                } catch (e: Exception) {
                    // Removing the rejected file stops the next cache scan from picking it up;
                    // runCatching keeps a deletion error from hiding the original exception.
                    runCatching { Files.deleteIfExists(executable) }
                    throw e
                }
            }

            // downloaded=true and fromCache=false tell callers this binary was fetched during this
            // call.
            ResolvedInstall(
                executable,
                targetVersion,
                fromCache = false,
                downloaded = true,
                checkedRemote = checkedRemote,
            )
        }.also { resolveCache = it.copy(checkedRemote = false) }
    }

    /**
     * Resolves an already available `yt-dlp` executable without downloading.
     *
     * @return details about the resolved executable, or `null` if none was found
     */
    @JvmStatic
    public fun resolveExecutable() = binaryConfig(null).let { resolveExecutable(calleeIsDownloader = false, binaries = it.resolveNames) }

    /**
     * createDirectories succeeds if the directory already exists, so this is called before every
     * write; the debug line is logged only on first creation.
     */
    private fun createCacheDir(): Path {
        val dir = getCacheDir()
        if (dir.notExists()) logger.debug("creating yt-dlp cache directory: $dir")
        return Files.createDirectories(dir)
    }

    /**
     * Attempts to resolve an existing yt-dlp executable.
     *
     * Checks in order:
     * 1. XDG cache directory
     * 2. Versioned artifacts in the XDG cache directory
     *
     * Also does not check native console application folders. So no Scoop on Windows or homebrew on OSX presently.
     *
     * @param binaries ordered binary names to resolve within the cache directory
     * @return the resolved installation, or null if not found
     */
    private fun resolveExecutable(
        calleeIsDownloader: Boolean,
        binaries: List<String>,
    ): ResolvedInstall? {
        // Only the cache directory is searched; the version comes from the file name, and
        // downloaded simply mirrors calleeIsDownloader.
        val cacheDir = getCacheDir()
        val candidateBinaries = cacheCandidates(cacheDir, binaries)
        for (candidate in candidateBinaries) {
            // Directories and files without the execute permission are skipped, so a download that
            // makeExecutable could not mark is never returned.
            if (candidate.exists() && !candidate.isDirectory() && candidate.isExecutable()) {
                logger.debug("found yt-dlp executable in cache: $candidate")
                return ResolvedInstall(candidate, cachedVersion(candidate.name), fromCache = true, downloaded = calleeIsDownloader)
            }
        }
        return null
    }

    private fun cacheCandidates(
        cacheDir: Path,
        binaries: List<String>,
    ): List<Path> {
        // The exact names come first, in the priority order given by BinaryConfig.resolveNames.
        val exactCandidates = binaries.map { cacheDir.resolve(it) }
        // Files.list would throw NoSuchFileException on a missing directory, so only the exact
        // paths are returned; they simply fail the exists check.
        if (cacheDir.notExists()) return exactCandidates

        // Accepts names like yt-dlp-YYYY.MM.DD, optionally followed by a numeric part and ".exe".
        // Sorting by reversed name with fixed-width digit parts puts later releases first.
        val versionedCandidates =
            Files.list(cacheDir).use { paths ->
                paths.filter { it.name.matches(Regex("yt-dlp-\\d{4}\\.\\d{2}\\.\\d{2}(\\.\\d+)?(\\.exe)?")) }
                    .sorted(Comparator.comparing<Path, String> { it.name }.reversed())
                    .toList()
            }

        // distinct drops a versioned exact name that also turns up in the directory listing.
        return (exactCandidates + versionedCandidates).distinct()
    }

    /**
     * Downloads the requested yt-dlp artifact to the local cache directory.
     *
     * The downloaded executable is marked as executable.
     */
    private fun downloadFile(
        rawUrl: String,
        targetDir: Path,
        targetName: String?,
    ): Path {
        // Redirects are followed by httpClient, which matters because release download links
        // normally redirect.
        logger.debug("downloading yt-dlp artifact from $rawUrl")
        val request =
            HttpRequest.newBuilder(URI.create(rawUrl))
                .timeout(downloadTimeout)
                .header("User-Agent", "ch.dorlavo.speedtest.library; yt-dlp-installer")
                .GET()
                .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The unread body stream is closed so that the connection is released before throwing.
        if (response.statusCode() != 200) {
            response.body().close()
            throw IOException("unable to download yt-dlp artifact from $rawUrl: HTTP ${response.statusCode()}")
        }

        // A given targetName wins; only when it is null is the name taken from the response or the
        // URL.
        val target = targetName?.let { targetDir.resolve(it) } ?: destPathForDownload(response, targetDir, rawUrl)
        // REPLACE_EXISTING overwrites an older file of the same name, for example a previous
        // download that failed verification.
        response.body().use { input ->
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
        }
        // Without the execute bit, resolveExecutable would skip this file in later scans.
        makeExecutable(target)

        return target
    }

    /**
     * The Content-Disposition filename is tried first, then the last URL path segment,
     * URL-decoded; ".../download/V/yt-dlp_linux" gives "yt-dlp_linux", and a path ending in "/"
     * throws.
     */
    private fun destPathForDownload(
        response: HttpResponse<*>,
        targetDir: Path,
        rawUrl: String,
    ) = (response.headers().firstValue("Content-Disposition").orElse("").trim())
        .let { parseAttachmentFilename(it) }
        ?.let { targetDir.resolve(it) }
        ?: run {
            val filename =
                URI.create(rawUrl).path.substringAfterLast('/').takeIf { it.isNotBlank() && it != "." }
                    ?: throw IOException("unable to determine download filename from url path")
            targetDir.resolve(URLDecoder.decode(filename, StandardCharsets.UTF_8))
        }

    /**
     * For `attachment; filename="yt-dlp.exe"` the result is yt-dlp.exe; an "inline" disposition,
     * no filename parameter or a blank value gives null. The key must be exactly "filename", so
     * "filename*" does not match.
     */
    private fun parseAttachmentFilename(contentDisposition: String) =
        contentDisposition.takeIf { it.isNotBlank() }?.split(';')?.map(String::trim)
            ?.takeIf { it.first().equals("attachment", true) }?.asSequence()?.mapNotNull { part ->
                part.indexOf('=').takeIf { it > 0 }?.let { index ->
                    part.substring(0, index).trim() to part.substring(index + 1).trim()
                }
            }?.firstOrNull { it.first.equals("filename", true) }
            ?.second?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * Downloads the checksum list and compares its SHA-256 entry for checkAgainst with the file's
     * digest, throwing IOException on a missing entry or a mismatch.
     */
    private fun verifyFileChecksum(
        checksumUrl: String,
        targetPath: Path,
        checkAgainst: String = targetPath.name,
    ) {
        val request =
            HttpRequest.newBuilder(URI.create(checksumUrl))
                .timeout(downloadTimeout)
                .header("User-Agent", "ch.dorlavo.speedtest.library; yt-dlp-installer")
                .GET()
                .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        if (response.statusCode() != 200) throw IOException("unable to download yt-dlp checksum file from $checksumUrl: HTTP ${response.statusCode()}")

        // Each line must split into exactly two whitespace-separated fields, hash then name; the
        // first line whose name equals checkAgainst supplies the expected hash.
        val expectedChecksum = response.body().lineSequence()
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size == 2 && it[1] == checkAgainst }
            ?.first()
            ?: throw IOException("unable to find checksum for $checkAgainst")

        val actualChecksum = targetPath.sha256()
        // The comparison ignores case, so an upper-case hex digest in the list still matches the
        // lower-case one computed below.
        if (!expectedChecksum.equals(actualChecksum, true)) {
            throw IOException("checksum mismatch for $checkAgainst: expected $expectedChecksum, got $actualChecksum")
        }
    }

    private fun Path.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is read in 8 KiB chunks, so a large binary never has to fit in memory.
        Files.newInputStream(this).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lower-case hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * With version V and asset yt-dlp_linux this gives base/V/yt-dlp_linux; install uses it for
     * both the binary and SHA2-256SUMS.
     */
    private fun defaultDownloadUrl(
        version: String,
        assetName: String,
    ) = "${releasesBaseUrl()}/$version/$assetName"

    /** Resolves the latest yt-dlp release tag from the GitHub releases API. */
    private fun resolveLatestVersion(updateCheckInterval: Duration): VersionResolution {
        // Fresh metadata on disk is tried first, then the test override, and only then the GitHub
        // API.
        readFreshLatestReleaseMetadata(updateCheckInterval)?.let { return VersionResolution(it, checkedRemote = false) }

        // The override is also written to the metadata file, so later calls with a positive
        // interval read it back from disk.
        latestVersionOverride?.let { version ->
            writeLatestReleaseMetadata(version)
            return VersionResolution(version, checkedRemote = false)
        }

        val request =
            HttpRequest.newBuilder(URI.create(githubLatestReleaseApiUrl))
                .timeout(downloadTimeout)
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "ch.dorlavo.speedtest.library; yt-dlp-installer")
                .GET()
                .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        if (response.statusCode() != 200) {
            throw IOException("unable to resolve latest yt-dlp release: HTTP ${response.statusCode()}")
        }

        // The tag is taken with a regex, not a JSON parser; the first "tag_name" string in the
        // body wins.
        val version =
            Regex("\"tag_name\"\\s*:\\s*\"([^\"]+)\"")
                .find(response.body())
                ?.groupValues
                ?.get(1)
                ?: throw IOException("unable to resolve latest yt-dlp release tag from GitHub response")

        // Written only after a tag was parsed, so a failed lookup never refreshes the timestamp.
        writeLatestReleaseMetadata(version)
        return VersionResolution(version, checkedRemote = true)
    }

    private fun readFreshLatestReleaseMetadata(updateCheckInterval: Duration): String? {
        // A zero or negative interval turns the cache off; the version getter passes Duration.ZERO
        // so that it always bypasses this file.
        if (updateCheckInterval.isZero || updateCheckInterval.isNegative) return null

        val metadataPath = latestReleaseMetadataPath()
        if (metadataPath.notExists()) return null

        return runCatching {
            val properties = Properties()
            Files.newInputStream(metadataPath).use(properties::load)

            // runCatching is inline, so these returns exit the whole function with null when a key
            // is missing or unparsable.
            val version = properties.getProperty(latestReleaseMetadataVersionKey)?.takeIf { it.isNotBlank() } ?: return null
            val checkedAtEpochMillis = properties.getProperty(latestReleaseMetadataCheckedAtKey)?.toLongOrNull() ?: return null
            // With the check made at time T and a one-hour interval, the value stays fresh up to
            // and including T + 3,600,000 ms.
            val expiresAtEpochMillis = checkedAtEpochMillis + updateCheckInterval.toMillis()

            if (System.currentTimeMillis() <= expiresAtEpochMillis) version else null
        }.getOrNull()
    }

    /**
     * Failures are logged, not thrown, so resolving the version still succeeds when the cache is
     * read-only.
     */
    private fun writeLatestReleaseMetadata(version: String) {
        runCatching {
            // The directory is created first because newOutputStream does not create parent
            // directories.
            val cacheDir = createCacheDir()
            val properties =
                Properties().apply {
                    setProperty(latestReleaseMetadataVersionKey, version)
                    // The timestamp is the time of writing, which readFreshLatestReleaseMetadata
                    // measures the interval from.
                    setProperty(latestReleaseMetadataCheckedAtKey, System.currentTimeMillis().toString())
                }

            Files.newOutputStream(latestReleaseMetadataPath(cacheDir)).use { output ->
                properties.store(output, "yt-dlp latest release metadata")
            }
        }.onFailure { throwable ->
            logger.warn("unable to write yt-dlp latest release metadata: ${throwable.message}", throwable)
        }
    }

    private fun latestReleaseMetadataPath(cacheDir: Path = getCacheDir()): Path = cacheDir.resolve(latestReleaseMetadataFileName)

    private fun releasesBaseUrl() = releasesBaseUrlOverride ?: githubReleasesBaseUrl

    /**
     * Maps the current operating system and architecture to a packaged yt-dlp build asset.
     *
     * Prefer the standalone executables over the Python zipapp:
     * - Linux: yt-dlp_linux, yt-dlp_linux_aarch64, yt-dlp_linux_armv7l
     * - macOS: yt-dlp_macos
     * - Windows: yt-dlp.exe
     */
    private fun binaryConfig(version: String?): BinaryConfig {
        // Matching uses the classified OS name ("windows", "osx" or "linux"). Any other
        // OS/architecture pair throws UnsupportedOperationException.
        val osName = systemInfo.classifiedOsName.lowercase(Locale.getDefault())
        // The architecture string is lower-cased, so for example "AMD64" still matches "amd64"
        // below.
        val architecture = systemInfo.osArchitecture.lowercase(Locale.getDefault())

        val assetName =
            when {
                osName == "windows" && architecture == "amd64" -> "yt-dlp.exe"
                // On macOS every supported architecture gets the same yt-dlp_macos asset.
                osName == "osx" && (architecture == "amd64" || architecture == "arm64" || architecture == "aarch64") -> "yt-dlp_macos"
                osName == "linux" && architecture == "amd64" -> "yt-dlp_linux"
                osName == "linux" && (architecture == "arm64" || architecture == "aarch64") -> "yt-dlp_linux_aarch64"
                osName == "linux" && architecture == "armv7l" -> "yt-dlp_linux_armv7l"
                else -> throw UnsupportedOperationException("no yt-dlp binary configuration for ${osName}_$architecture")
            }

        // This generic name is what a version-less cache lookup or a manually placed binary would
        // carry.
        val executableName = if (osName == "windows") "yt-dlp.exe" else "yt-dlp"
        // A version is part of the name: Windows with V gives "yt-dlp-V.exe", Linux gives
        // "yt-dlp-V", and without a version the names are "yt-dlp.exe" or "yt-dlp".
        val cacheFileName =
            when {
                version != null && assetName.endsWith(".exe") -> "yt-dlp-$version.exe"
                version != null -> "yt-dlp-$version"
                assetName.endsWith(".exe") -> "yt-dlp.exe"
                else -> "yt-dlp"
            }

        return BinaryConfig(
            assetName = assetName,
            executableName = executableName,
            cacheFileName = cacheFileName,
        )
    }

    /**
     * "yt-dlp-V.exe" gives "V"; "yt-dlp.exe" and "yt-dlp_linux" come out unchanged after removing
     * the prefix, so the result is null.
     */
    private fun cachedVersion(fileName: String): String? = fileName.removeSuffix(".exe").removePrefix("yt-dlp-").takeIf { it != fileName.removeSuffix(".exe") && it.isNotBlank() }

    /**
     * Resolves the user-specific cache directory for the current operating system.
     */
    private fun userCacheDir(): Path {
        // Windows uses LOCALAPPDATA, then APPDATA; macOS uses ~/Library/Caches; every other system
        // uses XDG_CACHE_HOME, then ~/.cache.
        val cacheHome =
            when {
                systemInfo.classifiedOsName == "windows" -> System.getenv("LOCALAPPDATA") ?: System.getenv("APPDATA")
                systemInfo.classifiedOsName == "osx" -> System.getProperty("user.home")?.let { "$it/Library/Caches" }
                else -> System.getenv("XDG_CACHE_HOME") ?: System.getProperty("user.home")?.let { "$it/.cache" }
            } ?: throw IOException("unable to determine user cache directory")

        return Path.of(cacheHome)
    }

    /**
     * Marks a downloaded file as executable.
     *
     * @param path the downloaded executable
     */
    private fun makeExecutable(path: Path) {
        // The check is on the SystemInfo subtype, not on the OS name string.
        if (systemInfo is SystemInfoWindows) {
            // Windows does not use POSIX permissions
            return
        }

        runCatching {
            // The existing permissions are kept, and execute is added for owner, group and others.
            val permissions = Files.getPosixFilePermissions(path).toMutableSet()
            permissions +=
                setOf(
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_EXECUTE,
                )
            Files.setPosixFilePermissions(path, permissions)
        }.onFailure {
            // Fallback for non-POSIX file systems
            path.toFile().setExecutable(true, false)
        }
    }

    /**
     * Bundles the release asset to download, the generic executable name and the versioned name
     * the file is cached under.
     */
    private data class BinaryConfig(
        val assetName: String,
        val executableName: String,
        val cacheFileName: String,
    ) {
        /**
         * Search order is the cache name, then the executable name, then the asset name; on
         * Windows with no version all three are "yt-dlp.exe", so distinct leaves one.
         */
        val resolveNames = listOf(cacheFileName, executableName, assetName).distinct()
    }

    /**
     * checkedRemote is true only when the version came from the GitHub API during this call.
     */
    private data class VersionResolution(
        val version: String,
        val checkedRemote: Boolean,
    )
}
