// Stand-in for Baidu's location SDK (a device): the client that locates the phone. There is no
// device position here, so each start() delivers one fix built from the system property
// narweather.location ("省,市,区", e.g. 广东省,广州市,天河区) to the registered listeners, on the
// main thread. The address is filled only when the option asked for it (setIsNeedAddress(true)).
// With the property unset or empty the fix is a failed one (TypeServerError, no address).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        mStarted = true;
        final BDLocation fix = locate();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stop() before delivery cancels the fix.
                if (!mStarted) {
                    return;
                }
                for (BDLocationListener l : mListeners) {
                    l.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private BDLocation locate() {
        String value = System.getProperty("narweather.location");
        if (value == null || value.trim().isEmpty()) {
            return new BDLocation(BDLocation.TypeServerError, null, null, null);
        }
        if (mOption == null || !mOption.isNeedAddress) {
            return new BDLocation(BDLocation.TypeNetWorkLocation, null, null, null);
        }
        String[] parts = value.split(",");
        return new BDLocation(BDLocation.TypeNetWorkLocation, part(parts, 0), part(parts, 1),
                part(parts, 2));
    }

    private static String part(String[] parts, int i) {
        if (i >= parts.length) {
            return null;
        }
        String s = parts[i].trim();
        return s.isEmpty() ? null : s;
    }
}
