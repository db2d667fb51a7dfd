// Stand-in for Tencent's WeChat SDK (no network, no sign-in): a message with a media object and a
// thumbnail.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public IMediaObject mediaObject;
    /** Thumbnail, at most 32 KB. */
    public byte[] thumbData;

    /** The content of a message (a picture, ...). */
    public interface IMediaObject {
    }
}
