// Stand-in for the Umeng feedback SDK's com.umeng.fb.model.Reply: one message of the feedback
// conversation, kept on the device by Conversation.
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {

    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";

    /** A user reply that was added but has not been synced yet. */
    public static final String STATUS_SENDING = "sending";
    /** A user reply that sync has marked as sent. */
    public static final String STATUS_SENT = "sent";
    /** A user reply whose sending failed (the list shows a failed icon). */
    public static final String STATUS_NOT_SENT = "not_sent";
    /** A developer reply stored on the device that no sync has handed to a listener yet. */
    public static final String STATUS_NEW = "new";
    /** A developer reply that a sync has handed to a listener. */
    public static final String STATUS_RECEIVED = "received";

    public String type;
    public String status;
    public String content;
    public long created_at;

    public Reply(String type, String status, String content, long created_at) {
        this.type = type;
        this.status = status;
        this.content = content;
        this.created_at = created_at;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("status", status);
        json.put("content", content);
        json.put("created_at", created_at);
        return json;
    }

    /**
     * A stored reply without a type is a user reply; one without a status is new (developer
     * reply) or sending (user reply).
     */
    static Reply fromJson(JSONObject json) {
        String type = json.optString("type", TYPE_USER_REPLY);
        String defaultStatus = TYPE_DEV_REPLY.equals(type) ? STATUS_NEW : STATUS_SENDING;
        return new Reply(type, json.optString("status", defaultStatus),
                json.optString("content", ""), json.optLong("created_at", 0));
    }
}
