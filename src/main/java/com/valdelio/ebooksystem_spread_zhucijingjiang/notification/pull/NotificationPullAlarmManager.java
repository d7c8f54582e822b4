/*
 * Schedules and cancels a device-waking alarm that broadcasts the pull action to
 * NotificationPullReceiver. Both public methods rebuild the same PendingIntent through
 * getPendingIntent, so a cancel finds the alarm that an earlier call set. Scheduling always
 * cancels first, so at most one pull alarm is ever pending.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class NotificationPullAlarmManager {
	private static final String TAG = NotificationPullAlarmManager.class
			.getSimpleName();

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static void sendBroadcastForPullNotification(Context context,
			int intervalInMs, boolean isRepeating) {
		Log.d(TAG, "[sendBroadcastForPullNotification()] begin, intervalInMs: "
				+ intervalInMs);
		// Cancelling first drops any earlier one-shot or repeating alarm, so switching between the
		// two modes leaves no extra schedule behind.
		cancelBroadcastForPullNotification(context);
		AlarmManager alrmMgr = getAlarmManager(context);
		PendingIntent pendingIntent = getPendingIntent(context);

		long elapsedRealTimeMs = SystemClock.elapsedRealtime();
		// With intervalInMs 60000, the repeating alarm fires at once and then about every 60 s,
		// while the one-shot alarm fires once, 60 s from now. Elapsed realtime counts time since
		// boot, so changes to the wall clock do not move either alarm.
		if (isRepeating) {
			/*
			 * set a repeating alarm based on ELAPSED_REALTIME_WAKEUP
			 */
			alrmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					elapsedRealTimeMs, intervalInMs, pendingIntent);
		} else {
			/*
			 * set a non repeating alarm based on ELAPSED_REALTIME_WAKEUP
			 */
			alrmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					elapsedRealTimeMs + intervalInMs, pendingIntent);
		}
		Log.d(TAG, "[sendBroadcastForPullNotification()] end, intervalInMs: "
				+ intervalInMs);

	}

	public static void cancelBroadcastForPullNotification(Context context) {
		Log.d(TAG, "[cancelBroadcastForPullNotification()] begin...");
		/*
		 * WorkAlarm is no longer need, remove it
		 */
		AlarmManager alrmMgr = getAlarmManager(context);
		PendingIntent pendingIntent = getPendingIntent(context);
		alrmMgr.cancel(pendingIntent);

		Log.d(TAG, "[cancelBroadcastForPullNotification()] end...");
	}

	/*
	 * 方便构建PendingIntent
	 */
	private static PendingIntent getPendingIntent(Context context) {
		// Every call uses the same explicit component, the same action and request code 0, so the
		// system returns the existing PendingIntent, and that match is what lets cancel remove the
		// alarm.
		final Intent intent = new Intent(context, NotificationPullReceiver.class);
        intent.setAction("com.valdelio.ebooksystem.service.notification.receiver.pull");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
