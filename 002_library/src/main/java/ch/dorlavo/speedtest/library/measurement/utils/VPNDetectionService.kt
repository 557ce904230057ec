package ch.dorlavo.speedtest.library.measurement.utils

interface VPNDetectionService {

    /**
     * VPNDetection.check treats null like Results with every field UNKNOWN.
     */
    fun check(): VPNDetection.Results?

}
