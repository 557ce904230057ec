/*
 * A static-only utility whose parse cuts the line from delimiter to delimiter and takes the rest
 * of the line after the last one.
 */
package ch.dorlavo.speedtest.library.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits command output lines into columns.
 */
public final class Tokenizer {

    private Tokenizer() {
    }

    /**
     * Splits the line at every delimiter; with trim each token is trimmed, with skipEmpty empty
     * tokens are dropped, so runs of padding blanks give no empty columns.
     */
    public static String[] parse(String line, char delim, boolean trim, boolean skipEmpty) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        // Looping while start <= length yields a token after a trailing delimiter and one empty
        // token for an empty line. For example "a,,b," with ',' gives a, "", b, "", and with
        // skipEmpty it gives a, b.
        while (start <= line.length()) {
            int end = line.indexOf(delim, start);
            if (end < 0) {
                end = line.length();
            }
            String token = line.substring(start, end);
            if (trim) {
                token = token.trim();
            }
            if (!skipEmpty || !token.isEmpty()) {
                tokens.add(token);
            }
            start = end + 1;
        }
        return tokens.toArray(new String[0]);
    }
}
