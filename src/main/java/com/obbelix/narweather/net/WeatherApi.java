/*
 * Requests the hourly forecast for one point and hands the response to the caller's handler.
 */
package com.obbelix.narweather.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obbelix.narweather.utils.MUtils;

/**
 * The caiyun hourly forecast. The coordinates go into the path as longitude,latitude.
 */
public final class WeatherApi {
    private static final String CAIYUN_URI = "http://api.caiyunapp.com/v2/";
    public static final String CAIYUN_TOKEN = "YOUR_CAIYUN_TOKEN";

    private WeatherApi() {
    }

    public static void get24Weather(Context context, double longitude, double latitude,
                                    AsyncHttpResponseHandler handler) {
        // The doubles print through Double.toString, so longitude 116.4 and latitude 39.9 give
        // CAIYUN_URI + token + "/116.4,39.9/forecast.json" before MUtils.server is applied.
        String url = CAIYUN_URI + CAIYUN_TOKEN + "/" + longitude + "," + latitude + "/forecast.json";
        new AsyncHttpClient().get(context, MUtils.server(url), handler);
    }
}
