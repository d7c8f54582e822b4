// Stand-in for the Umeng push SDK's com.umeng.message.PushAgent: registration makes a device
// token on the device (a UUID kept in SharedPreferences file PREFS_NAME, key KEY_DEVICE_TOKEN),
// and the notification click handler is kept for clicked messages.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {

    public static final String PREFS_NAME = "umeng_push";
    public static final String KEY_DEVICE_TOKEN = "device_token";
    public static final String KEY_ENABLED = "enabled";

    private static PushAgent instance = null;

    private Context context;
    private UmengNotificationClickHandler notificationClickHandler = null;

    private PushAgent() {
    }

    /**
     * One agent per process; it works with the application context of the latest caller.
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        Context appContext = context.getApplicationContext();
        instance.context = appContext != null ? appContext : context;
        return instance;
    }

    /**
     * The vendor service counts app starts on its own server, which has no counterpart on the
     * device; registration is done by enable.
     */
    public void onAppStart() {
    }

    public void enable() {
        enable(null);
    }

    /**
     * Turns push on and hands the callback this device's token, made on first registration.
     */
    public void enable(IUmengRegisterCallback callback) {
        String token;
        synchronized (PushAgent.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_DEVICE_TOKEN, null);
            if (token == null) {
                // Unlike the Umeng SDK, which registers with Umeng's push server to get the device
                // token, this stub makes a random UUID once on the device and reuses it.
                token = UUID.randomUUID().toString();
            }
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).putBoolean(KEY_ENABLED, true).commit();
        }
        if (callback != null) {
            callback.onRegistered(token);
        }
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.notificationClickHandler = handler;
    }

    /**
     * The handler a clicked message goes to (handler.handleMessage(context, msg)).
     */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }
}
