/*
 * Holds the timing constant for pulling notifications while on Wi-Fi.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull;

public class NotificationPullConfig {
	/**
	 * Interval of the repeating pull alarm under Wi-Fi, in ms: 5 minutes.
	 */
	public static final int PALPITATE_TIME_MS_UNDER_WIFI = 5 * 60 * 1000;
}
