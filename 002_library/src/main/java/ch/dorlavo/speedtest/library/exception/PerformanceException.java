/*
 * Checked exception thrown by the measurement steps; each of its four constructors passes its
 * message and cause straight to Exception.
 */
package ch.dorlavo.speedtest.library.exception;

public class PerformanceException extends Exception {
  private static final long serialVersionUID = 1L;

  public PerformanceException() {
    super();
  }

  public PerformanceException(String message) {
    super(message);
  }

  public PerformanceException(Throwable cause) {
    super(cause);
  }

  public PerformanceException(String message, Throwable cause) {
    super(message, cause);
  }
}
