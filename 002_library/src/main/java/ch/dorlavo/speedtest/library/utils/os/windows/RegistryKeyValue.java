/*
 * path is fixed at construction, while name, type and value are public and filled afterwards;
 * getValue returns the value text typed as Object.
 */
package ch.dorlavo.speedtest.library.utils.os.windows;

/**
 * One value of a registry key as listed by "reg query": name, type (e.g. REG_SZ) and the value
 * text. Registry fills the fields directly.
 */
public class RegistryKeyValue {

    public final String path;
    public String name;
    public String type;
    public String value;

    public RegistryKeyValue(String path) {
        this.path = path;
    }

    public Object getValue() {
        return value;
    }
}
