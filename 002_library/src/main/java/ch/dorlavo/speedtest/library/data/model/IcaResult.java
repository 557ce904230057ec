package ch.dorlavo.speedtest.library.data.model;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Holder for the repeated Problem elements.
 */
public class IcaResult {

    @JacksonXmlProperty(localName = "Problem")
    protected List<Problem> problem;

    /**
     * Gets the value of the problem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the problem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProblem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Problem }
     * 
     * 
     */
    public List<Problem> getProblem() {
        // Never returns null. Callers add Problem items to the returned live list, since there is
        // no setter.
        if (problem == null) {
            problem = new ArrayList<Problem>();
        }
        return this.problem;
    }

}
