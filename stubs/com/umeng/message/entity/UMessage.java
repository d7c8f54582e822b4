// Stand-in for the Umeng push SDK's com.umeng.message.entity.UMessage: a push message, with the
// fields the app and UmengNotificationClickHandler read.
package com.umeng.message.entity;

public class UMessage {

    /** after_open values, each sent to one UmengNotificationClickHandler method. */
    public static final String NOTIFICATION_GO_APP = "go_app";
    public static final String NOTIFICATION_GO_ACTIVITY = "go_activity";
    public static final String NOTIFICATION_GO_CUSTOM = "go_custom";

    /** What opening the notification does: one of the NOTIFICATION_GO_* values. */
    public String after_open;

    /** Text of a custom-action message. */
    public String custom;
}
