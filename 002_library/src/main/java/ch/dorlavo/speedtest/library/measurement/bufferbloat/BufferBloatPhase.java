package ch.dorlavo.speedtest.library.measurement.bufferbloat;

/**
 * BufferBloatMeasurement sends every value except DONE. FAILED can follow INIT or any running
 * phase.
 */
public enum BufferBloatPhase {
  // measurement init
  INIT,
  // ping only, no saturation
  UNSATURATED,
  // ping + saturation with download traffic
  SATURATED_DOWNLOAD,
  // ping + saturation with upload traffic
  SATURATED_UPLOAD,
  // measurement done
  DONE,
  // measurement failed
  FAILED
}
