/*
 * Receives the pull alarm and the screen and network events that NotificationPullManager forwards.
 * It routes each intent to one handler by its action string and ignores any other action.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationPullReceiver extends BroadcastReceiver {
	private static final String TAG = NotificationPullReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// These strings must match, character for character, the actions set in
		// NotificationPullManager and NotificationPullAlarmManager; any mismatch makes the intent
		// fall through unhandled.
		if ("com.valdelio.ebooksystem.service.notification.receiver.newwork_change"
				.equals(action)) {
			onNetworkStateChange(context, intent);
		} else if ("com.valdelio.ebooksystem.service.notification.receiver.screen_off"
				.equals(action)) {
			onScreenOff(context, intent);
		} else if ("com.valdelio.ebooksystem.service.notification.receiver.screen_on"
				.equals(action)) {
			onScreenOn(context, intent);
		} else if ("com.valdelio.ebooksystem.service.notification.receiver.pull".equals(action)) {
			onPull(context, intent);
		}
	}

	public void onNetworkStateChange(Context context, Intent intent) {
		Log.d(TAG, "[onNetworkStateChange] begin...");
	}

	public void onScreenOff(Context context, Intent intent) {
		Log.d(TAG, "[onScreenOff] begin...");
	}

	public void onScreenOn(Context context, Intent intent) {
		Log.d(TAG, "[onScreenOn] begin...");
	}

	public void onPull(Context context, Intent intent) {
		Log.d(TAG, "[onPull] begin...");

		// The pull step runs before showNotification, so the notification is built only after the
		// pull.
		tryPullNotification(context, intent);
		showNotification(context);
	}

	private void tryPullNotification(Context context, Intent intent) {

	}

	/*
	 * 显示通知信息
	 * 
	 */
	private void showNotification(Context context) {

	}
}
