// Stand-in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent: the feedback conversation and
// the contact details are kept on the device, in SharedPreferences file PREFS_NAME.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;
import com.umeng.fb.push.FeedbackPush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

    private static final String TAG = FeedbackAgent.class.getSimpleName();

    public static final String PREFS_NAME = "umeng_feedback";
    /** JSON object of the stored contact map. */
    public static final String KEY_CONTACT = "user_contact";

    private final Context context;
    private UserInfo userInfo = null;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public Conversation getDefaultConversation() {
        return new Conversation(context);
    }

    /**
     * The user info given to setUserInfo, or else the one stored by updateUserInfo; null when
     * neither exists.
     */
    public UserInfo getUserInfo() {
        if (userInfo != null) {
            return userInfo;
        }
        String stored = prefs().getString(KEY_CONTACT, null);
        if (stored == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Stores the user info given to setUserInfo. Blocks until it is written; returns false when
     * there is nothing to store or the write fails.
     */
    public boolean updateUserInfo() {
        if (userInfo == null || userInfo.getContact() == null) {
            return false;
        }
        JSONObject json = new JSONObject(userInfo.getContact());
        // The Umeng SDK sends the user info to its server. This stub only writes it to
        // SharedPreferences, so the returned value reflects only the local commit.
        return prefs().edit().putString(KEY_CONTACT, json.toString()).commit();
    }

    public void openFeedbackPush() {
        FeedbackPush.getInstance(context).enable();
    }

    /**
     * Opens the activity given to FeedbackPush.init.
     */
    public void startFeedbackActivity() {
        Class<?> activityClass = FeedbackPush.getInstance(context).getActivityClass();
        if (activityClass == null) {
            Log.w(TAG, "no feedback activity set with FeedbackPush.init");
            return;
        }
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
