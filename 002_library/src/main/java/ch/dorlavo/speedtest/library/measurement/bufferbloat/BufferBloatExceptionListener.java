/*
 * Callback taking a PerformanceException; the saturated phases use it to flag failures raised on
 * worker threads.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.exception.PerformanceException;

public interface BufferBloatExceptionListener {

  void notifyException(PerformanceException exception);

}
