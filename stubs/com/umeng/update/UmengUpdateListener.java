// Stand-in for Umeng's update SDK: the answer of an update check, on the main thread.
// updateStatus: 0 an update (response set), 1 none, 2 not on Wi-Fi, 3 the service could not be
// reached; the response is null unless there is an update.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse response);
}
