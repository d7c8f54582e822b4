/*
 * Orders dotted version strings by splitting both on dots and comparing the parts pairwise.
 * compareVersion walks the parts and stops at the first pair that differs, and comparePart decides
 * each pair.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

public class VersionUtil {

    /**
     * Compares two dotted versions part by part, numerically where both parts are numbers.
     * A missing part counts as 0, and null counts as "", so "" is lower than any version above 0.
     * Examples: ("1.2", "1.10") < 0; ("1.0", "1") == 0; ("", "0.1") < 0.
     *
     * @return a negative number when v1 is lower than v2, 0 when equal, a positive number when
     *         higher
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = split(v1);
        String[] parts2 = split(v2);
        // The shorter list is padded with "0", so trailing zero parts never change the result:
        // "1.0.0" against "1" compares 1/1, 0/0 and 0/0, and returns 0.
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            int result = comparePart(p1, p2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        // A blank or null version gives no parts at all, so every part of the other version is
        // compared against 0.
        if (version == null || version.trim().equals("")) {
            return new String[0];
        }
        // String.split drops trailing empty strings, so "1.2." gives [1, 2], while an empty middle
        // part, as in "1..2", stays and comparePart reads it as 0.
        return version.trim().split("\\.");
    }

    private static int comparePart(String p1, String p2) {
        if (p1.equals("")) {
            p1 = "0";
        }
        if (p2.equals("")) {
            p2 = "0";
        }
        try {
            long n1 = Long.parseLong(p1);
            long n2 = Long.parseLong(p2);
            // Comparing numerically puts "10" above "9", which plain text order would not.
            return n1 < n2 ? -1 : (n1 == n2 ? 0 : 1);
        } catch (NumberFormatException e) {
            // If either part is not a number, both are compared as text, so "10a" sorts below "9".
            // The value is then compareTo's character difference, not just -1 or 1.
            return p1.compareTo(p2);
        }
    }
}
