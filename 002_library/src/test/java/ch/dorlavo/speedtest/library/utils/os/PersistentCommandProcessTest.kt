/*
 * Checks the shared shell that OsCommandTask runs commands in: PersistentCommandProcess.process
 * builds it on first use and keeps it in PluginRegistry, so state such as shell variables carries
 * from one command to the next. Commands return futures whose failures, timeouts included, arrive
 * as the cause of an ExecutionException.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class PersistentCommandProcessTest {

    @BeforeEach
    @AfterEach
    fun release() {
        // Runs before and after each test: closing and clearing the registered process makes the
        // next getter call build a new one, so a fallback left by one test never reaches the next.
        PluginRegistry[PluginKey.PersistentCommandProcess]?.close()
        PluginRegistry[PluginKey.PersistentCommandProcess] = null
    }

    private fun run(vararg cmd: String) =
        OsCommandTask(cmd[0], *cmd.drop(1).toTypedArray()).apply { execute() }.stdoutLines

    @Test
    fun `commands run in one kept-open shell with their output and timeout`() {
        val process = PersistentCommandProcess.process
        assertInstanceOf(PersistentPosixShellProcess::class.java, process)
        run("KEPT=kept")
        // The variable assigned by the previous command is still set, which holds only when both
        // ran in the same shell.
        assertEquals(listOf("kept output"), run("echo", "\$KEPT", "output"))
        assertSame(process, PersistentCommandProcess.process)
        assertTrue(CheckOsAccess().haveOsAccess())
        assertTrue(OsCommandTask.findUnixCommand("bash").get().endsWith("/bash"))
        assertTrue(OsCommandTask.findUnixCommand("no-such-command").isEmpty)

        // a prompt without a line end does not hold off the timeout, and what a timed-out command
        // prints later is not taken as the next command's output
        for (command in listOf("printf 'prompt> '; sleep 1", "sleep 1; echo late")) {
            val e = assertThrows<ExecutionException> { process.executeCommand(command, 200, TimeUnit.MILLISECONDS).get() }
            assertInstanceOf(TimeoutException::class.java, e.cause)
        }
        assertEquals("after", process.executeCommand("echo after").get().trim())
    }

    @Test
    fun `a shell not yet started fails its commands, closes quietly and starts again after close`() {
        val process = PersistentPosixShellProcess()
        // A shell built but not started rejects commands with IllegalStateException, and close on
        // it does not throw.
        val e = assertThrows<ExecutionException> { process.executeCommand("echo early").get() }
        assertInstanceOf(IllegalStateException::class.java, e.cause)
        process.close()
        MultiPersistentCommandProcess(1) { PersistentPosixShellProcess() }.close()
        // start after close must bring the same object back to a working state.
        process.start("test")
        process.close()
        process.start("test")
        try {
            assertEquals("again", process.executeCommand("echo again").get().trim())
        } finally {
            process.close()
        }
    }

    @Test
    fun `a shell that cannot start leads to the fallback process`() {
        // A shell path that cannot be executed fails start with IOException.
        assertThrows<IOException> { PersistentPosixShellProcess("/nonexistent").start("test") }
        // the getter picks the shell by os.name; powershell.exe cannot start here
        val osName = System.getProperty("os.name")
        val process = try {
            // os.name is restored in finally before any assertion, so a failure here cannot leave
            // the JVM reporting Windows to later tests.
            System.setProperty("os.name", "Windows 10")
            PersistentCommandProcess.process
        } finally {
            System.setProperty("os.name", osName)
        }
        assertInstanceOf(FallbackPersistentCommandProcess::class.java, process)
        assertSame(process, PersistentCommandProcess.process)
        // The fallback keeps the timeout too: sleep 2 against 200 ms.
        val e = assertThrows<ExecutionException> { process.executeCommand("sleep 2", 200, TimeUnit.MILLISECONDS).get() }
        assertInstanceOf(TimeoutException::class.java, e.cause)
        // The registry now holds the fallback, so OsCommandTask runs through it.
        assertEquals(listOf("via fallback"), run("echo", "via", "fallback"))
    }
}
