/*
 * Wraps a limitation code with a string-keyed metadata map and is built only through the static
 * factories. Equality and hashing use only the code, so two instances with the same code but
 * different metadata are equal.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import java.util.HashMap;

/**
 * <b>Network limitation with optional metadata</b>
 * <br /><br />
 */
public class NetworkLimitation {
    private NetworkLimitation() {}

    private NetworkLimitation(NetworkLimitationCode code) {
        this();
        this.code = code;
    }

    public static NetworkLimitation of(NetworkLimitationCode code) {
        return new NetworkLimitation(code);
    }

    /**
     * Stores one metadata entry. More can be added through getMetaData, which returns the object's
     * own map.
     */
    public static NetworkLimitation of(NetworkLimitationCode code, String key, Object value) {
        NetworkLimitation l = new NetworkLimitation(code);
        l.metadata.put(key, value);
        return l;
    }

    private NetworkLimitationCode code;
    private HashMap<String, Object> metadata = new HashMap<>();

    public NetworkLimitationCode getCode() {
        return code;
    }

    public HashMap<String, Object> getMetaData() {
        return metadata;
    }

    public Object getMetaValue(String key) {
        return metadata.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkLimitation that = (NetworkLimitation) o;

        return code == that.code;
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, which matches equals treating two null codes as equal.
        return code != null ? code.hashCode() : 0;
    }
}
