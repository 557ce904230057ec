/*
 * Collects bufferbloat test settings through the nested Builder and turns them into a
 * MeasurementConfiguration for the ping, download and upload measurements. The Builder writes
 * straight into one private instance, and build derives the phase duration from the ping count and
 * interval. isValid checks the required fields and also fixes some defaults in place.
 * getConfiguration calls isValid first and returns null when it fails.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.List;

public class BufferBloatConfiguration {

  /**
   * Log entries go under the TcpUploadMeasurement logger name, not this class.
   */
  private static final SpeedtestLogger LOG =
      SpeedtestLoggerFactory.getLogger(TcpUploadMeasurement.class.getName());


  /**
   * Enumeration for the different possible ping types
   */
  public enum Type {
    /**
     * ICMP based ping
     */
    ICMP,
    /**
     * TCP based ping
     */
    TCP
  }

  // reference host, test port list
  private Type type;
  /**
   * Host and ports are set together by usingReferenceServer, and isValid needs both to be
   * non-empty.
   */
  private String referenceHostname;
  private List<Integer> testPorts;
  private String clientIspDomain;
  /**
   * These ids are boxed so that null means unset, and isValid rejects each null id.
   */
  private Long userId;
  private Integer seriesId;
  private Integer testId;

  /**
   * Defaults to 100; isValid raises any value below 10 to 10 and logs any value other than 100.
   */
  private int importInterval = 100;
  private boolean useHttps = false;
  /**
   * The Builder has no setter for this field; build computes it from pingsPerPhase and
   * pingInterval.
   */
  private int durationMs;
  /**
   * isValid replaces 0 with 1, while a negative count passes unchanged.
   */
  private int streamsDownload;
  private int streamsUpload;
  private int pingsPerPhase;
  private int pingInterval;
  private boolean isSatelliteConnection;
  private boolean forceIPv4 = false;

  private BufferBloatConfiguration() {
  }

  public MeasurementConfiguration getConfiguration() {
    // Because isValid may correct fields, the config built below reflects those corrections.
    if (!isValid()) {
      return null;
    }

    MeasurementConfiguration cfg = new MeasurementConfiguration();
    cfg.setReferenceServer(referenceHostname);
    cfg.setTestPortList(testPorts);

    cfg.setClientIspDomain(clientIspDomain);
    cfg.setUserId(userId);
    cfg.setTestSeriesId(seriesId);
    cfg.setTestId(testId);

    // bufferbloat parameters
    cfg.setImportInterval(importInterval);
    cfg.setHttps(useHttps);
    // Download and upload both run for the same derived durationMs.
    cfg.setDownloadDuration(durationMs);
    cfg.setNumberOfParallelDownloadStreams(streamsDownload);
    cfg.setUploadDuration(durationMs);
    cfg.setNumberOfParallelUploadStreams(streamsUpload);
    // Both ping kinds get the same count, interval and fixed 5000 ms connect timeout, whichever
    // type is chosen.
    cfg.setNumberOfTcpResponseTimeTests(pingsPerPhase);
    cfg.setNumberOfIcmpResponseTimeTests(pingsPerPhase);
    cfg.setTcpRttConnectTimeoutMs(5000);
    cfg.setIcmpRttConnectTimeoutMs(5000);
    cfg.setTcpRttIntervalMs(pingInterval);
    cfg.setIcmpRttIntervalMs(pingInterval);

    cfg.setSatConnection(isSatelliteConnection);

    cfg.setForceIpv4(forceIPv4);

    return cfg;
  }

  /**
   * Order of checks decides which message is logged: with pingsPerPhase 0, durationMs is 0, so the
   * duration check fails before the pings check is reached.
   */
  public boolean isValid() {
    if (type == null) {
      LOG.info("isValid - ping type not set");
      return false;
    }
    if (referenceHostname == null || referenceHostname.isEmpty()) {
      LOG.info("isValid - referenceHostname not set");
      return false;
    }
    if (testPorts == null || testPorts.isEmpty()) {
      LOG.info("isValid - no test ports set");
      return false;
    }
    if (userId == null) {
      LOG.info("isValid - userId is not set");
      return false;
    }
    if (seriesId == null) {
      LOG.info("isValid - seriesId is not set");
      return false;
    }
    if (testId == null) {
      LOG.info("isValid - testId is not set");
      return false;
    }
    if (importInterval < 10) {
      LOG.info("isValid - import interval should at least be 10, using 10");
      importInterval = 10;
    }
    if (importInterval != 100) {
      LOG.info("isValid - non standard import interval used");
    }
    if (streamsDownload == 0) {
      LOG.info("isValid - streamsDownload not set, using 1");
      streamsDownload = 1;
    }
    if (streamsUpload == 0) {
      LOG.info("isValid - streamsUpload not set, using 1");
      streamsUpload = 1;
    }
    // durationMs is set only by build, so a configuration whose build was never called, or with 0
    // pings or a 0 interval, fails here.
    if (durationMs <= 0) {
      LOG.info("isValid - duration is not set");
      return false;
    }
    if (pingsPerPhase == 0) {
      LOG.info("isValid - pings per phase not set");
      return false;
    }
    // Intervals under 50 ms are rejected outright rather than raised.
    if (pingInterval < 50) {
      LOG.info("isValid - ping interval too short");
      return false;
    }

    return true;
  }

  public Type getType() {
    return type;
  }

  public int getPingsPerPhase() {
    return pingsPerPhase;
  }

  public boolean isForceIPv4() {
    return forceIPv4;
  }

  public void setForceIPv4(boolean forceIPv4) {
    this.forceIPv4 = forceIPv4;
  }

  /**
   * This changes pingsPerPhase without recomputing durationMs, which keeps the value build derived
   * earlier.
   */
  void setPingsPerPhase(int pingsPerPhase) {
    this.pingsPerPhase = pingsPerPhase;
  }

  public int getDurationMs() {
    return durationMs;
  }

  public static class Builder {
    /**
     * Every Builder method writes into this single instance, so calling build twice returns the
     * same object.
     */
    private final BufferBloatConfiguration configuration = new BufferBloatConfiguration();

    public static Builder create() {
      return new Builder();
    }

    public Builder usingReferenceServer(String referenceHostname, List<Integer> testPortList) {
      configuration.referenceHostname = referenceHostname;
      configuration.testPorts = testPortList;
      return this;
    }

    public Builder usingClientIspDomain(String clientIspDomain) {
      configuration.clientIspDomain = clientIspDomain;
      return this;
    }

    public Builder importInterval(int importInterval) {
      configuration.importInterval = importInterval;
      return this;
    }

    public Builder useHttps(boolean useHttps) {
      configuration.useHttps = useHttps;
      return this;
    }

    public Builder userId(Long userId) {
      configuration.userId = userId;
      return this;
    }

    /**
     * The int is boxed, so any call makes seriesId non-null for isValid; the same holds for
     * testId.
     */
    public Builder seriesId(int seriesId) {
      configuration.seriesId = seriesId;
      return this;
    }

    public Builder testId(int testId) {
      configuration.testId = testId;
      return this;
    }

    public Builder numberOfStreams(int streamsDownload, int streamsUpload) {
      configuration.streamsDownload = streamsDownload;
      configuration.streamsUpload = streamsUpload;
      return this;
    }

    public Builder numberOfPings(int pingsPerPhase) {
      configuration.pingsPerPhase = pingsPerPhase;
      return this;
    }

    public Builder pingInterval(int pingInterval) {
      configuration.pingInterval = pingInterval;
      return this;
    }

    public Builder pingType(Type t) {
      configuration.type = t;
      return this;
    }

    /**
     * Passing a null Boolean makes unboxing throw NullPointerException.
     */
    public Builder satelliteConnection(Boolean isSatelliteConnection) {
      configuration.isSatelliteConnection = isSatelliteConnection;
      return this;
    }

    public Builder forceIPv4(boolean forceIPv4) {
      configuration.forceIPv4 = forceIPv4;
      return this;
    }

    /**
     * Set pingsPerPhase and pingInterval before calling build, because later calls do not update
     * the duration; for example, 20 pings at 200 ms give 20 * 200 * 2 = 8000 ms.
     */
    public BufferBloatConfiguration build() {
      // each phase runs for twice the time the pings need
      configuration.durationMs = configuration.pingsPerPhase * configuration.pingInterval * 2;
      return configuration;
    }

  }

}
