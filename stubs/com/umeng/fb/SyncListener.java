// Stand-in for Umeng's feedback SDK: the result of Conversation.sync, on the main thread.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    /** The developer replies this sync fetched (never null). */
    void onReceiveDevReply(List<Reply> replies);

    /** The user replies this sync sent (never null). */
    void onSendUserReply(List<Reply> replies);
}
