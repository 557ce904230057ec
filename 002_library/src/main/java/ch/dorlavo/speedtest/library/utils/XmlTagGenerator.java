package ch.dorlavo.speedtest.library.utils;

/**
 * Builds single XML elements as strings, each ending in a newline so fragments can be joined line
 * by line. Tag names are inserted as given; only element values pass through encodeXML.
 */
public class XmlTagGenerator {

    private XmlTagGenerator() {
    }

    /**
     * A null value becomes an empty string, so it yields an empty element such as "<a></a>".
     * Example: "a<b" becomes "a&lt;b".
     */
    private static String encodeXML(String xml) {
        if (xml == null) {
            return "";
        }
        // '&' goes first so the entities added afterwards are not escaped again
        return xml.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }

    public static String generateXMLStartTag(String tag) {
        return "<" + tag + ">\n";
    }

    public static String generateXMLEndTag(String tag) {
        return "</" + tag + ">\n";
    }

    public static String generateXMLTagFromString(String tag, String value) {
        return "<" + tag + ">" + encodeXML(value) + "</"
                + tag + ">\n";
    }

    public static String generateXMLTagFromInt(String tag, int value) {
        return "<" + tag + ">" + encodeXML(String.valueOf(value))
                + "</" + tag + ">\n";
    }

    public static String generateXMLTagFromLong(String tag, long value) {
        return "<" + tag + ">" + encodeXML(String.valueOf(value))
                + "</" + tag + ">\n";
    }

    /**
     * String.valueOf gives Java's double text, e.g. 1.5 -> "1.5", 1e7 -> "1.0E7", NaN -> "NaN".
     */
    public static String generateXMLTagFromDouble(String tag, double value) {
        return "<" + tag + ">" + encodeXML(String.valueOf(value))
                + "</" + tag + ">\n";
    }
}
