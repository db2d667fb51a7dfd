// Stand-in for Sina Weibo's share SDK (no network, no sign-in): the text part of a message.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
