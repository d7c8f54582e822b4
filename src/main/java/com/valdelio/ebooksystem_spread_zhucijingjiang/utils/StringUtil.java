/*
 * Strips a delimiter from the two ends of a string, removing at most one copy at each end.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

public class StringUtil {

    /**
     * Removes one occurrence of token from the start of s and one from its end, e.g.
     * trim("/a/b/", "/") gives "a/b" and trim("\n\nx", "\n") gives "\nx". Callers loop when they
     * need every occurrence removed. A null or empty s or token returns s unchanged.
     */
    public static String trim(String s, String token) {
        if (s == null || token == null || token.length() == 0) {
            return s;
        }
        if (s.startsWith(token)) {
            s = s.substring(token.length());
        }
        // The end check runs on the already shortened string, so trim("/", "/") becomes "" and the
        // second check does nothing, while trim("//", "/") becomes "/" and then "".
        if (s.endsWith(token)) {
            s = s.substring(0, s.length() - token.length());
        }
        return s;
    }
}
