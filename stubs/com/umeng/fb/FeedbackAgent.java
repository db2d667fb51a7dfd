// Stand-in for Umeng's feedback SDK: the entry point. The app has one conversation with the
// developers, kept in a file on the device (see model.Conversation).
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

import java.io.File;

public class FeedbackAgent {
    private static final String FILE_NAME = "umeng_fb_conversation.json";
    private static Conversation sConversation;
    private static File sFile;

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The same instance for the whole process (a new one only if the files folder changes). */
    public Conversation getDefaultConversation() {
        File file = new File(mContext.getFilesDir(), FILE_NAME);
        synchronized (FeedbackAgent.class) {
            if (sConversation == null || !file.equals(sFile)) {
                sConversation = new Conversation(file);
                sFile = file;
            }
            return sConversation;
        }
    }
}
