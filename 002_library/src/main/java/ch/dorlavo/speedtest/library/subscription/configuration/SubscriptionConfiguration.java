package ch.dorlavo.speedtest.library.subscription.configuration;

/**
 * The {@code SubscriptionConfiguration} class is responsible for handling the
 * configuration of the speedtest client and server for the Subscription measurement.
 *
 */
public class SubscriptionConfiguration {

    private static final String MOBILE_SUBSCRIPTION_FILENAME = "getMobileSubscriptionInfo.php";
    /**
     * Includes the trailing slash, so a script filename can be appended directly.
     */
    private static final String CGI_PATH = "speedtest/";
    /**
     * Fixed at 80; there is no setter, so every instance reports the same port.
     */
    private static final int TEST_PORT = 80;
    /**
     * Both fields stay null until their setters are called; no defaults are applied.
     */
    private String referenceServer;
    private String publicIp;

    /**
     * @return test port number
     */
    public int getTestPort() {
        return TEST_PORT;
    }

    /**
     * @return the host name of the reference server
     */
    public String getReferenceServer() {
        return this.referenceServer;
    }

    /**
     * @param referenceServer sets the given host name of the reference server
     */
    public void setReferenceServer(String referenceServer) {
        this.referenceServer = referenceServer;
    }

    /**
     * @return the path to the location where cgi-scripts on the speedtest
     *         reference server are placed, e.g. data.php, upload.php
     */
    public String getCgiPath() {
        return CGI_PATH;
    }

    /**
     * @return filename of mobile subscription info PHP script
     */
    public Object getMobileSubscriptionFilename() {
        // The return type is Object although the value is always the String constant, so callers
        // need a cast or toString().
        return MOBILE_SUBSCRIPTION_FILENAME;
    }

    /**
     * @return publicIp
     */
    public String getPublicIp() {
        return publicIp;
    }

    /**
     * @param publicIp set the public ip which is obtained on http level
     */
    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }
}
