// Stand-in for Tencent's QQ SDK (no network, no sign-in): shares to QQ or Qzone. A share handed
// over is accepted, its parameters kept in lastShareParams (a test hook), and answered as for an
// app that is not signed in: the listener, if any, gets onCancel() on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    /** Test hook: the parameters of the last shareToQQ call. */
    public static Bundle lastShareParams;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        lastShareParams = params;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }
}
