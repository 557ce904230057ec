/*
 * Empty marker interface that serves as the declared type of TestResult's upload field.
 */
package ch.dorlavo.speedtest.library.data.model;

public interface Upload {
}
