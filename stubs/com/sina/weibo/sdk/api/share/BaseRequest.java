// Stand-in for Sina Weibo's share SDK (no network, no sign-in): the base of a share request.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
