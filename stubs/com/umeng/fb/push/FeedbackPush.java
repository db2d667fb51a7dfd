// Stand-in for Umeng's feedback SDK, push part: developer replies are not pushed here (the app
// polls with Conversation.sync), so init does nothing.
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
    private static final FeedbackPush INSTANCE = new FeedbackPush();

    private FeedbackPush() {
    }

    public static FeedbackPush getInstance(Context context) {
        return INSTANCE;
    }

    public void init(Class<?> target, boolean showNotification) {
    }
}
