// Stand-in for Umeng's feedback SDK: one message of the conversation. Two replies are equal when
// their reply_id is.
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
    public String content;
    /** "new_feedback", "user_reply" or "dev_reply". */
    public String type;
    /** Epoch milliseconds. */
    public long created_at;
    public String reply_id;
    public String feedback_id;
    /** "not_sent" or "sent" for user replies. */
    public String status;
    public String content_type;

    Reply() {
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("reply_id", reply_id);
        o.put("content", content);
        o.put("type", type);
        o.put("created_at", created_at);
        o.put("feedback_id", feedback_id);
        o.put("status", status);
        o.put("content_type", content_type);
        return o;
    }

    static Reply fromJson(JSONObject o) {
        Reply r = new Reply();
        r.reply_id = o.optString("reply_id", null);
        r.content = o.optString("content", null);
        r.type = o.optString("type", null);
        r.created_at = o.optLong("created_at");
        r.feedback_id = o.optString("feedback_id", null);
        r.status = o.optString("status", null);
        r.content_type = o.optString("content_type", null);
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Reply)) {
            return false;
        }
        String other = ((Reply) o).reply_id;
        return reply_id == null ? other == null : reply_id.equals(other);
    }

    @Override
    public int hashCode() {
        return reply_id == null ? 0 : reply_id.hashCode();
    }
}
