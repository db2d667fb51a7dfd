// Stand-in for Sina Weibo's share SDK (no network, no sign-in): a message of text and a picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
