/*
 * Schedules and cancels broadcasts to KnowledgeMetaSaveReceiver through AlarmManager. The
 * one-shot, repeating and cancel methods all build an Intent for the same receiver with the same
 * request code, so they resolve to one shared PendingIntent identity. Scheduling again therefore
 * replaces the earlier alarm, and cancelDataSaveBroadcast stops whichever one is pending.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.KnowledgeMetaSaveReceiver;

public class AlarmManagerUtil {
	private static final String TAG = "AlarmManagerUtil";
	private static int requestCodeForDataUpdate = 1; 
	/**
	 * Request code that, together with the receiver Intent, identifies the save PendingIntent for
	 * scheduling and cancelling.
	 */
	private static int requestCodeForDataSave = 2; 
	
	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

    public static void sendDataUpdateBroadcast(Context context, int intervalInMs) {
    }
    
    public static void sendDataUpdateBroadcastRepeat(Context context, int intervalInMs) {
    }

    public static void cancelDataUpdateBroadcast(Context context) {
    }
    
    public static void sendDataSaveBroadcast(Context context, int intervalInMs) {
    	Log.d(TAG, "[sendDataSaveBroadcast()] intervalInMs: " + intervalInMs);
    	AlarmManager am = getAlarmManager(context);
    	Intent intent = new Intent(context, KnowledgeMetaSaveReceiver.class);
    	// Flags of 0 reuse a matching PendingIntent if one exists. The alarm below uses the RTC
    	// wall clock at now plus the interval, so 60000 fires about a minute later, and it does
    	// not wake a sleeping device.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeForDataSave, intent, 0);
    	// set once.
    	am.set(AlarmManager.RTC, System.currentTimeMillis() + intervalInMs, pendingIntent);
    }
    
    public static void sendDataSaveBroadcastRepeat(Context context, int intervalInMs) {
    	Log.d(TAG, "[sendUpdateBroadcastRepeat()] intervalInMs: " + intervalInMs);
    	Intent intent = new Intent(context, KnowledgeMetaSaveReceiver.class);
    	// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent first, which also voids a
    	// pending one-shot alarm made with it.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeForDataSave, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first broadcast is due immediately, then every intervalInMs of elapsed time,
		// counting time asleep and waking the device.
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = getAlarmManager(context);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, intervalInMs, pendingIntent);
    }

    public static void cancelDataSaveBroadcast(Context context) {
    	AlarmManager am = getAlarmManager(context);
    	Intent intent = new Intent(context, KnowledgeMetaSaveReceiver.class);
    	// FLAG_NO_CREATE returns null when no matching PendingIntent exists, meaning nothing is
    	// scheduled and there is nothing to cancel.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeForDataSave, intent, PendingIntent.FLAG_NO_CREATE);
    	if (pendingIntent != null) {
    		am.cancel(pendingIntent);
    	}
    }    
 
}
