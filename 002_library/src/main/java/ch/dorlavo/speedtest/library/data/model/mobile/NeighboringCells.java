/*
 * Holds the repeated NeighboringCell elements of a NeighboringCells element in a list.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML element NeighboringCells
 * 
 */
public class NeighboringCells {

    @JacksonXmlProperty(localName = "NeighboringCell")
    protected List<NeighboringCell> neighboringCell;

    public List<NeighboringCell> getNeighboringCell() {
        // Created on first access, so getNeighboringCell never returns null and callers add to the
        // returned list directly.
        if (neighboringCell == null) {
            neighboringCell = new ArrayList<>();
        }
        return neighboringCell;
    }
}
