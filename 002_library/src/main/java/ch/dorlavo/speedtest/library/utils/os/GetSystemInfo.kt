/*
 * Builds a description of the host operating system from the JVM's os.name, os.version and os.arch
 * properties and, when detail is requested, adds data from platform commands and files. collect
 * picks a branch by substrings of the lowercased OS name. When detail is off, each branch returns
 * a basic record flagged false. Otherwise it runs external programs through
 * execForLines/execForString, which wrap OsCommandTask, and parses their JSON with jsonMapper or
 * their plain text. Windows and Linux each try a preferred source first and then fall back to
 * others, while the Mac branch merges two sources. An exception inside a branch is rethrown as
 * SystemInfoException carrying a basic record for that platform.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.toDate
import ch.dorlavo.speedtest.library.utils.toLocalDateTime
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Optional
import kotlin.io.path.readText
import tools.jackson.module.kotlin.readValue

object GetSystemInfo {

    /**
     * Created on first use, so collect's first trace call initialises it.
     */
    val logger: SpeedtestLogger by lazy { createSpeedtestLogger() }

    @JvmStatic
    @JvmOverloads
    @Throws(SystemInfoException::class)
    fun collect(detailed: Boolean = false): SystemInfo? {
        // The !! throws NullPointerException before any try block, so a missing property is not
        // wrapped in SystemInfoException.
        val osName = System.getProperty("os.name")!!
        val osVersion = System.getProperty("os.version")!!
        val osArch = System.getProperty("os.arch")!!

        logger.trace("SystemInfo without details: osName = '$osName', osVersion = '$osVersion', osArch = $osArch")

        return when {
            // Branches are tested in order and the first match wins; for example "Windows 11"
            // lowercases to "windows 11" and matches "win".
            osName.lowercase().contains("win") -> {
                try {
                    collectWindows(detailed, osName, osVersion, osArch)
                } catch (e: Exception) {
                    // The attached record holds the three property values with the detailed flag
                    // false, so basic data still travels with the failure.
                    throw SystemInfoException(e.message, e, SystemInfoWindows(osName, osVersion, osArch, false))
                }
            }

            osName.lowercase().contains("mac") -> {
                try {
                    collectMac(detailed, osName, osVersion, osArch)
                } catch (e: Exception) {
                    throw SystemInfoException(e.message, e, SystemInfoMac(osName, osVersion, osArch, false))
                }
            }

            // "nux" matches Linux, "nix" matches names such as Unix, and "aix" matches AIX; any
            // other name yields null and skips the trace below.
            osName.lowercase().let { it.contains("nix") || it.contains("nux") || it.contains("aix") } -> {
                try {
                    collectLinux(detailed, osName, osVersion, osArch)
                } catch (e: Exception) {
                    throw SystemInfoException(e.message, e, SystemInfoLinux(osName, osVersion, osArch, false))
                }
            }

            else -> null
        }?.also {
            // Runs only for a non-null result.
            logger.trace("SystemInfo with details: $it")
        }
    }

    private fun collectWindows(
        detailed: Boolean, osName: String, osVersion: String, osArch: String
    ): SystemInfoWindows {
        if (!detailed) return SystemInfoWindows(osName, osVersion, osArch, false)
        val cmd = "cmd.exe"
        val ps = "powershell"
        val toJson = "ConvertTo-Json"

        // Takes the PSVersion row of $PSVersionTable and splits it on spaces, dropping blanks, so
        // "PSVersion    5.1.19041.1" becomes ["PSVersion", "5.1.19041.1"].
        val psVersionInfo = execForLines(cmd, "/c", ps, "-NoProfile", "\$psversiontable")
            ?.firstOrNull { it.startsWith("PSVersion") }
            ?.split(" ")
            ?.filter { it.isNotEmpty() }
            ?.map { it.trim() }

        // Also reached when the command failed, because execForLines returns null in that case.
        if (psVersionInfo == null || psVersionInfo.size < 2) {
            logger.warn("Can't detect PowerShell version, so we can't know what tools to query.")
            return SystemInfoWindows(osName, osVersion, osArch, false)
        }

        val psVersionFull = psVersionInfo[1]
        // Keeps only the major number, so "5.1.19041.1" gives 5; a non-numeric part throws
        // NumberFormatException, which collect wraps.
        val psVersion = psVersionFull.split(".")[0].toInt()

        // Powershell with version 5 and above
        if (psVersion >= 5) {
            // Returns one JSON object with the selected properties; empty output turns into null,
            // which sends control to the systeminfo fallback at the end.
            val jsonOSInfo = execForString(
                cmd,
                "/c",
                ps,
                "-NoProfile",
                "Get-CimInstance Win32_OperatingSystem | Select-Object Caption,Name,OSArchitecture,Version,LastBootUpTime,InstallDate | $toJson"
            )?.ifEmpty { null }?.let { jsonMapper().readValue<Map<String, Any?>>(it) }

            if (jsonOSInfo != null) {
                // Uses the text before the first "|" of Name and falls back to Caption when Name
                // is absent or not a string.
                val name = (jsonOSInfo["Name"] as? String)?.split("|")?.firstOrNull()
                    ?: (jsonOSInfo["Caption"] as? String)
                val version = jsonOSInfo["Version"] as? String
                // Captures the digits inside parentheses, so "/Date(1700000000000)/" yields
                // 1700000000000, which parse hands to toDate.
                val regex = Regex(".*\\((\\d+)\\).*")

                fun parse(rawDate: String?): LocalDateTime? {
                    val epochTimeRaw = rawDate ?: return null
                    val epochTime = regex.find(epochTimeRaw)?.groupValues?.get(1)
                        ?.toLongOrNull()

                    return epochTime?.toDate()?.toLocalDateTime()
                }

                // Either date is null when the field is missing, not a string or has no
                // parenthesised digits.
                val upSince = parse(jsonOSInfo["LastBootUpTime"] as? String)
                val installDate = parse(jsonOSInfo["InstallDate"] as? String)

                // The processor query is separate; its architecture, when known, replaces os.arch
                // in the result.
                val (procAddressWidth, arch) = collectWindowsProcessorInfo(cmd, ps)

                // Reads DisplayVersion from the registry key; empty output becomes null.
                val displayVersion = execForString(
                    cmd,
                    "/c",
                    ps,
                    "-NoProfile",
                    "(Get-ItemProperty 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion').DisplayVersion"
                )?.ifEmpty { null }

                // Missing output gives an empty map, so vendor and model simply end up null.
                val jsonCompSysInfo = execForString(
                    cmd,
                    "/c",
                    ps,
                    "-NoProfile",
                    "Get-CimInstance Win32_ComputerSystem | Select-Object Manufacturer,Model,Description,SystemType | $toJson"
                )?.ifEmpty { null }?.let {
                    jsonMapper().readValue<Map<String, Any?>>(it)
                } ?: emptyMap()

                return SystemInfoWindows(
                    osName,
                    osVersion,
                    arch?.stringRepresentation ?: osArch,
                    true,
                    name,
                    version,
                    displayVersion,
                    osProcessorAddressWidth = procAddressWidth,
                    osUpSince = upSince,
                    osInstallDate = installDate,
                    deviceVendor = jsonCompSysInfo["Manufacturer"] as? String,
                    deviceModel = jsonCompSysInfo["Model"] as? String
                )
            }
        }

        // Reached when PowerShell is older than version 5 or the operating-system query gave no
        // output.
        return collectWindowsSystemInfo(cmd, ps, osName, osVersion, osArch)
    }

    /**
     * Reads systeminfo's single CSV row without a header and fills the record from fixed column
     * positions.
     */
    private fun collectWindowsSystemInfo(
        cmd: String,
        ps: String,
        osName: String,
        osVersion: String,
        osArch: String
    ): SystemInfoWindows {
        // Splitting on "," between quotes separates the fields; the first field keeps its leading
        // quote and the last keeps its trailing quote.
        val csvSystemInfo = execForString(cmd, "/c", "systeminfo", "/FO", "CSV", "/NH")?.split("\",\"")
        // At least 13 fields are needed because index 12 is read below; otherwise only the basic
        // record is returned.
        if (csvSystemInfo == null || csvSystemInfo.size < 13) {
            return SystemInfoWindows(osName, osVersion, osArch, false)
        }

        // Accepts only text such as "01.02.2023, 08:15:00"; any other format logs a warning and
        // gives null for that date.
        val dtFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm:ss")
        fun parseDateTime(text: String): LocalDateTime? = try {
            LocalDateTime.parse(text, dtFormatter)
        } catch (e: DateTimeParseException) {
            logger.warn("Encountered unknown date & time format: $text", e)
            null
        }

        // Field 9 is used as the install date and field 10 as the up-since time, matching the
        // constructor's order.
        val installDate = parseDateTime(csvSystemInfo[9])
        val uptime = parseDateTime(csvSystemInfo[10])

        val (procAddressWidth, arch) = collectWindowsProcessorInfo(cmd, ps)

        return SystemInfoWindows(
            osName,
            osVersion,
            arch?.stringRepresentation ?: osArch,
            true,
            csvSystemInfo[1],
            csvSystemInfo[2],
            null,
            procAddressWidth,
            uptime,
            installDate,
            csvSystemInfo[11],
            csvSystemInfo[12]
        )
    }

    /**
     * Tries three sources in order and returns the first that yields two values; the pair is the
     * address width and the architecture enum.
     */
    private fun collectWindowsProcessorInfo(cmd: String, ps: String): Pair<Int?, SystemInfoWindows.Win32ProcessorArchitecture?> {
        execForString(cmd, "/c", ps, "-NoProfile", "Get-CimInstance Win32_Processor | Select-Object AddressWidth,Architecture | ConvertTo-Json")
            ?.ifEmpty {
                null
            }
            ?.let {
                jsonMapper().readValue<Map<String, Any?>>(it)
            }?.let { jsonProc ->
                val procAddressWidth = jsonProc["AddressWidth"] as? Int
                val architecture = jsonProc["Architecture"] as? Int
                // -666 is passed to fromInt when Architecture is missing or not an Int.
                return procAddressWidth to SystemInfoWindows.Win32ProcessorArchitecture.fromInt(architecture ?: -666)
            }

        // Fallback 1: WMI with powershell
        execForString(cmd, "/c", ps, "-NoProfile", "(wmic cpu get AddressWidth,Architecture)[2]")
            ?.ifEmpty {
                null
            }
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.takeIf {
                // Fewer than two tokens lets control fall through to the next source.
                it.size >= 2
            }
            ?.let { split ->
                return split[0].toIntOrNull() to SystemInfoWindows.Win32ProcessorArchitecture.fromInt(
                    split[1].toIntOrNull() ?: -666
                )
            }

        // Fallback 2: WMI with cmd
        execForLines(cmd, "/c", "wmic", "cpu", "get", "AddressWidth,Architecture")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.getOrNull(1)
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.takeIf { it.size >= 2 }
            ?.let { split ->
                return split[0].toIntOrNull() to SystemInfoWindows.Win32ProcessorArchitecture.fromInt(
                    split[1].toIntOrNull() ?: -666
                )
            }

        // All three sources failed, so callers fall back to os.arch and a null address width.
        return null to null
    }

    /**
     * Combines system_profiler JSON with sw_vers output and derives the boot time and architecture
     * from them.
     */
    private fun collectMac(
        detailed: Boolean, osName: String, osVersion: String, osArch: String
    ): SystemInfoMac {
        if (!detailed) return SystemInfoMac(osName, osVersion, osArch, false)

        // Starts from the current time cut to whole seconds; uptime segments are subtracted from
        // it below.
        var upSince = LocalDateTime.now().withNano(0)

        // Uptime segments are read from the end: seconds, minutes, hours, ...
        fun toChronoUnit(index: Int): ChronoUnit? {
            // Index 0 is the last segment of the uptime string after it is reversed.
            return when (index) {
                0 -> ChronoUnit.SECONDS
                1 -> ChronoUnit.MINUTES
                2 -> ChronoUnit.HOURS
                3 -> ChronoUnit.DAYS
                4 -> ChronoUnit.WEEKS
                5 -> ChronoUnit.MONTHS
                6 -> ChronoUnit.YEARS
                else -> null
            }
        }

        // Both data types arrive in one JSON object keyed by type name; if the command can't be
        // found, the value stays null.
        val jsonSysProfiler = OsCommandTask.findUnixCommand("system_profiler")
            .getOrNull()
            ?.let { cmd ->
                execForString(cmd, "-json", "-detailLevel", "full", "SPHardwareDataType", "SPSoftwareDataType")
                    ?.ifEmpty {
                        null
                    }?.let { jsonString ->
                        jsonMapper().readValue<Map<String, Any?>>(jsonString)
                    }
            }

        // Declared as vars because the lambda below assigns them; both stay null when sw_vers
        // isn't found.
        var productVersion: String? = null
        var buildVersion: String? = null

        OsCommandTask.findUnixCommand("sw_vers")
            .getOrNull()
            ?.let { cmd ->
                productVersion = execForString(cmd, "-ProductVersion")
                buildVersion = execForString(cmd, "-BuildVersion")
            }

        // Each data type maps to a list, and only its first entry is used; a value of another
        // shape gives null.
        val hardwareInfo = (jsonSysProfiler?.get("SPHardwareDataType") as? List<Map<String, Any?>>)
            ?.firstOrNull()
        val softwareInfo = (jsonSysProfiler?.get("SPSoftwareDataType") as? List<Map<String, Any?>>)
            ?.firstOrNull()

        (softwareInfo?.get("uptime") as? String)?.let { uptime ->
            uptime.removePrefix("up ")
                .split(":")
                .reversed()
                .map { segment ->
                    return@map segment.toLongOrNull() ?: run {
                        // A non-numeric segment counts as zero but still keeps its position.
                        logger.warn("Couldn't parse a segment in the uptime: $segment")
                        0L
                    }
                }.forEachIndexed { index, segment ->
                    val chronoUnit: ChronoUnit? = toChronoUnit(index)

                    if (chronoUnit != null) {
                        // For "up 3:04:05:06" the reversed segments 6, 5, 4 and 3 subtract 6
                        // seconds, 5 minutes, 4 hours and 3 days.
                        upSince = upSince.minus(segment, chronoUnit)
                    } else {
                        // Segments beyond the seventh are skipped with a warning.
                        logger.warn("Can't decide ChronoUnit for segment $index with value $segment")
                    }
                }
        }

        val chipType = hardwareInfo?.get("chip_type") as? String
        val cpuType = hardwareInfo?.get("cpu_type") as? String

        // matches needs the whole string, so "Apple M2" counts as aarch64 but "Apple M2 Pro" does
        // not; a chip type of "unknown" also gives aarch64.
        val arch = if (chipType?.isNotEmpty() == true && (chipType.matches(Regex("Apple M\\d+")) || chipType.equals("unknown", true))) {
            "aarch64"
        } else if (cpuType?.isNotEmpty() == true && cpuType.contains("Intel")) {
            "amd64"
        } else {
            // Used when neither chip_type nor cpu_type points to a known architecture.
            osArch
        }

        return SystemInfoMac(
            osName,
            osVersion,
            arch,
            true,
            productVersion,
            buildVersion,
            kernelVersion = softwareInfo?.get("kernel_version") as? String,
            upSince,
            deviceModel = hardwareInfo?.get("machine_model") as? String,
            deviceName = hardwareInfo?.get("machine_name") as? String
        )
    }

    /**
     * Prefers hostnamectl JSON and otherwise assembles the data from lsb_release and kernel and
     * DMI files.
     */
    private fun collectLinux(detailed: Boolean, osName: String, osVersion: String, osArch: String): SystemInfoLinux {
        if (!detailed) return SystemInfoLinux(osName, osVersion, osArch, false)

        // Other output formats make LocalDateTime.parse throw DateTimeParseException, which
        // collect wraps.
        val upSince = OsCommandTask.findUnixCommand("uptime").getOrNull()
            ?.let { execForLines(it, "-s") }
            ?.firstOrNull()
            ?.trim()
            ?.let { LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }

        // Try to collect from 'hostnamectl'
        OsCommandTask.findUnixCommand("hostnamectl").getOrNull()?.let { cmd ->
            execForString(cmd, "--json=short")?.ifEmpty { null }?.let { jsonString ->
                val json = jsonMapper().readValue<Map<String, Any>>(jsonString)

                // Returns early, so lsb_release and the files are read only when hostnamectl is
                // missing or prints nothing.
                return SystemInfoLinux(
                    osName,
                    osVersion,
                    osArch,
                    true,
                    osDetailedName = json["OperatingSystemPrettyName"] as? String,
                    upSince,
                    kernelRelease = json["KernelRelease"] as? String,
                    kernelVersion = json["KernelVersion"] as? String,
                    deviceVendor = json["HardwareVendor"] as? String,
                    deviceModel = json["HardwareModel"] as? String
                )
            }
        }

        // Try to collect from 'lsb_release'
        val osPrettyName = OsCommandTask.findUnixCommand("lsb_release").getOrNull()
            ?.let { cmd -> execForString(cmd, "-d", "-s") }
        // try to collect from /proc/sys/kernel
        val kernelVersion = readFileIfExists("/proc/sys/kernel/osrelease")
        // Each file read gives null when the path isn't a regular file.
        val kernelVersionDetailed = readFileIfExists("/proc/sys/kernel/version")
        // try to collect from /sys/devices/virtual/dmi/id
        val deviceVendor = readFileIfExists("/sys/devices/virtual/dmi/id/sys_vendor")
        // The product name goes into the record's device model slot.
        val deviceName = readFileIfExists("/sys/devices/virtual/dmi/id/product_name")
        // Positional arguments follow the same order as the named hostnamectl call above.
        return SystemInfoLinux(
            osName,
            osVersion,
            osArch,
            true,
            osPrettyName,
            upSince,
            kernelVersion,
            kernelVersionDetailed,
            deviceVendor,
            deviceName
        )
    }

    /**
     * Sets LANG in the child process environment before running it. Only PerformanceException is
     * caught and logged with the full command line; other exceptions propagate to collect.
     */
    private fun execForLines(command: String, vararg params: String): List<String>? {
        try {
            val task = OsCommandTask(command, *params)
            task.environment["LANG"] = "EN"
            task.execute()
            return task.stdoutLines
        } catch (e: PerformanceException) {
            logger.error("Failed to execute command '${command}${if (params.isEmpty()) "" else " ${params.joinToString(" ")}"}': ${e.message}", e)
            return null
        }
    }

    private fun readFileIfExists(file: String): String? {
        // A missing path or a directory gives null; read errors on an existing file propagate.
        val path = Paths.get(file).takeIf { Files.isRegularFile(it) }

        return path?.readText()?.trim()
    }

    /**
     * Output lines are joined with newlines; no lines give "", which callers turn into null with
     * ifEmpty.
     */
    private fun execForString(command: String, vararg params: String): String? {
        return execForLines(command, *params)?.joinToString("\n")
    }

    /**
     * Lets the Optional results of findUnixCommand be used in safe-call chains.
     */
    fun <T> Optional<T>.getOrNull(): T? = this.orElse(null)
}
