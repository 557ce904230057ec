/*
 * Holds a mobile subscription's radio access technology, throttling, roaming and payment type as
 * strings, plus maximum upload and download bit rates as ints, with plain accessors and a toString
 * for readable output. It carries no serialization annotations and no validation; unset strings
 * stay null and unset rates stay 0.
 */
package ch.dorlavo.speedtest.library.data.subscription.mobile;

public class MobileSubscriptionData {

    private String radioAccessTechnology;
    private String throttlingStatus;
    private String roamingStatus;
    private String paymentType;
    /**
     * Printed by toString with a kBit/s suffix; nothing converts or checks the value, so a rate
     * stored in another unit would be mislabelled.
     */
    private int maximumBitRateUpload;
    private int maximumBitRateDownload;

    public String getRadioAccessTechnology() {
        return radioAccessTechnology;
    }

    public void setRadioAccessTechnology(String radioAccessTechnology) {
        this.radioAccessTechnology = radioAccessTechnology;
    }

    public String getThrottlingStatus() {
        return throttlingStatus;
    }

    public void setThrottlingStatus(String throttlingStatus) {
        this.throttlingStatus = throttlingStatus;
    }

    public String getRoamingStatus() {
        return roamingStatus;
    }

    public void setRoamingStatus(String roamingStatus) {
        this.roamingStatus = roamingStatus;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public int getMaximumBitRateUpload() {
        return maximumBitRateUpload;
    }

    public void setMaximumBitRateUpload(int maximumBitRateUpload) {
        this.maximumBitRateUpload = maximumBitRateUpload;
    }

    public int getMaximumBitRateDownload() {
        return maximumBitRateDownload;
    }

    public void setMaximumBitRateDownload(int maximumBitRateDownload) {
        this.maximumBitRateDownload = maximumBitRateDownload;
    }

    /**
     * Builds a block framed by dashed lines, headed by the fully qualified class name, with one
     * padded label per field. Null strings print as null, and an unset rate prints as 0 kBit/s, so
     * unset and zero rates look alike.
     */
    @Override
    public String toString() {
        StringBuilder subscriptionData = new StringBuilder();
        subscriptionData.append("--------------------------------------------------------------------------------\n");
        subscriptionData.append(MobileSubscriptionData.class.getName() + ": \n");
        subscriptionData.append("radioAccessTechnology  : " + this.radioAccessTechnology + "\n");
        subscriptionData.append("throttlingStatus       : " + this.throttlingStatus + "\n");
        subscriptionData.append("roamingStatus          : " + this.roamingStatus + "\n");
        subscriptionData.append("paymentType            : " + this.paymentType + "\n");
        subscriptionData.append("maximumBitRateUpload   : " + this.maximumBitRateUpload + " kBit/s\n");
        subscriptionData.append("maximumBitRateDownload : " + this.maximumBitRateDownload + " kBit/s\n");
        subscriptionData.append("--------------------------------------------------------------------------------\n");

        return subscriptionData.toString();
    }

}
