// Stand-in for the Umeng feedback SDK's com.umeng.fb.push.FeedbackPush: remembers which activity
// shows the feedback conversation (FeedbackAgent.startFeedbackActivity opens it).
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {

    private static FeedbackPush instance = null;

    private Class<?> activityClass = null;
    // The second init argument, kept as given.
    private boolean initFlag = false;
    private boolean enabled = false;

    private FeedbackPush() {
    }

    public static synchronized FeedbackPush getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackPush();
        }
        return instance;
    }

    public void init(Class<?> activityClass, boolean flag) {
        this.activityClass = activityClass;
        this.initFlag = flag;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    /** Set by FeedbackAgent.openFeedbackPush. */
    public void enable() {
        enabled = true;
    }
}
