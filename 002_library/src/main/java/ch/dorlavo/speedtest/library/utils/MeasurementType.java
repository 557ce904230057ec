package ch.dorlavo.speedtest.library.utils;

/**
 * 
 * Measurement types that are used.
 *
 */
public enum MeasurementType {
	
	DOWNLOAD,
	UPLOAD,
	/**
	 * RTT is round-trip time, the latency measurement.
	 */
	RTT;
}
