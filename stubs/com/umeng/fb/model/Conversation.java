// Stand-in for Umeng's feedback SDK: the conversation between the user and the developers, kept
// in a JSON file on the device. sync() talks to the feedback service (through stubserver.Hosts,
// so narweather.server redirects it): it posts each user reply not yet sent, then fetches the
// developer replies newer than the newest one it has.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.Hosts;

public class Conversation {
    private static final String TAG = "Conversation";
    private static final String NEW_REPLY_URL = "http://fb.umeng.com/api/v2/feedback/reply/new";
    private static final String DEV_REPLY_URL = "http://fb.umeng.com/api/v2/feedback/reply/dev";

    private final File mFile;
    private final List<Reply> mReplies = new ArrayList<Reply>();
    private final Object mSyncLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mFeedbackId;

    /** Loads the conversation kept in file (an empty one when the file does not exist yet). */
    public Conversation(File file) {
        mFile = file;
        load();
    }

    /** A copy of the replies in the order they were added; never null. */
    public List<Reply> getReplyList() {
        synchronized (mReplies) {
            return new ArrayList<Reply>(mReplies);
        }
    }

    /** Adds a user reply (the first one of the conversation is "new_feedback"), not sent yet. */
    public void addUserReply(String content) {
        Reply r = new Reply();
        r.content = content;
        r.created_at = System.currentTimeMillis();
        r.reply_id = UUID.randomUUID().toString();
        r.feedback_id = mFeedbackId;
        r.status = "not_sent";
        r.content_type = "text";
        synchronized (mReplies) {
            r.type = hasUserReply() ? "user_reply" : "new_feedback";
            mReplies.add(r);
            save();
        }
    }

    /**
     * On a background thread: sends the unsent user replies, fetches the new developer replies,
     * saves, then calls the listener on the main thread. Syncs run one at a time.
     */
    public void sync(final SyncListener listener) {
        new Thread("FeedbackSync") {
            @Override
            public void run() {
                final List<Reply> sent = new ArrayList<Reply>();
                final List<Reply> received = new ArrayList<Reply>();
                synchronized (mSyncLock) {
                    try {
                        send(sent);
                        fetch(received);
                    } catch (IOException e) {
                        Log.w(TAG, "sync: " + e);
                    } catch (JSONException e) {
                        Log.w(TAG, "sync: " + e);
                    }
                    synchronized (mReplies) {
                        save();
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSendUserReply(sent);
                            listener.onReceiveDevReply(received);
                        }
                    }
                });
            }
        }.start();
    }

    private void send(List<Reply> sent) throws IOException, JSONException {
        List<Reply> pending = new ArrayList<Reply>();
        synchronized (mReplies) {
            for (Reply r : mReplies) {
                if (!"dev_reply".equals(r.type) && !"sent".equals(r.status)) {
                    pending.add(r);
                }
            }
        }
        for (Reply r : pending) {
            JSONObject body = new JSONObject();
            body.put("reply_id", r.reply_id);
            body.put("content", r.content);
            body.put("type", r.type);
            body.put("created_at", r.created_at);
            String answer = Hosts.post(Hosts.url(NEW_REPLY_URL), body.toString(), "application/json");
            if ("ok".equals(new JSONObject(answer).optString("status"))) {
                synchronized (mReplies) {
                    r.status = "sent";
                }
                sent.add(r);
            }
        }
    }

    private void fetch(List<Reply> received) throws IOException, JSONException {
        long since = 0;
        synchronized (mReplies) {
            for (Reply r : mReplies) {
                if ("dev_reply".equals(r.type) && r.created_at > since) {
                    since = r.created_at;
                }
            }
        }
        JSONObject answer = new JSONObject(Hosts.get(Hosts.url(DEV_REPLY_URL + "?since=" + since)));
        JSONArray list = answer.optJSONArray("replies");
        if (list == null) {
            return;
        }
        synchronized (mReplies) {
            for (int i = 0; i < list.length(); i++) {
                Reply r = Reply.fromJson(list.getJSONObject(i));
                r.type = "dev_reply";
                if (r.feedback_id == null) {
                    r.feedback_id = mFeedbackId;
                }
                if (r.reply_id == null || mReplies.contains(r)) {
                    continue;
                }
                mReplies.add(r);
                received.add(r);
            }
        }
    }

    private boolean hasUserReply() {
        for (Reply r : mReplies) {
            if (!"dev_reply".equals(r.type)) {
                return true;
            }
        }
        return false;
    }

    private void load() {
        mFeedbackId = null;
        if (mFile.exists()) {
            try {
                JSONObject o = new JSONObject(readFile(mFile));
                mFeedbackId = o.optString("feedback_id", null);
                JSONArray list = o.optJSONArray("replies");
                for (int i = 0; list != null && i < list.length(); i++) {
                    mReplies.add(Reply.fromJson(list.getJSONObject(i)));
                }
            } catch (IOException e) {
                Log.w(TAG, "load: " + e);
            } catch (JSONException e) {
                Log.w(TAG, "load: " + e);
            }
        }
        if (mFeedbackId == null) {
            mFeedbackId = UUID.randomUUID().toString();
        }
    }

    /** Called with mReplies locked. Writes a temporary file and renames it over the old one. */
    private void save() {
        try {
            JSONObject o = new JSONObject();
            o.put("feedback_id", mFeedbackId);
            JSONArray list = new JSONArray();
            for (Reply r : mReplies) {
                list.put(r.toJson());
            }
            o.put("replies", list);
            File dir = mFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            File tmp = new File(mFile.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(mFile)) {
                throw new IOException("cannot rename " + tmp + " to " + mFile);
            }
        } catch (IOException e) {
            Log.w(TAG, "save: " + e);
        } catch (JSONException e) {
            Log.w(TAG, "save: " + e);
        }
    }

    private static String readFile(File file) throws IOException {
        return Hosts.text(new FileInputStream(file));
    }
}
