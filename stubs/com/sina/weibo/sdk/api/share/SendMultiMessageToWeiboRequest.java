// Stand-in for Sina Weibo's share SDK (no network, no sign-in): a request to post a text-and-
// picture message.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
