/*
 * Joins the device's supported ABIs into one upper-case string that callers search for
 * architecture names.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.pdf;

import android.os.Build;

import java.util.Locale;

public class CPU {

    /**
     * The ABIs the device supports, upper case and space separated, most preferred first, e.g.
     * "ARM64-V8A ARMEABI-V7A ARMEABI" or "X86_64 X86". Callers look for "V7A", "X86" or "MIPS".
     */
    public static String getFeatureString() {
        StringBuilder sb = new StringBuilder();
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String abi : abis) {
                if (abi == null || abi.equals("")) {
                    continue;
                }
                // The space is added only between names, never at the start, and null or empty
                // entries add nothing.
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                // Locale.US keeps the case mapping fixed, so "x86" becomes "X86" under any default
                // locale, Turkish included.
                sb.append(abi.toUpperCase(Locale.US));
            }
        }
        return sb.toString();
    }
}
