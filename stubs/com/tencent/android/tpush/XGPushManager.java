// Stand-in for the Tencent XG push SDK's com.tencent.android.tpush.XGPushManager: registration
// hands back a device token made on the device (a UUID kept in SharedPreferences file PREFS_NAME,
// key KEY_TOKEN, with the bound account under KEY_ACCOUNT), and a notification click is read from
// the extras of the activity's intent (see XGPushClickedResult).
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    public static final String PREFS_NAME = "xg_push";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_ACCOUNT = "account";

    /** Registers without an account; any account bound before is dropped. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        register(context, null, callback);
    }

    /** Registers and binds the device token to the account. */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        register(context, account, callback);
    }

    private static void register(Context context, String account, XGIOperateCallback callback) {
        String token;
        synchronized (XGPushManager.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                // Unlike the XG SDK, which gets the device token from Tencent's push service over
                // the network, this stub makes a random UUID once and reuses it. The callback here
                // never gets onFail.
                token = UUID.randomUUID().toString();
            }
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_TOKEN, token);
            if (account != null) {
                editor.putString(KEY_ACCOUNT, account);
            } else {
                editor.remove(KEY_ACCOUNT);
            }
            editor.commit();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    /**
     * The notification click carried by the activity's intent, or null when it carries none of
     * the click extras. The click stays readable until onActivityStoped.
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null
                || !(intent.hasExtra(XGPushClickedResult.EXTRA_MSG_ID)
                        || intent.hasExtra(XGPushClickedResult.EXTRA_TITLE)
                        || intent.hasExtra(XGPushClickedResult.EXTRA_CONTENT)
                        || intent.hasExtra(XGPushClickedResult.EXTRA_ACTIVITY_NAME)
                        || intent.hasExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT))) {
            return null;
        }
        return new XGPushClickedResult(
                intent.getLongExtra(XGPushClickedResult.EXTRA_MSG_ID, 0),
                intent.getStringExtra(XGPushClickedResult.EXTRA_TITLE),
                intent.getStringExtra(XGPushClickedResult.EXTRA_CONTENT),
                intent.getStringExtra(XGPushClickedResult.EXTRA_ACTIVITY_NAME),
                intent.getStringExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT));
    }

    /**
     * Removes the click extras from the activity's intent, so a click is handled by one start
     * only.
     */
    public static void onActivityStoped(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        intent.removeExtra(XGPushClickedResult.EXTRA_MSG_ID);
        intent.removeExtra(XGPushClickedResult.EXTRA_TITLE);
        intent.removeExtra(XGPushClickedResult.EXTRA_CONTENT);
        intent.removeExtra(XGPushClickedResult.EXTRA_ACTIVITY_NAME);
        intent.removeExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT);
    }
}
