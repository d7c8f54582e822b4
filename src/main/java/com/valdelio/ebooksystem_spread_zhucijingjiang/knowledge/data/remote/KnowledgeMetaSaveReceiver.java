/*
 * A broadcast receiver that only logs each broadcast it gets and takes no other action.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KnowledgeMetaSaveReceiver extends BroadcastReceiver {
	private static final String TAG = KnowledgeMetaSaveReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "[onReceive] ... ");
	}
}
