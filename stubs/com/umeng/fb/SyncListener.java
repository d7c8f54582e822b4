// Stand-in for the Umeng feedback SDK's com.umeng.fb.SyncListener: told the result of
// Conversation.sync.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    /** The developer replies this sync found that no earlier sync had handed out. */
    void onReceiveDevReply(List<Reply> replyList);

    /** The user replies this sync marked as sent. */
    void onSendUserReply(List<Reply> replyList);
}
