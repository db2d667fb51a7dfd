// Stand-in for Baidu's map search SDK: the geocoder. It asks Baidu's geocoding web service
// (through stubserver.Hosts, so narweather.server redirects it) on a background thread and hands
// the answer to the listener on the main thread: NO_ERROR with the position, RESULT_NOT_FOUND
// when the service knows no such place, NETWORK_ERROR when it cannot be reached.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import stubserver.Hosts;

public class GeoCoder {
    private static final String GEOCODER_URL = "http://api.map.baidu.com/geocoder/v2/";
    /** Placeholder access key, like the app's other service keys. */
    private static final String AK = "NARWEATHER_BAIDU_AK";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    /** Returns false when there is nothing to look up; otherwise the answer comes later. */
    public boolean geocode(GeoCodeOption option) {
        if (option == null || option.address == null || option.address.isEmpty()) {
            return false;
        }
        final String address = option.address;
        final String city = option.city == null ? "" : option.city;
        new Thread("GeoCoder") {
            @Override
            public void run() {
                deliver(lookUp(address, city));
            }
        }.start();
        return true;
    }

    private GeoCodeResult lookUp(String address, String city) {
        try {
            String url = Hosts.url(GEOCODER_URL + "?address=" + URLEncoder.encode(address, "UTF-8")
                    + "&city=" + URLEncoder.encode(city, "UTF-8") + "&output=json&ak=" + AK);
            JSONObject answer = new JSONObject(Hosts.get(url));
            if (answer.optInt("status", -1) != 0) {
                return new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, address, null);
            }
            JSONObject location = answer.getJSONObject("result").getJSONObject("location");
            LatLng latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            return new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address, latLng);
        } catch (IOException e) {
            Log.w("GeoCoder", "geocode " + address + ": " + e);
            return new GeoCodeResult(SearchResult.ERRORNO.NETWORK_ERROR, address, null);
        } catch (JSONException e) {
            Log.w("GeoCoder", "geocode " + address + ": " + e);
            return new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, address, null);
        }
    }

    private void deliver(final GeoCodeResult result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGetGeoCoderResultListener listener = mListener;
                if (listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
    }
}
