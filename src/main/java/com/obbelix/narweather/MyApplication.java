package com.obbelix.narweather;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.obbelix.narweather.utils.CityBean;

/**
 * Creates the shared location client before any activity or service runs, and starts loading the
 * city list so it is ready when the search screen asks for it.
 */
public class MyApplication extends Application {
    public static LocationClient mLocationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new LocationClient(getApplicationContext());
        CityBean.getInstance(this);
    }
}
