/*
 * Rejects repeated actions that arrive within a set interval of the last recorded one.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

public class MultiClickThrottle {
	/**
	 * -1 means no action recorded yet, which isLegal treats as allowed.
	 */
	private long lastclick;
	private long interval ;
	
	public MultiClickThrottle() {
		lastclick = -1;
		// Default gap of 1000 ms.
		this.interval = 1000;
	}
	
	public MultiClickThrottle(long interval) {
		lastclick = -1;
		this.interval = interval;
	}
	
	public void update() {
		lastclick =System.currentTimeMillis();
	}
	
	/**
	 * Only reads state; the caller must call update after accepting an action. With interval 1000
	 * and update at time t, t+400 is rejected and t+1000 is allowed.
	 */
	public boolean isLegal() {
		long current = System.currentTimeMillis();
		boolean out = true;
		if(lastclick > 0 
			&& (current - lastclick) < interval) {
			out = false;
		}
		return out;
	}
}
