/*
 * Gives tests a real UDP daemon. startUdpDaemon launches a command and polls the kernel's socket
 * tables until its port appears. freeUdpPort picks a port nobody holds at that moment, and stop
 * kills and reaps the process.
 */
package ch.dorlavo.speedtest.library.measurement

import java.io.File
import java.net.DatagramSocket

/** Starts a Debian daemon of the tests and waits until a UDP socket holds [port] (/proc/net/udp*). */
fun startUdpDaemon(port: Int, vararg command: String): Process {
    // The kernel lists ports as four upper-case hex digits after a colon, so port 53 is searched
    // as ":0035 ".
    val hexPort = ":%04X ".format(port)
    val bound = { listOf("/proc/net/udp", "/proc/net/udp6").any { File(it).readText().contains(hexPort) } }
    check(!bound()) { "UDP port $port is already in use" }
    val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    // Polls at most 50 times, 100 ms apart, so about five seconds, and fails early if the process
    // exits.
    repeat(50) {
        if (!process.isAlive) throw IllegalStateException("${command[0]} exited with ${process.exitValue()}")
        if (bound()) return process
        Thread.sleep(100)
    }
    process.destroy()
    throw IllegalStateException("${command[0]} did not bind port $port")
}

fun freeUdpPort(): Int = DatagramSocket(0).use { it.localPort }

fun Process.stop() {
    destroy()
    waitFor()
}
