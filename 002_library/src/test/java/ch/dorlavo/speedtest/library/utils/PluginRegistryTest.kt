/*
 * Checks that the logger factory follows whatever logging service is registered in the global
 * PluginRegistry and falls back to a StdoutLogger once it is cleared. It also checks that the
 * registry rejects a value of the wrong type.
 */
package ch.dorlavo.speedtest.library.utils

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PluginRegistryTest {

    @AfterEach
    fun clear() {
        // Clearing after each test keeps a registered logger service from reaching other tests.
        PluginRegistry[PluginKey.SpeedtestLogger] = null
    }

    @Test
    fun `the factory hands out the registered service's logger, StdoutLogger without one`() {
        val pluginLogger = StdoutLogger("plugin")
        PluginRegistry[PluginKey.SpeedtestLogger] = object : SpeedtestLoggerService {
            override fun getLogger(clazz: Class<*>) = pluginLogger
            override fun getLogger(name: String) = pluginLogger
        }
        assertSame(pluginLogger, SpeedtestLoggerFactory.getLogger("test.with.plugin"))
        assertSame(pluginLogger, SpeedtestLoggerServiceHolder.instance?.getLogger("any"))

        clear()
        val fallback = SpeedtestLoggerFactory.getLogger("test.without.plugin")
        assertInstanceOf(StdoutLogger::class.java, fallback)
        assertNotSame(pluginLogger, fallback)
    }

    @Test
    fun `set refuses a value of the wrong class`() {
        @Suppress("UNCHECKED_CAST")
        val key = PluginKey.Report as PluginKey<Any>
        assertThrows<IllegalArgumentException> { PluginRegistry[key] = "not a report service" }
    }
}
