// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent. The vendor's update
// service is not rebuilt here: every check tells the registered listener there is no update.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    /** Status handed to the listener when there is no update. */
    public static final int STATUS_NO_UPDATE = 1;

    private static boolean updateOnlyWifi = true;
    private static boolean deltaUpdate = true;
    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener = null;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void update(Context context) {
        // Unlike the Umeng SDK, this stub makes no network request. The WiFi, delta and popup
        // settings above are stored but have no effect.
        reportNoUpdate();
    }

    public static void forceUpdate(Context context) {
        reportNoUpdate();
    }

    /**
     * Callers show the dialog only for an update, which this service never reports, so there is
     * nothing to show.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }

    /**
     * The listener is told on the main thread, directly when already on it.
     */
    private static void reportNoUpdate() {
        final UmengUpdateListener listener = updateListener;
        if (listener == null) {
            return;
        }
        final UpdateResponse response = new UpdateResponse(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onUpdateReturned(STATUS_NO_UPDATE, response);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, response);
                }
            });
        }
    }
}
