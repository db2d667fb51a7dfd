// Stand-in for Umeng's update SDK: progress of a release download, on the main thread.
// OnDownloadEnd's result is 1 on success (file = the downloaded file) and 0 on failure.
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int result, String file);
}
