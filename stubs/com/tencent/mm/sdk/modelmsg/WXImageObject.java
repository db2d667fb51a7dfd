// Stand-in for Tencent's WeChat SDK (no network, no sign-in): a picture given by its file path.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    private String mImagePath;

    public void setImagePath(String path) {
        mImagePath = path;
    }
}
