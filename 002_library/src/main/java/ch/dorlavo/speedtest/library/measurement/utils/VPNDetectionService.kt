package ch.dorlavo.speedtest.library.measurement.utils

interface VPNDetectionService {

    /**
     * When this returns null, VPNDetection.check keeps the result of its own OS check.
     */
    fun check(): VPNDetection.Results?

}
