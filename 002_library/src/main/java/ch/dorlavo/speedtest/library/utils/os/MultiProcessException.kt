package ch.dorlavo.speedtest.library.utils.os

/**
 * Collects the errors of multiple processes into one exception
 */
class MultiProcessException(
    val exceptions: List<Exception>
) : Exception()
