/*
 * Holds the ordered buttons of one list row's menu together with that row's view type; the creator
 * fills it through addMenuItem.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of one row. It carries the adapter's view type of that row, so a SwipeMenuCreator can
 * give different rows different items.
 */
public class SwipeMenu {
	
	private int viewType = 0;
	/**
	 * Items keep the order they were added in, which is their left-to-right order on screen and
	 * the index passed to the click listener.
	 */
	private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();
	
	public SwipeMenu(int viewType) {
		this.viewType = viewType;
	}
	
	public int getViewType() {
		return viewType;
	}
	
	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}
	
	/**
	 * The list itself is returned, not a copy, so callers can change it.
	 */
	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
