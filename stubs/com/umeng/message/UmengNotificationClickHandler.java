// Stand-in for the Umeng push SDK's com.umeng.message.UmengNotificationClickHandler: handles a
// clicked push notification, chosen by the message's after_open.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public abstract class UmengNotificationClickHandler {

    /**
     * Called for a clicked notification; sends it to launchApp, openActivity or
     * dealWithCustomAction by msg.after_open. Other values are ignored.
     */
    public void handleMessage(Context context, UMessage msg) {
        if (UMessage.NOTIFICATION_GO_APP.equals(msg.after_open)) {
            launchApp(context, msg);
        } else if (UMessage.NOTIFICATION_GO_ACTIVITY.equals(msg.after_open)) {
            openActivity(context, msg);
        } else if (UMessage.NOTIFICATION_GO_CUSTOM.equals(msg.after_open)) {
            dealWithCustomAction(context, msg);
        }
    }

    public abstract void launchApp(Context context, UMessage msg);

    public abstract void openActivity(Context context, UMessage msg);

    public abstract void dealWithCustomAction(Context context, UMessage msg);
}
