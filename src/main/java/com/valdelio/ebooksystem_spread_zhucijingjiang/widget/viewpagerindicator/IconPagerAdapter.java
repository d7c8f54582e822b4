package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.viewpagerindicator;

/**
 * Pairs each page index with an icon resource; getCount matches the pager's page count.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();

}
