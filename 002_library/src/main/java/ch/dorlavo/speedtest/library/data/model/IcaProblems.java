package ch.dorlavo.speedtest.library.data.model;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Holds the repeated IcaProblem elements that sit under a Problem's IcaProblems element.
 */
public class IcaProblems {

    @JacksonXmlProperty(localName = "IcaProblem")
    protected List<IcaProblem> icaProblem;

    /**
     * Gets the value of the icaProblem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the icaProblem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIcaProblem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IcaProblem }
     * 
     * 
     */
    public List<IcaProblem> getIcaProblem() {
        // Created on first access, so getIcaProblem never returns null. The returned list is live,
        // and there is no setter.
        if (icaProblem == null) {
            icaProblem = new ArrayList<>();
        }
        return this.icaProblem;
    }

}
