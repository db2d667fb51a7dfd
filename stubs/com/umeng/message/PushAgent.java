// Stand-in for Umeng's push SDK: no push channel is opened. It keeps the service class that push
// messages are delivered to (as an intent with the message JSON in the extra "body").
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    private volatile Class<? extends UmengBaseIntentService> mServiceClass;

    private PushAgent() {
    }

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
        mServiceClass = serviceClass;
    }

    /** The service class a push message is delivered to (null until one is set). */
    public Class<? extends UmengBaseIntentService> getPushIntentServiceClass() {
        return mServiceClass;
    }

    public void enable() {
    }

    public void onAppStart() {
    }

    public void setDebugMode(boolean debug) {
    }
}
