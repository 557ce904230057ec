/*
 * Holds the repeated LogEntry elements in a list that is created on first access, so getLogEntry
 * never returns null.
 */
package ch.dorlavo.speedtest.library.data.model.mobile;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Entity class which represents the XML element Log
 * 
 */
public class Log {

    @JacksonXmlProperty(localName = "LogEntry")
    protected List<LogEntry> logEntry;

    public List<LogEntry> getLogEntry() {
        if (logEntry == null) {
            logEntry = new ArrayList<>();
        }
        return logEntry;
    }

}
