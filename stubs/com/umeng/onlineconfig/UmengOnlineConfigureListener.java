// Stand-in for Umeng's online config SDK: told on the main thread when new parameters arrived.
package com.umeng.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
