/*
 * Holds one network adapter's identity (name, MAC, type), optional device details and two status
 * flags as a plain mutable bean. It does no checks, so any field may stay null until a caller sets
 * it. toString prints every field for logging.
 */
package ch.dorlavo.speedtest.library.utils.network;

public class NetworkAdapter {
    private String  name;
    private String  mac;
    /**
     * Stays null when not set; nothing here substitutes UNKNOWN.
     */
    private NetworkAdapterType type;

    private String deviceName;
    private String deviceDriver;
    private String deviceDriverVersion;
    private String deviceVendor;
    private String deviceFirmware;

    private boolean up; // adapter is up
    private boolean connected; // adapter has media sense(?)

    /**
     * Leaves every text field and the type null and both flags false, for callers that fill the
     * adapter through setters.
     */
    public NetworkAdapter() {}

    /**
     * Sets only the identity fields; the device details stay null and both flags stay false.
     */
    public NetworkAdapter( String name, String mac, NetworkAdapterType type) {
        this.name = name;
        this.mac  = mac;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public NetworkAdapterType getType() {
        return type;
    }

    public void setType(NetworkAdapterType type) {
        this.type = type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceDriver() {
        return deviceDriver;
    }

    public void setDeviceDriver(String deviceDriver) {
        this.deviceDriver = deviceDriver;
    }

    public String getDeviceDriverVersion() {
        return deviceDriverVersion;
    }

    public void setDeviceDriverVersion(String deviceDriverVersion) {
        this.deviceDriverVersion = deviceDriverVersion;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * String fields are wrapped in single quotes even when null, so an unnamed WLAN adapter prints
     * name='null' and type=WLAN; the flags print as true or false.
     */
    @Override
    public String toString() {
        return "NetworkAdapter{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", type=" + type +
                ", deviceName='" + deviceName + '\'' +
                ", deviceDriver='" + deviceDriver + '\'' +
                ", deviceDriverVersion='" + deviceDriverVersion + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceFirmware='" + deviceFirmware + '\'' +
                ", up=" + up +
                ", connected=" + connected +
                '}';
    }
}
