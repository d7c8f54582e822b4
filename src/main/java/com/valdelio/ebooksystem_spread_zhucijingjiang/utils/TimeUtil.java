/*
 * Gives the current wall-clock time as a decimal string of milliseconds since the epoch.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

public class TimeUtil {

    /**
     * The current time in milliseconds as text, used to make file names unique.
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
