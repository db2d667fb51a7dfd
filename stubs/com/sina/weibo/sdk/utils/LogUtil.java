// Stand-in for Sina Weibo's share SDK (no network, no sign-in): the SDK's log switch. There is no
// SDK log here, so it does nothing.
package com.sina.weibo.sdk.utils;

public class LogUtil {

    public static void enableLog() {
    }
}
