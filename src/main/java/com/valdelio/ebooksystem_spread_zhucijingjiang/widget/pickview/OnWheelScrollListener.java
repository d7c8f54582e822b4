package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.pickview;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when the wheel view is started scrolling
 * <p>The onScrollingFinished() method is called when the wheel view is finished scrolling
 */
public interface OnWheelScrollListener {
    /** Scrolling starts */
    void onScrollingStarted(WheelView wheel);
    /** Scrolling ends */
    void onScrollingFinished(WheelView wheel);
}
