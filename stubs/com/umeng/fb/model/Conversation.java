// Stand-in for the Umeng feedback SDK's com.umeng.fb.model.Conversation: the default feedback
// conversation, kept on the device in SharedPreferences (file FeedbackAgent.PREFS_NAME, key
// KEY_REPLIES, a JSON array of {type, status, content, created_at}), so every instance sees it.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    public static final String KEY_REPLIES = "default_conversation";

    private final SharedPreferences prefs;

    // The same list object is kept for the life of the instance; sync refills it in place.
    private final List<Reply> replyList = new ArrayList<Reply>();

    public Conversation(Context context) {
        prefs = context.getSharedPreferences(FeedbackAgent.PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Live list of the conversation, oldest first.
     */
    public List<Reply> getReplyList() {
        return replyList;
    }

    /**
     * Stores a user reply as "sending"; the next sync marks it sent.
     */
    public void addUserReply(String content) {
        synchronized (Conversation.class) {
            load();
            replyList.add(new Reply(Reply.TYPE_USER_REPLY, Reply.STATUS_SENDING, content,
                    System.currentTimeMillis()));
            save();
        }
    }

    /**
     * Rereads the stored conversation, marks the user replies not yet sent as sent and the
     * developer replies not yet handed out as received, and stores the result. The listener then
     * gets the user replies just sent and the new developer replies (both lists may be empty).
     */
    public void sync(SyncListener listener) {
        List<Reply> sent = new ArrayList<Reply>();
        List<Reply> received = new ArrayList<Reply>();
        // The Umeng SDK sends user replies to its server and fetches developer replies from it.
        // Here nothing leaves the device, so developer replies appear only if they are already
        // stored under KEY_REPLIES.
        synchronized (Conversation.class) {
            load();
            for (Reply reply : replyList) {
                if (Reply.TYPE_DEV_REPLY.equals(reply.type)) {
                    if (Reply.STATUS_NEW.equals(reply.status)) {
                        reply.status = Reply.STATUS_RECEIVED;
                        received.add(reply);
                    }
                } else if (!Reply.STATUS_SENT.equals(reply.status)) {
                    reply.status = Reply.STATUS_SENT;
                    sent.add(reply);
                }
            }
            save();
        }
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(received);
        }
    }

    private void load() {
        replyList.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_REPLIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                replyList.add(Reply.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replyList) {
                array.put(reply.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(KEY_REPLIES, array.toString()).commit();
    }
}
