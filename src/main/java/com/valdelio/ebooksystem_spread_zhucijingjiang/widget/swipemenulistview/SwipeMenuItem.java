/*
 * Carries the look of one menu button, which SwipeMenuListView reads when it builds a TextView for
 * it. Every property stays null or zero until it is set.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its title, title colour and size (sp), background and width
 * in pixels.
 */
public class SwipeMenuItem {
	
	private Context context = null;
	private String title = null;
	/**
	 * This is passed straight to setTextColor, so the default 0 is a fully transparent colour; set
	 * it to get a visible title.
	 */
	private int titleColor = 0;
	/**
	 * A value of 0 or less keeps the TextView's own text size; a positive value is applied in sp.
	 */
	private int titleSize = 0;
	/**
	 * Null gives the button no background.
	 */
	private Drawable background = null;
	/**
	 * A value of 0 or less lets the button wrap its title; a positive value is a fixed width in
	 * pixels.
	 */
	private int width = 0;
	
	public SwipeMenuItem(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getTitleColor() {
		return titleColor;
	}
	
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	
	public int getTitleSize() {
		return titleSize;
	}
	
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}
	
	public Drawable getBackground() {
		return background;
	}
	
	public void setBackground(Drawable background) {
		this.background = background;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
}
