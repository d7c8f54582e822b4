// Stand-in for the Tencent XG push SDK's com.tencent.android.tpush.XGPushClickedResult: the
// notification click that opened an activity. XGPushManager.onActivityStarted reads it from the
// activity's intent extras named below.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    /** Intent extras of a notification click (EXTRA_MSG_ID is a long, the others Strings). */
    public static final String EXTRA_MSG_ID = "xg_msg_id";
    public static final String EXTRA_TITLE = "xg_title";
    public static final String EXTRA_CONTENT = "xg_content";
    public static final String EXTRA_ACTIVITY_NAME = "xg_activity_name";
    public static final String EXTRA_CUSTOM_CONTENT = "xg_custom_content";

    private final long msgId;
    private final String title;
    private final String content;
    private final String activityName;
    private final String customContent;

    public XGPushClickedResult(long msgId, String title, String content, String activityName,
            String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.activityName = activityName;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActivityName() {
        return activityName;
    }

    /** The message's custom key-value pairs as a JSON object text. */
    public String getCustomContent() {
        return customContent;
    }
}
