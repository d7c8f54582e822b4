/*
 * Runs pulling for the whole app. start keeps the application context, schedules the repeating
 * pull alarm and registers a runtime receiver for screen and connectivity broadcasts.
 * InternalReceiver forwards each of those broadcasts to NotificationPullReceiver as an explicit
 * intent, and stop undoes both steps in reverse order. The single instance is created lazily in a
 * holder class, so every caller shares appContext and the one receiver.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NotificationPullManager {
	/**
	 * Stays null until start is called; the private helpers test it, so calling stop before any
	 * start does nothing.
	 */
	private Context appContext = null;
	private final InternalReceiver internalReceiver = new InternalReceiver();

	private static class SingletonHolder {
		private static final NotificationPullManager INSTANCE = new NotificationPullManager();
	}

	private NotificationPullManager() {
	}

	public static final NotificationPullManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public boolean releaseInstance() {
		return true;
	}

	public void start(Context context) {
		// The application context outlives any activity that is passed in, so neither the alarm
		// nor the receiver registration depends on that activity.
		this.appContext = context.getApplicationContext();
		startPull();
		startInternalReceiver();
	}

	public void stop() {
		stopInternalReceiver();
		stopPull();
	}

	private void startPull() {
		if (appContext != null) {
			// Repeats at the fixed NotificationPullConfig interval, and the first pull fires
			// immediately.
			NotificationPullAlarmManager
					.sendBroadcastForPullNotification(appContext,
							NotificationPullConfig.PALPITATE_TIME_MS_UNDER_WIFI,
							true);
		}
	}

	private void stopPull() {
		if (appContext != null) {
			NotificationPullAlarmManager
					.cancelBroadcastForPullNotification(appContext);
		}
	}

	private void startInternalReceiver() {
		if (appContext != null && internalReceiver != null) {
			final IntentFilter intentFilter = new IntentFilter();
			// Screen on and off broadcasts reach only receivers registered in code, so they are
			// caught here and then forwarded.
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			appContext.registerReceiver(internalReceiver, intentFilter);
		}
	}

	private void stopInternalReceiver() {
		if (appContext != null && internalReceiver != null) {
			// Each call needs a matching earlier registration; unregistering a receiver that is
			// not registered throws IllegalArgumentException.
			appContext.unregisterReceiver(internalReceiver);
		}
	}

	class InternalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final Intent receiverIntent = new Intent();

			// Only these three actions are forwarded. setClass makes each forwarded intent
			// explicit, so it is delivered to NotificationPullReceiver alone.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				receiverIntent.setAction("com.valdelio.ebooksystem.service.notification.receiver.screen_off");
				receiverIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(receiverIntent);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				receiverIntent.setAction("com.valdelio.ebooksystem.service.notification.receiver.screen_on");
				receiverIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(receiverIntent);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				receiverIntent.setAction("com.valdelio.ebooksystem.service.notification.receiver.newwork_change");
				receiverIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(receiverIntent);
			}
		}
	}
}
