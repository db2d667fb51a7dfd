// Stand-in for Umeng's online config SDK: fetches the app's parameters from the config service
// (through stubserver.Hosts, so narweather.server redirects it), stores them on the device
// (SharedPreferences "umeng_online_config") and tells the listener on the main thread.
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import stubserver.Hosts;

public class OnlineConfigAgent {
    private static final String TAG = "OnlineConfigAgent";
    private static final String CONFIG_URL = "http://oc.umeng.com/check_config_update";
    private static final String PREFS = "umeng_online_config";
    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    private volatile UmengOnlineConfigureListener mListener;
    private volatile boolean mDebug;

    private OnlineConfigAgent() {
    }

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
        mListener = listener;
    }

    public void removeOnlineConfigListener() {
        mListener = null;
    }

    /** Background fetch; the listener set when the answer arrives is told about it. */
    public void updateOnlineConfig(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread("OnlineConfig") {
            @Override
            public void run() {
                final JSONObject params;
                try {
                    params = new JSONObject(Hosts.get(Hosts.url(CONFIG_URL)));
                } catch (IOException e) {
                    Log.w(TAG, "update: " + e);
                    return;
                } catch (JSONException e) {
                    Log.w(TAG, "update: " + e);
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit().clear();
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    editor.putString(key, params.optString(key));
                }
                editor.commit();
                if (mDebug) {
                    Log.d(TAG, "params: " + params);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UmengOnlineConfigureListener listener = mListener;
                        if (listener != null) {
                            listener.onDataReceived(params);
                        }
                    }
                });
            }
        }.start();
    }

    /** A stored parameter, "" when there is none. */
    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
