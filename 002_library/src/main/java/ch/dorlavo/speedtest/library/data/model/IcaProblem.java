package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Element order is fixed by these property names, not by the XML local names.
 */
@JsonPropertyOrder({
    "description",
    "descriptionText",
    "confidence",
    "impact",
    "impactAttainBitrateDown",
    "impactAttainBitrateUp"
})
public class IcaProblem {

    // Every field is a String, including confidence, impact and the two bitrate impacts, so values
    // are stored as received and never parsed here. Callers that compare or calculate with them
    // must parse them and handle text that is not a number.
    @JacksonXmlProperty(localName = "Description")
    protected String description;
    @JacksonXmlProperty(localName = "DescriptionText")
    protected String descriptionText;
    // No empty handler is attached. A missing element leaves null, so any getter here can return
    // null.
    @JacksonXmlProperty(localName = "Confidence")
    protected String confidence;
    @JacksonXmlProperty(localName = "Impact")
    protected String impact;
    // Down and Up are separate elements, each optional in the same way as the rest.
    @JacksonXmlProperty(localName = "ImpactAttainBitrateDown")
    protected String impactAttainBitrateDown;
    @JacksonXmlProperty(localName = "ImpactAttainBitrateUp")
    protected String impactAttainBitrateUp;

    /**
     * Ruft den Wert der description-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Legt den Wert der description-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Ruft den Wert der descriptionText-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescriptionText() {
        return descriptionText;
    }

    /**
     * Legt den Wert der descriptionText-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescriptionText(String value) {
        this.descriptionText = value;
    }

    /**
     * Ruft den Wert der confidence-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfidence() {
        return confidence;
    }

    /**
     * Legt den Wert der confidence-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfidence(String value) {
        this.confidence = value;
    }

    /**
     * Ruft den Wert der impact-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImpact() {
        return impact;
    }

    /**
     * Legt den Wert der impact-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImpact(String value) {
        this.impact = value;
    }

    /**
     * Ruft den Wert der impactAttainBitrateDown-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImpactAttainBitrateDown() {
        return impactAttainBitrateDown;
    }

    /**
     * Legt den Wert der impactAttainBitrateDown-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImpactAttainBitrateDown(String value) {
        this.impactAttainBitrateDown = value;
    }

    /**
     * Ruft den Wert der impactAttainBitrateUp-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImpactAttainBitrateUp() {
        return impactAttainBitrateUp;
    }

    /**
     * Legt den Wert der impactAttainBitrateUp-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImpactAttainBitrateUp(String value) {
        this.impactAttainBitrateUp = value;
    }

}
