// Stand-in for Umeng's push SDK: message statistics. A click is only counted on the device
// (SharedPreferences "umeng_utrack": "click_count" and the title of the last clicked message in
// "last_click_title"); nothing is reported.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private final SharedPreferences mPrefs;

    private UTrack(Context context) {
        mPrefs = context.getSharedPreferences("umeng_utrack", Context.MODE_PRIVATE);
    }

    public static UTrack getInstance(Context context) {
        return new UTrack(context);
    }

    public void trackMsgClick(UMessage message) {
        mPrefs.edit()
                .putInt("click_count", mPrefs.getInt("click_count", 0) + 1)
                .putString("last_click_title", message.title)
                .commit();
    }
}
