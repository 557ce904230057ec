package ch.dorlavo.speedtest.library.utils

import java.time.Duration

interface ReportService {

    /**
     * Callers can only report these sources, so a new reporting site needs its own entry.
     */
    enum class Source {
        GET_GEO_LOCATION,
        INTERFACE_INFO_WINDOWS_WIFI_NETWORKS,

        ICMP_MEASUREMENT_INVALID,

        VPN_DETECTION_WINDOWS,
        VPN_DETECTION_WINDOWS_INVALID_METRIC
    }

    /**
     * Allows for non-fatal errors to be reported to a service.
     *
     * @param source The source of the error.
     * @param throwable The throwable that was thrown.
     * @param fatal Whether the error is fatal or not.
     * @param notes Any additional notes to be reported.
     */
    fun reportThrowable(
        source: Source,
        throwable: Throwable,
        fatal: Boolean = false,
        vararg notes: String
    )

    /**
     * Reports a non-error occurrence; data and duration stay null when there is nothing to attach.
     */
    fun reportEvent(
        source: Source,
        name: String,
        data: Map<String, Any?>? = null,
        duration: Duration? = null
    )
}
