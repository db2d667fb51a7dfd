// Stand-in for Tencent's WeChat SDK (no network, no sign-in): makes the API. "Installed" asks the
// PackageManager for com.tencent.mm; a request handed over is accepted and kept in lastReq (a test
// hook).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    /** Test hook: the last request handed to sendReq. */
    public static BaseReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    private static final class WXApi implements IWXAPI {
        private final Context mContext;

        WXApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastReq = req;
            return true;
        }
    }
}
