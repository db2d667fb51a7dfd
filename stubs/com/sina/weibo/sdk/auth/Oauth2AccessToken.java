// Stand-in for Sina Weibo's share SDK (no network, no sign-in): a sign-in token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String mToken;

    public Oauth2AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /** The token in the sign-in answer's "access_token", or null when there is none. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        String token = values.getString("access_token");
        return TextUtils.isEmpty(token) ? null : new Oauth2AccessToken(token);
    }
}
