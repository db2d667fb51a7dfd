// Stand-in for Sina Weibo's share SDK (no network, no sign-in): the share API of one app key.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
    boolean registerApp();

    /**
     * Hands a request over. Without a signed-in Weibo account, sign-in does not complete and the
     * listener gets onCancel() on the main thread.
     */
    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
            WeiboAuthListener listener);
}
