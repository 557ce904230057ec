/*
 * The six fields have no accessors, so Jackson reaches them through their annotations and writes
 * them in the JsonPropertyOrder sequence. A new instance still produces the element.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The mobile subscription data (see MobileSubscriptionData) as written into the access info.
 */
@JsonPropertyOrder({ "radioAccessTechnology", "throttlingStatus", "roamingStatus", "paymentType",
        "maximumBitRateUpload", "maximumBitRateDownload" })
public class MobileSubscriptionInfo {

    @JacksonXmlProperty(localName = "RadioAccessTechnology")
    protected String radioAccessTechnology;

    @JacksonXmlProperty(localName = "ThrottlingStatus")
    protected String throttlingStatus;

    @JacksonXmlProperty(localName = "RoamingStatus")
    protected String roamingStatus;

    @JacksonXmlProperty(localName = "PaymentType")
    protected String paymentType;

    // The bit rates are int, so an unset rate holds 0, never null.
    @JacksonXmlProperty(localName = "MaximumBitRateUpload")
    protected int maximumBitRateUpload;

    @JacksonXmlProperty(localName = "MaximumBitRateDownload")
    protected int maximumBitRateDownload;
}
