/*
 * Declares a closed set of typed keys, one singleton per pluggable service, each carrying the
 * KClass its registered value must be an instance of. The type parameter ties a key to its service
 * type, so PluginRegistry can check values when they are set and cast them back when they are
 * read. The companion exposes the same singletons to Java as static factories and as a list.
 */
package ch.dorlavo.speedtest.library.utils

import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetectionService
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetectionService
import ch.dorlavo.speedtest.library.utils.network.WlanInformationService
import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass

/**
 * Sealed, so every key is declared here; data objects give each key stable equality and hashing
 * for use as a map key.
 */
sealed interface PluginKey<T : Any> {
    /**
     * PluginRegistry.set checks each non-null value against this class at runtime.
     */
    val clazz: KClass<T>

    companion object {
        @JvmStatic
        fun speedtestLogger() = PluginKey.SpeedtestLogger

        @JvmStatic
        fun report() = PluginKey.Report

        @JvmStatic
        fun satelliteConnectionDetection() = PluginKey.SatelliteConnectionDetection

        @JvmStatic
        fun vpnDetection() = PluginKey.VPNDetection

        @JvmStatic
        fun persistentCommandProcess() = PluginKey.PersistentCommandProcess

        @JvmStatic
        fun persistentCommandProcessInit() = PluginKey.PersistentCommandProcessInit

        @JvmStatic
        fun wlanInfo() = PluginKey.WlanInfo

        // Holds all seven keys in declaration order; a new key must be added here by hand.
        @JvmStatic
        val values: List<PluginKey<*>> = listOf(
            SpeedtestLogger,
            Report,
            SatelliteConnectionDetection,
            VPNDetection,
            PersistentCommandProcess,
            PersistentCommandProcessInit,
            WlanInfo
        )
    }

    data object SpeedtestLogger : PluginKey<SpeedtestLoggerService> {
        override val clazz =
            SpeedtestLoggerService::class
    }

    data object Report : PluginKey<ReportService> {
        override val clazz = ReportService::class
    }

    data object SatelliteConnectionDetection : PluginKey<SatelliteConnectionDetectionService> {
        override val clazz = SatelliteConnectionDetectionService::class
    }

    data object VPNDetection : PluginKey<VPNDetectionService> {
        override val clazz = VPNDetectionService::class
    }

    /**
     * Fully qualified names are needed because this key object has the same simple name as the
     * class it registers.
     */
    data object PersistentCommandProcess : PluginKey<ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess> {
        override val clazz = ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess::class
    }

    data object PersistentCommandProcessInit : PluginKey<ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess.OnProcessInit> {
        override val clazz = ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess.OnProcessInit::class
    }

    data object WlanInfo : PluginKey<WlanInformationService> {
        override val clazz = WlanInformationService::class
    }
}
