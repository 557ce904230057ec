/*
 * Checks that GetSystemInfo.collect on Linux gives SystemInfoLinux and that only the detailed call
 * fills kernel, OS name and boot time, compared against /proc.
 */
package ch.dorlavo.speedtest.library.utils.os

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.time.LocalDateTime

class GetSystemInfoTest {

    @Test
    fun `collect gives SystemInfoLinux, detailed with OS name, kernel and boot time`() {
        val basic = GetSystemInfo.collect(false) as SystemInfoLinux
        // Without detail the kernel release stays null while the OS name is already classified as
        // linux.
        assertEquals(listOf(false, "linux", System.getProperty("os.arch"), null),
            listOf(basic.detailed, basic.classifiedOsName, basic.osArchitecture, basic.kernelRelease))

        val info = GetSystemInfo.collect(true) as SystemInfoLinux
        assertTrue(info.detailed)
        assertEquals(File("/proc/sys/kernel/osrelease").readText().trim(), info.kernelRelease)
        assertEquals(File("/proc/sys/kernel/version").readText().trim(), info.kernelVersion)
        assertFalse(info.osDetailedName.isNullOrBlank())
        // The !! makes a missing boot time fail the test as well.
        assertTrue(info.osUpSince!!.isBefore(LocalDateTime.now()))
    }
}
