package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Element order follows these property names. icaProblems comes last, so the nested IcaProblems
 * block is written after all scalar values.
 */
@JsonPropertyOrder({
    "problemDetected",
    "potentialAttainBitrateDown",
    "potentialAttainBitrateUp",
    "accessSpeedGainDown",
    "accessSpeedGainUp",
    "problemDescriptionCodes",
    "accessProblemType",
    "icaProblems"
})
public class Problem {

    // All scalar fields are Strings, including the bitrates, gains and problemDetected, so content
    // is kept as received and nothing is parsed or checked here. Code that needs numbers or a flag
    // must parse them and cope with non-numeric text.
    @JacksonXmlProperty(localName = "ProblemDetected")
    protected String problemDetected;
    @JacksonXmlProperty(localName = "PotentialAttainBitrateDown")
    protected String potentialAttainBitrateDown;
    @JacksonXmlProperty(localName = "PotentialAttainBitrateUp")
    protected String potentialAttainBitrateUp;
    @JacksonXmlProperty(localName = "AccessSpeedGainDown")
    protected String accessSpeedGainDown;
    @JacksonXmlProperty(localName = "AccessSpeedGainUp")
    protected String accessSpeedGainUp;
    // Stored as one string; nothing here splits it into separate codes.
    @JacksonXmlProperty(localName = "ProblemDescriptionCodes")
    protected String problemDescriptionCodes;
    @JacksonXmlProperty(localName = "AccessProblemType")
    protected String accessProblemType;
    // A nested object that keeps its IcaProblem children in its own list. This field stays null
    // when the IcaProblems element is absent, unlike the list getters, which create an empty list
    // on demand.
    @JacksonXmlProperty(localName = "IcaProblems")
    protected IcaProblems icaProblems;

    /**
     * Ruft den Wert der problemDetected-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProblemDetected() {
        return problemDetected;
    }

    /**
     * Legt den Wert der problemDetected-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProblemDetected(String value) {
        this.problemDetected = value;
    }

    /**
     * Ruft den Wert der potentialAttainBitrateDown-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPotentialAttainBitrateDown() {
        return potentialAttainBitrateDown;
    }

    /**
     * Legt den Wert der potentialAttainBitrateDown-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPotentialAttainBitrateDown(String value) {
        this.potentialAttainBitrateDown = value;
    }

    /**
     * Ruft den Wert der potentialAttainBitrateUp-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPotentialAttainBitrateUp() {
        return potentialAttainBitrateUp;
    }

    /**
     * Legt den Wert der potentialAttainBitrateUp-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPotentialAttainBitrateUp(String value) {
        this.potentialAttainBitrateUp = value;
    }

    /**
     * Ruft den Wert der accessSpeedGainDown-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccessSpeedGainDown() {
        return accessSpeedGainDown;
    }

    /**
     * Legt den Wert der accessSpeedGainDown-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccessSpeedGainDown(String value) {
        this.accessSpeedGainDown = value;
    }

    /**
     * Ruft den Wert der accessSpeedGainUp-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccessSpeedGainUp() {
        return accessSpeedGainUp;
    }

    /**
     * Legt den Wert der accessSpeedGainUp-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccessSpeedGainUp(String value) {
        this.accessSpeedGainUp = value;
    }

    /**
     * Ruft den Wert der problemDescriptionCodes-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProblemDescriptionCodes() {
        return problemDescriptionCodes;
    }

    /**
     * Legt den Wert der problemDescriptionCodes-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProblemDescriptionCodes(String value) {
        this.problemDescriptionCodes = value;
    }

    /**
     * Ruft den Wert der accessProblemType-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccessProblemType() {
        return accessProblemType;
    }

    /**
     * Legt den Wert der accessProblemType-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccessProblemType(String value) {
        this.accessProblemType = value;
    }

    /**
     * Ruft den Wert der icaProblems-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link IcaProblems }
     *     
     */
    public IcaProblems getIcaProblems() {
        // May return null; check before calling getIcaProblem on the result.
        return icaProblems;
    }

    /**
     * Legt den Wert der icaProblems-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link IcaProblems }
     *     
     */
    public void setIcaProblems(IcaProblems value) {
        this.icaProblems = value;
    }

}
