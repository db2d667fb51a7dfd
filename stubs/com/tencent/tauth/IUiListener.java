// Stand-in for Tencent's QQ SDK (no network, no sign-in): the outcome of a share. Without a
// signed-in QQ account the share is cancelled, so onCancel is the one answer given.
package com.tencent.tauth;

public interface IUiListener {
    void onCancel();
}
