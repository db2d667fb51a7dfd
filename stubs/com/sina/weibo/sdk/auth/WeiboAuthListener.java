// Stand-in for Sina Weibo's share SDK (no network, no sign-in): the outcome of a request that needs
// sign-in. Exactly one method is called.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
