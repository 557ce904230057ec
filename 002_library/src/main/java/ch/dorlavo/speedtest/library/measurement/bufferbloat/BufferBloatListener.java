package ch.dorlavo.speedtest.library.measurement.bufferbloat;

/**
 * Listener for buffer bloat measurements
 * Interface for listener for which values get updated from
 * the measurement to an "outside" class.
 */
public class BufferBloatListener {

  /**
   * Receives INIT, then each phase as it starts, or FAILED. It runs on the thread that drives
   * BufferBloatMeasurement.
   */
  public void notifyPhase(BufferBloatPhase phase) {
    // do nothing
  }

  /**
   * Notifies the listener that there was an update / change of the measured value
   *
   * @param pingNum Number of the ping
   * @param value Current measurement value
   */
  public void notifyPings(long pingNum, long value) {
    // do nothing
  }

  /**
   * Notifies the listener that there was an update / change of the measured value
   *
   * @param value Current measurement value
   */
  public void notifyDownloadBytes(long value) {
    // do nothing
  }

  /**
   * Notifies the listener that there was an update / change of the measured value
   *
   * @param value Current measurement value
   */
  public void notifyDownloadDataRate(long value) {
    // do nothing
  }

  /**
   * Notifies the listener that there was an update / change of the measured value
   *
   * @param value Current measurement value
   */
  public void notifyUploadBytes(long value) {
    // do nothing
  }

  /**
   * Notifies the listener that there was an update / change of the measured value
   *
   * @param value Current measurement value
   */
  public void notifyUploadDataRate(long value) {
    // do nothing
  }

}
