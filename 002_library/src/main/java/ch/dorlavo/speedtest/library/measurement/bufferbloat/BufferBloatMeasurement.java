/*
 * Runs a bufferbloat test in three phases: pings alone, pings while a TCP download loads the link,
 * and pings while a TCP upload does. Each loaded phase runs the ping and load measurements on
 * separate threads, waits for the pings, then stops the load, so the load lasts only as long as
 * the pings. Each phase stores its results in fields that the getters and getCombinedResult read.
 * An optional BufferBloatListener receives phase changes, single ping values through the ICMP and
 * TCP callbacks, and byte and rate updates through four forwarding MeasurementListeners.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult;
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class BufferBloatMeasurement implements IcmpMeasurement.Listener, TcpResponseTimeMeasurement.Listener {
  /**
   * Log entries go under the TcpUploadMeasurement logger name, not this class.
   */
  private static final SpeedtestLogger LOG =
      SpeedtestLoggerFactory.getLogger(TcpUploadMeasurement.class.getName());


  private final BufferBloatConfiguration configuration;

  /**
   * Every notification checks this for null, so it may stay unset.
   */
  private BufferBloatListener listener;

  /**
   * Each result stays null until its phase assigns it; a loaded phase assigns both of its results
   * before checking for worker errors, so they are set even when it then throws, while an
   * interrupt leaves them unassigned.
   */
  private Result pingResultsUnsaturated = null;
  private Result pingResultsSaturatedDownload = null;
  private Result pingResultsSaturatedUpload = null;
  private TcpDownloadResult downloadResults = null;
  private TcpUploadResult uploadResults = null;

  /**
   * Built once as method references so the load measurements report through this object, which
   * forwards to whatever listener is set at the time of each update.
   */
  private final MeasurementListener downloadBytesListener = this::notifyDownloadBytesListener;
  private final MeasurementListener downloadDataRateListener = this::notifyDownloadDataRateListener;
  private final MeasurementListener uploadBytesListener = this::notifyUploadBytesListener;
  private final MeasurementListener uploadDataRateListener = this::notifyUploadDataRateListener;

  public BufferBloatMeasurement(BufferBloatConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Reports failure by returning false instead of throwing; isValid may also correct defaults in
   * the shared configuration.
   */
  public boolean prepareMeasurement() {
    Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.INIT));
    if (!configuration.isValid()) {
      LOG.warn("prepareMeasurement failed - invalid configuration");
      Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.FAILED));
      return false;
    }
    return true;
  }

  /**
   * Phases run in a fixed order. The first PerformanceException skips the remaining phases, sends
   * FAILED and is rethrown. Results of phases that finished are kept. An interrupt during a
   * saturated phase throws nothing; it stops the load and restores the interrupt flag.
   */
  public void runFullMeasurement() throws PerformanceException {
    try {
      runUnsaturatedMeasurement();
      runSaturatedDownloadMeasurement();
      runSaturatedUploadMeasurement();
    } catch (PerformanceException p) {
      Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.FAILED));
      throw p;
    }
  }

  public void runUnsaturatedMeasurement() throws PerformanceException {
    Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.UNSATURATED));

    Measurement<Long> measurement = createPingMeasurement();
    // Null only when the ping type is neither ICMP nor TCP.
    if (measurement == null) {
      throw new PerformanceException("failed to create ping measurement");
    }
    measurement.prepareMeasurement();
    measurement.runMeasurement();
    pingResultsUnsaturated = measurement.getResult();
  }

  /**
   * Each call builds a new measurement from a fresh MeasurementConfiguration and registers this
   * object for its per-ping callbacks, so each phase records its own ping series.
   */
  public Measurement<Long> createPingMeasurement() {
    Measurement<Long> m;
    // Switching on a null type throws NullPointerException; prepareMeasurement reports that case
    // earlier because isValid rejects a null type.
    switch (configuration.getType()) {
      case ICMP: {
        m = new IcmpMeasurement(configuration.getConfiguration());
        ((IcmpMeasurement) m).setListener(this);
        break;
      }
      case TCP: {
        m = new TcpResponseTimeMeasurement(configuration.getConfiguration());
        ((TcpResponseTimeMeasurement) m).setListener(this);
        break;
      }
      default: {
        LOG.warn("runUnsaturatedMeasurement - invalid ping type in configuration");
        m = null;
        break;
      }
    }
    return m;
  }

  public void runSaturatedDownloadMeasurement() throws PerformanceException {
    Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.SATURATED_DOWNLOAD));

    Measurement<Long> pingMeasurement = createPingMeasurement();
    TcpDownloadMeasurement downloadMeasurement = new TcpDownloadMeasurement(
        configuration.getConfiguration());
    downloadMeasurement.setBytesListener(downloadBytesListener);
    downloadMeasurement.setDataRateListener(downloadDataRateListener);

    // Either worker thread may set this flag, and it is read after both joins, so an AtomicBoolean
    // carries it across threads.
    AtomicBoolean exceptionThrown = new AtomicBoolean(false);

    // Both measurements are prepared on the calling thread before any worker starts, so a prepare
    // failure throws directly with no threads running.
    pingMeasurement.prepareMeasurement();
    downloadMeasurement.prepareMeasurement();

    BufferBloatExceptionListener exceptionListener = (PerformanceException e) -> {
      LOG.error("Exception in download measurement:", e);
      exceptionThrown.set(true);
    };

    LOG.debug("Setting up measurements");

    Runnable pingRunnable = () -> {
      try {
        pingMeasurement.runMeasurement();
      } catch (PerformanceException e) {
        exceptionListener.notifyException(e);
      }
    };
    Runnable downloadRunnable = () -> {
      try {
        downloadMeasurement.runMeasurement();
      } catch (PerformanceException e) {
        exceptionListener.notifyException(e);
      }
    };

    try {
      Thread pingThread = new Thread(pingRunnable);
      Thread downloadThread = new Thread(downloadRunnable);

      LOG.debug("Starting up measurements");
      // Only the ping thread is awaited before the load is stopped, so ping count and interval set
      // the length of this phase.
      downloadThread.start();
      pingThread.start();
      pingThread.join();

      // the saturating download only lasts as long as the pings
      LOG.debug("Pings finished - stopping saturation measurement");
      // Stops the download once the pings end; the join after it then waits for the download
      // thread to return.
      downloadMeasurement.setTimeout();
      downloadMeasurement.abortHard(false);
      downloadThread.join();

      LOG.debug("buffer bloat measurement done - gathering results");
      // Results are collected before the error check, so they stay available even when this phase
      // then throws.
      pingResultsSaturatedDownload = pingMeasurement.getResult();
      downloadResults = downloadMeasurement.getResult();
      // A worker's exception cannot leave its run method, so it is logged there and turned into
      // one new PerformanceException here.
      if (exceptionThrown.get()) {
        throw new PerformanceException("exception in ping or download measurement");
      }
    } catch (InterruptedException e) {
      LOG.error("threads interrupted", e);
      downloadMeasurement.setTimeout();
      downloadMeasurement.abortHard(false);
      Thread.currentThread().interrupt();

    }

  }

  /**
   * Follows the download phase step for step, using TcpUploadMeasurement and the upload listeners,
   * with the same threads, stopping and error flag.
   */
  public void runSaturatedUploadMeasurement() throws PerformanceException {
    Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.SATURATED_UPLOAD));

    Measurement<Long> pingMeasurement = createPingMeasurement();
    TcpUploadMeasurement uploadMeasurement = new TcpUploadMeasurement(
        configuration.getConfiguration());
    uploadMeasurement.setBytesListener(uploadBytesListener);
    uploadMeasurement.setDataRateListener(uploadDataRateListener);

    AtomicBoolean exceptionThrown = new AtomicBoolean(false);

    pingMeasurement.prepareMeasurement();
    uploadMeasurement.prepareMeasurement();

    BufferBloatExceptionListener exceptionListener = (PerformanceException e) -> {
      LOG.error("Exception in upload measurement:", e);
      exceptionThrown.set(true);
    };

    LOG.debug("Setting up measurements");

    try {
      Thread pingThread = new Thread(() -> {
        try {
          pingMeasurement.runMeasurement();
        } catch (PerformanceException e) {
          exceptionListener.notifyException(e);
        }
      });
      Thread uploadThread = new Thread(() -> {
        try {
          uploadMeasurement.runMeasurement();
        } catch (PerformanceException e) {
          exceptionListener.notifyException(e);
        }
      });

      LOG.debug("Starting up measurements");
      uploadThread.start();
      pingThread.start();
      pingThread.join();

      // the saturating upload only lasts as long as the pings
      LOG.debug("Pings finished - stopping saturation measurement");
      uploadMeasurement.setTimeout();
      uploadMeasurement.abortHard(false);
      uploadThread.join();

      LOG.debug("buffer bloat measurement done - gathering results");
      pingResultsSaturatedUpload = pingMeasurement.getResult();
      uploadResults = uploadMeasurement.getResult();
      if (exceptionThrown.get()) {
        throw new PerformanceException("exception in ping or download measurement");
      }
    } catch (InterruptedException e) {
      LOG.error("threads interrupted", e);
      uploadMeasurement.setTimeout();
      uploadMeasurement.abortHard(false);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * A phase that never assigned its ping Result passes null to BufferBloatPhaseResult.from.
   */
  public BufferBloatResult getCombinedResult() {
    return BufferBloatResult.from(
        BufferBloatPhaseResult.from(pingResultsUnsaturated),
        BufferBloatPhaseResult.from(pingResultsSaturatedDownload),
        BufferBloatPhaseResult.from(pingResultsSaturatedUpload));
  }

  public Result getPingResultsUnsaturated() {
    return pingResultsUnsaturated;
  }

  public Result getPingResultsSaturatedDownload() {
    return pingResultsSaturatedDownload;
  }

  public Result getPingResultsSaturatedUpload() {
    return pingResultsSaturatedUpload;
  }

  public TcpDownloadResult getDownloadResults() {
    return downloadResults;
  }

  public TcpUploadResult getUploadResults() {
    return uploadResults;
  }

  public BufferBloatListener getListener() {
    return listener;
  }

  public void setListener(BufferBloatListener listener) {
    this.listener = listener;
  }

  /**
   * Forwards only the newest value, which is the last element of the growing list; for example, a
   * list of 12, 15, 40 sends 40. An empty list would throw IndexOutOfBoundsException.
   */
  @Override
  public void notify(long pingNum, IcmpResult icmpResult) {
    if (listener != null) {
      listener.notifyPings(pingNum, icmpResult.getIcmpList().get(icmpResult.getIcmpList().size()
          - 1));
    }

  }

  /**
   * Same as the ICMP callback, taking the last element of the RTT list as the newest value.
   */
  @Override
  public void notify(long pingNum, TcpRttResult tcpResult) {
    if (listener != null) {
      listener.notifyPings(pingNum, tcpResult.getRttList().get(tcpResult.getRttList().size() - 1));
    }

  }

  /**
   * Each of these four forwarders drops its update while no listener is set.
   */
  private void notifyDownloadBytesListener(long value) {
    if (listener != null) {
      listener.notifyDownloadBytes(value);
    }
  }

  private void notifyDownloadDataRateListener(long value) {
    if (listener != null) {
      listener.notifyDownloadDataRate(value);
    }
  }

  private void notifyUploadBytesListener(long value) {
    if (listener != null) {
      listener.notifyUploadBytes(value);
    }
  }

  private void notifyUploadDataRateListener(long value) {
    if (listener != null) {
      listener.notifyUploadDataRate(value);
    }
  }

}
