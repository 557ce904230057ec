/*
 * Pairs each network information constant with a code string and a description; for all four
 * constants the code string equals the constant's own name.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * <b>Network information codes with their descriptions</b>
 * <br /><br />
 */
public enum NetworkInformation {
    NI000("NI000", "NoInformation."),
    NI001("NI001", "SatRttWithAccelerator"),
    NI002("NI002", "MacOsSafariPermissionError"),
    NI003("NI003", "OldOsLimitation");

    public final String informationCode;
    public final String description;

    NetworkInformation(String informationCode, String description) {
        this.informationCode = informationCode;
        this.description = description;
    }
}
