/*
 * Times a span of wall-clock milliseconds; call start() before stop(), then read the span as text.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

/**
 * Measures the time between start() and stop().
 */
public class TimeWatcher {

    private long startTime = 0;
    private long stopTime = 0;

    public void start() {
        startTime = System.currentTimeMillis();
        // Setting stopTime here makes timeSpanStr() report "0ms" when it is asked after start()
        // but before stop().
        stopTime = startTime;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * The measured span, e.g. "1234ms".
     */
    public String timeSpanStr() {
        return (stopTime - startTime) + "ms";
    }
}
