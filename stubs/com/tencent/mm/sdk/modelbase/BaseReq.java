// Stand-in for Tencent's WeChat SDK (no network, no sign-in): the base of a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
