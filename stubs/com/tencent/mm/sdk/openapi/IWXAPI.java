// Stand-in for Tencent's WeChat SDK (no network, no sign-in): the API of one app id.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Whether the WeChat app (package com.tencent.mm) is installed. */
    boolean isWXAppInstalled();

    /** Hands a request to WeChat. */
    boolean sendReq(BaseReq req);
}
