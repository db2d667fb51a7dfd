// Stand-in for Sina Weibo's share SDK (no network, no sign-in): an error reported to a
// WeiboAuthListener.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
