/*
 * Single-method callback that fills in a given SwipeMenu through create.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview;

public abstract interface SwipeMenuCreator {
	
	public void create(SwipeMenu menu);

}
