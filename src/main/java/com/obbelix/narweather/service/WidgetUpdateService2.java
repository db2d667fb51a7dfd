/*
 * Keeps three home-screen weather widgets (B, E and G layouts) filled and clickable from a
 * long-running service. onCreate registers five broadcast receivers and the location listener, and
 * onDestroy unregisters them. onStartCommand binds a partner service, starts a one-second clock
 * loop for widget G, reads the update period and the saved city from shared preferences, paints
 * any buffered weather, and schedules a repeating alarm. Each alarm broadcast starts a network
 * request on a background thread. Its result comes back through finishAnalyticData into
 * updateB_E_G, which rebuilds all three widgets. The static oldCity set in onStartCommand is the
 * city that the receivers later use.
 */
package com.obbelix.narweather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obbelix.narweather.MyApplication;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AlermAct;
import com.obbelix.narweather.act.ReminderAct;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.net.BaseNetworkRequest;
import com.obbelix.narweather.utils.CityBean;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.widget.AppWidget_B2;
import com.obbelix.narweather.widget.AppWidget_E2;
import com.obbelix.narweather.widget.AppWidget_G2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Implements the request callbacks, so a BaseNetworkRequest built with this service reports parsed
 * weather back through finishAnalyticData.
 */
public class WidgetUpdateService2 extends Service implements BaseNetworkRequest.OnRefreshListener {
    /**
     * Durations are in milliseconds: 20 × 60 × 1000 = 1,200,000.
     */
    public static final long TWENTY_MINUTES = 1200000;
    /**
     * 2 × 3,600,000 = 7,200,000 ms.
     */
    public static final long TWO_HOURS = 7200000;
    /**
     * 3 × 3,600,000 = 10,800,000 ms.
     */
    public static final long THREE_HOURS = 10800000;
    /**
     * Turns the stored update period, which is kept in hours, into milliseconds for AlarmManager.
     */
    private static final long ONE_HOUR = 60*60*1000;
    /**
     * Static, so it is shared across instances. It is read from "city_pref"/"broadcastadress" in
     * onStartCommand, and while it is null the alarm receiver fetches nothing.
     */
    private static String oldCity;
    /**
     * Wall-clock milliseconds, taken once when the service is created.
     */
    private static long oldTime;
    /**
     * Obtained lazily on the first call to startAlarmUpdateTime and reused after that.
     */
    private AlarmManager am;
    /**
     * Period in ms, worked out in onStartCommand as stored hours × ONE_HOUR.
     */
    private long periodTime;
    private Timer timer;
    /**
     * Binder handed out by onBind; it is created in onCreate, before any client can bind.
     */
    private LocalServiceInter localServiceInter;
    /**
     * Created once in onCreate and used both for the first bind in onStartCommand and for
     * re-binding after a disconnect.
     */
    private MyServiceConnection mConnection;
    /**
     * Shared client taken from MyApplication in onCreate; it must already exist there, or
     * setLocOption fails.
     */
    LocationClient mLocationClient;
    /**
     * Only logs the fix it receives; it does not pass the fix to isProvinceCityOrDistrict.
     */
    public BDLocationListener myListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            Log.i("54321", "onReceiveLocation: listener");
            Log.i("alarm", "onReceiveLocation: "+bdLocation.getCity());
        }

    };

    /**
     * Handles "widget_setting_update_widget_click": the "widget_click" extra chooses what tapping
     * any of the three widgets does.
     */
    BroadcastReceiver widgetClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String widget_click = intent.getStringExtra("widget_click");

            RemoteViews remote_B = new RemoteViews(getPackageName(), R.layout.widget_b_layout);
            RemoteViews remote_E = new RemoteViews(getPackageName(), R.layout.widget_e_layout);
            RemoteViews remote_G = new RemoteViews(getPackageName(), R.layout.widget_g_layout);

            // With no extra, the widgets keep their current click action and the views built above
            // are dropped.
            if (widget_click == null) {
                return;
            }
            // "popup_reminder" opens the reminder screen; any other value launches the app.
            if (widget_click.equals("popup_reminder")) {
                regeistReminderClick(remote_B, R.id.widget_b_layout, oldCity);
                regeistReminderClick(remote_E, R.id.widget_e_layout, oldCity);
                regeistReminderClick(remote_G, R.id.widget_g_weather_layout, oldCity);
            } else {
                registerWidgetAppClick(remote_B, R.id.widget_b_layout, oldCity);
                registerWidgetAppClick(remote_E, R.id.widget_e_layout, oldCity);
                registerWidgetAppClick(remote_G, R.id.widget_g_weather_layout, oldCity);
            }
            // partiallyUpdateAppWidget merges only the new click action into each placed instance,
            // so temperature, text and icons already shown stay as they are.
            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(getApplicationContext());
            ComponentName componentName_B=new ComponentName(getApplicationContext(), AppWidget_B2.class);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_B),remote_B);

            ComponentName componentName_E=new ComponentName(getApplicationContext(),AppWidget_E2.class);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_E),remote_E);

            ComponentName componentName_G=new ComponentName(getApplicationContext(),AppWidget_G2.class);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_G),remote_G);
        }
    };

    /**
     * Converts a transparency percentage into a background alpha, for example 30 → (100 − 30) ×
     * 255 / 100 = 17850 / 100 = 178 in integer division. A missing extra counts as 0 and gives
     * 255, which is fully opaque.
     */
    BroadcastReceiver transparentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //透明度百分比换成背景的alpha
            changeTransparent((100 - intent.getIntExtra("transparent", 0)) * 255 / 100);
        }
    };

    /**
     * 采集一下位置上的数据，省，市，区
     *
     * @param bdLocation
     */


    public void isProvinceCityOrDistrict(BDLocation bdLocation) {
        // Ends as the most specific known name that matches the fix (district, then city, then
        // province), or null if none matches.
        String broadcastAddress = null;
        // Known places, each with a province, city and district, which the fix is compared
        // against.
        List<CityBean.CBean> cityList = CityBean.getInstance(getApplicationContext()).getAllCity();
        Log.i("54321", "lcoation: "+bdLocation.getCity());
        //只处理定位成功的结果
        if (bdLocation.getLocType() == BDLocation.TypeGpsLocation ||
                bdLocation.getLocType() == BDLocation.TypeCacheLocation ||
                bdLocation.getLocType() == BDLocation.TypeOffLineLocation ||
                bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {

            // These fields are read only when the fix type is GPS, cache, offline or network; any
            // other type leaves broadcastAddress null.
            String lProvince = bdLocation.getProvince();
            String lCity = bdLocation.getCity();
            String lDistrict = bdLocation.getDistrict();

            // Each part is normalised the same way as widget locations, so its suffix form matches
            // the city list entries.
            if (!TextUtils.isEmpty(lProvince)) {
                lProvince = clearLocation(lProvince);//将省统一命名方式
            }

            if (!TextUtils.isEmpty(lCity)) {
                lCity = clearLocation(lCity);//将市统一命名方式
            }
            if (!TextUtils.isEmpty(lDistrict)) {
                lDistrict = clearLocation(lDistrict);//将县统一命名方式
            }

            // First pass: province, city and district must all be non-empty and equal. The first
            // matching entry wins and yields its district.
            for (CityBean.CBean city:cityList){
                if (!TextUtils.isEmpty(lProvince) && lProvince.equals(city.province) && !TextUtils.isEmpty(lCity) && lCity.equals(city.city) && !TextUtils.isEmpty(lDistrict) && lDistrict.equals(city.district)){
                    broadcastAddress = city.district;
                    break;
                }
            }

            // Second pass runs only if no district matched: province and city must match, and the
            // city name is taken.
            if (TextUtils.isEmpty(broadcastAddress)){//市
                for (CityBean.CBean city:cityList){
                    if (!TextUtils.isEmpty(lProvince) && lProvince.equals(city.province) && !TextUtils.isEmpty(lCity) && lCity.equals(city.city)){
                        broadcastAddress = city.city;
                        break;
                    }
                }
            }
            // Last pass matches on province alone. If this also fails, broadcastAddress stays
            // null.
            if (TextUtils.isEmpty(broadcastAddress)){
                for (CityBean.CBean city:cityList){
                    if (!TextUtils.isEmpty(lProvince) && lProvince.equals(city.province)){
                        broadcastAddress = city.province;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Returns the AIDL stub, so the partner service that binds here gets a live binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return localServiceInter;
    }

    /**
     * 24-hour clock, for example 14:05. It is used only by the clock loop, which runs on the
     * main-thread handler, so the formatter is not shared across threads.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
    public String formatTime() {
        return sdf1.format(new Date());
    }

    /**
     * Each receiver registered here has a matching unregisterReceiver call in onDestroy. Adding a
     * receiver needs both calls, or destroy leaks it or throws.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter("widget_setting_update_period");
        registerReceiver(updateReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("widget_setting_update_widget_click");
        registerReceiver(widgetClickReceiver, intentFilter2);//切换小部件点击方式
        IntentFilter intentFilter5 = new IntentFilter("widget_setting_update_transparent");
        registerReceiver(transparentReceiver, intentFilter5);//小部件透明度
        IntentFilter intentFilter3 = new IntentFilter("WIDGET_G_TIMER");
        registerReceiver(timerReceiver, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter("WIDGET_UPDATE_PERIOD");
        registerReceiver(alarmPeriodChange, intentFilter4);

        Date now = new Date(System.currentTimeMillis());
        oldTime = now.getTime();
        Log.i("time", "onCreate: " + oldTime);

        // Asking for the address makes the fixes carry province, city and district, which
        // isProvinceCityOrDistrict compares.
        mLocationClient = MyApplication.mLocationClient;
        LocationClientOption option=new LocationClientOption();
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);
        localServiceInter = new LocalServiceInter();

        // The null check keeps a single connection object, so unbindService in onDestroy and the
        // rebind in onServiceDisconnected use the same instance that was bound.
        if (mConnection == null) {
            mConnection = new MyServiceConnection();
        }
    }

    /**
     * AIDL stub exposed through onBind; its only call returns the fixed string "Localprocess".
     */
    class LocalServiceInter extends IMyAidlInterface.Stub {
        @Override
        public String getProcessName() throws RemoteException {
            return "Localprocess";
        }
    }

    /**
     * Calling startService on a running service delivers another onStartCommand. That rebuilds the
     * widgets from preferences and buffered data under the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //配置变化时重新启动一次本服务
        startService(new Intent(getApplicationContext(), WidgetUpdateService2.class));
    }

    /**
     * Runs on every start, including the restart from onConfigurationChanged and the system
     * restart that START_STICKY allows.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Binding with BIND_IMPORTANT ties the partner service to this one. MyServiceConnection
        // brings it back if its process dies.
        Intent remoteService = new Intent(getApplicationContext(), WidgetRemoteService.class);
        bindService(remoteService, mConnection, Context.BIND_IMPORTANT);

        // Clock loop: each run repaints the G time and date and then posts itself again 1000 ms
        // later. It stops only when onDestroy clears mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                RemoteViews remote_G = new RemoteViews(getPackageName(), R.layout.widget_g_layout);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

                ComponentName componentName_G = new ComponentName(getApplicationContext(), AppWidget_G2.class);
                remote_G.setTextViewText(R.id.widget_g_time, formatTime());
                remote_G.setTextViewText(R.id.widget_g_mouth, formatMonth());
                Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                // Request code 4 keeps this PendingIntent apart from the reminder (10) and
                // app-launch (1) ones. setTimeClick builds the same one.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 4, intent, 0);
                remote_G.setOnClickPendingIntent(R.id.widget_g_time, pendingIntent);

                // A partial update touches only the time, date and time-click fields, leaving the
                // weather fields set by updateB_E_G.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_G), remote_G);
                mHandler.postDelayed(this, 1000);
            }
        });

        // Stored in hours with a default of 1, which gives 3,600,000 ms; a stored 3 gives
        // 10,800,000 ms.
        SharedPreferences sharedPreferences = getSharedPreferences("update", Context.MODE_PRIVATE);
        periodTime = sharedPreferences.getLong("update_period", 1) * ONE_HOUR;

        SharedPreferences location = getSharedPreferences("city_pref", Context.MODE_PRIVATE);
        oldCity = location.getString("broadcastadress", null);
        Log.i("oldCity", "onStartCommand: " + oldCity);

        if (oldCity != null) {
            // The request is built here only to read its buffered bean under "BEAN", so the
            // widgets show cached weather before any network call.
            BaseNetworkRequest request = new BaseNetworkRequest(getApplicationContext(), oldCity, this);
            MyCityBean bean = request.getmBufferedBean2().get("BEAN");
            // Buffered weather is painted only when the bean is marked default.
            if (bean != null && bean.mDefault) {
                updateB_E_G(bean);
            }
        }

        // Without a network connection no alarm is scheduled on this start, so periodic refresh
        // begins only on a later start or a period-change broadcast.
        if (MUtils.isNetworkConnected(getApplicationContext())) {
            startAlarmUpdateTime(periodTime);
        }
        return START_STICKY;
    }

    /**
     * Created during construction on the main thread, so posted runnables run there and can update
     * widgets.
     */
    Handler mHandler = new Handler();

    /**
     * Uses updateAppWidget, which replaces each widget's whole view. Click actions are therefore
     * set again here, and G's time and date show again only on the clock loop's next tick, up to a
     * second later.
     */
    private void updateB_E_G(MyCityBean bean) {
        String mTemperatureNumber = bean.mTemperatureNumber;
        String mTemperatureDescription = bean.mTemperatureDescription;
        List<MyCityBean.WeekData> mWeekDatas = bean.mWeekDatas;
        int mAirQualityNumber = bean.mAirQualityNumber;
        String mAirQualityText = bean.mAirQualityText;
        int mIcon = bean.mIcon;
        String cityTemp = bean.getLocation();
        Log.i("oldCity", "updateB_E_G: "+cityTemp);
        // The trailing unit suffix is stripped so the shown city and the click extra use the
        // normalised name.
        String location = clearLocation(cityTemp);

        String moon = bean.moon;
        String week = bean.week;

        RemoteViews remote_G = new RemoteViews(getPackageName(), R.layout.widget_g_layout);
        RemoteViews remote_B = new RemoteViews(getPackageName(), R.layout.widget_b_layout);
        RemoteViews remote_E = new RemoteViews(getPackageName(), R.layout.widget_e_layout);

        remote_B.setTextViewText(R.id.widget_b_temp, mTemperatureNumber);//温度
        remote_B.setTextViewText(R.id.widget_b_weather, mTemperatureDescription);//天气描述
        remote_B.setImageViewResource(R.id.widget_b_image, mIcon);//icon
        registClickEvent(remote_B, R.id.widget_b_layout, location);

        remote_E.setTextViewText(R.id.widget_e_temp, mTemperatureNumber);//温度
        remote_E.setTextViewText(R.id.widget_e_weather, mTemperatureDescription);//天气描述
        remote_E.setImageViewResource(R.id.widget_e_image, mIcon);//icon
        remote_E.setTextViewText(R.id.widget_e_city, location);//城市
        remote_E.setTextViewText(R.id.widget_e_city, location);//城市
        // Air-quality number with a separator, for example 75 → "75 · ", followed by the text
        // label.
        remote_E.setTextViewText(R.id.widget_e_polute_num, mAirQualityNumber+" · ");//污染指数
        remote_E.setTextViewText(R.id.widget_e_polute_sit, mAirQualityText);//污染情况
        // getRangeTemp picks today's low and high from the weekly list.
        remote_E.setTextViewText(R.id.widget_e_temp_range, getRangeTemp(bean));//温度区间
        registClickEvent(remote_E, R.id.widget_e_layout, location);

        // The G layout reuses the widget_e_* view ids for its weather block.
        remote_G.setTextViewText(R.id.widget_e_temp, mTemperatureNumber);//温度
        remote_G.setTextViewText(R.id.widget_e_weather, mTemperatureDescription);//天气描述
        remote_G.setImageViewResource(R.id.widget_e_image, mIcon);//icon
        remote_G.setTextViewText(R.id.widget_e_city, location);//城市
        remote_G.setTextViewText(R.id.widget_e_polute_num, mAirQualityNumber+" · ");//污染指数
        remote_G.setTextViewText(R.id.widget_e_polute_sit, mAirQualityText);//污染情况
        remote_G.setTextViewText(R.id.widget_e_temp_range, getRangeTemp(bean));//温度区间

        remote_G.setTextViewText(R.id.widget_g_mouth_china, moon);//月
        // Week arrives as "0" to "6" and is turned into a Chinese weekday label.
        remote_G.setTextViewText(R.id.widget_g_week, formatWeek(week));//周

        registClickEvent(remote_G, R.id.widget_g_weather_layout, location);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        ComponentName componentName_G = new ComponentName(getApplicationContext(), AppWidget_G2.class);
        appWidgetManager.updateAppWidget(componentName_G, remote_G);

        ComponentName componentName_B = new ComponentName(getApplicationContext(), AppWidget_B2.class);
        appWidgetManager.updateAppWidget(componentName_B, remote_B);

        ComponentName componentName_E = new ComponentName(getApplicationContext(), AppWidget_E2.class);
        appWidgetManager.updateAppWidget(componentName_E, remote_E);

        Log.i("54321", "updateB_E_G: 执行了吗的方法");
    }

    /**
     * Only widget B gets the new background. Alpha must be 0 to 255 so that "%02x" gives exactly
     * two hex digits, for example 178 → "b2" → "#b2000000", black at that opacity.
     */
    public void changeTransparent(int alpha) {
        RemoteViews remote_B = new RemoteViews(getPackageName(), R.layout.widget_b_layout);
        String value = String.format("%02x", alpha);
        Log.i("alpha", "changeTransparent: " + value);
        // setInt calls setBackgroundColor on the root view by name, since RemoteViews cannot reach
        // the view directly.
        remote_B.setInt(R.id.widget_b_layout, "setBackgroundColor", Color.parseColor("#" + value + "000000"));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName_B = new ComponentName(getApplicationContext(), AppWidget_B2.class);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_B), remote_B);
    }

    /**
     * The action and request code 0 are the same on every call, so FLAG_UPDATE_CURRENT returns the
     * same PendingIntent and the new schedule replaces the old one instead of adding a second
     * alarm.
     */
    private void startAlarmUpdateTime(long periodTime) {
        //开启定时器，定时更新天气信息
        Intent intent = new Intent("WIDGET_UPDATE_PERIOD");
        PendingIntent sendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am == null) {
            am = (AlarmManager) getApplication().getSystemService(ALARM_SERVICE);
        }
        // The first trigger is now, so a refresh happens at once. The inexact repeat lets the
        // system batch wakeups near each period.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), periodTime, sendIntent);
    }

    /**
     * Assigned on the alarm receiver's background thread for each refresh.
     */
    BaseNetworkRequest request;

    /**
     * Required by the listener interface; nothing happens when a request starts.
     */
    @Override
    public void startRequest(String location) {

    }

    /**
     * Receives the parsed bean from a BaseNetworkRequest. A null bean leaves the widgets
     * unchanged.
     */
    @Override
    public void finishAnalyticData(String json, MyCityBean bean) {
        if (bean != null) {
            updateB_E_G(bean);
        }
    }

    /**
     * Receives the repeating "WIDGET_UPDATE_PERIOD" alarm. The request runs on a new thread
     * because receivers run on the main thread.
     */
    BroadcastReceiver alarmPeriodChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("alarm", "onReceive: start 执行");
            if (oldCity != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("alarm", "onReceive: 直接从oldcity去拿数据了");
                        // oldCity is read when the thread runs, so a change made in onStartCommand
                        // in the meantime is picked up.
                        request = new BaseNetworkRequest(getApplicationContext(), oldCity, WidgetUpdateService2.this);
                        request.startRequest(oldCity);//获取数据
                    }
                }).start();
            }
        }
    };

    /**
     * Attaches the same alarm-list PendingIntent as the clock loop, request code 4, to G's time
     * field.
     */
    public void setTimeClick() {
        RemoteViews remote_G = new RemoteViews(getPackageName(), R.layout.widget_g_layout);
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 4, intent, 0);
        remote_G.setOnClickPendingIntent(R.id.widget_g_time, pendingIntent);//闹铃

        ComponentName componentName_G = new ComponentName(getApplicationContext(), AppWidget_G2.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName_G), remote_G);
    }

    /**
     * Scans every entry, so the last day matching today wins. With no match it falls back to index
     * 0, and it needs at least one entry or get(0) throws. Example output: "-2 ~ 7°".
     */
    public String getRangeTemp(MyCityBean cityBean) {
        List<MyCityBean.WeekData> mWeekDatas = cityBean.mWeekDatas;
        int today = 0;
        for (int i = 0; i < mWeekDatas.size(); i++) {
            if (mWeekDatas.get(i).mWeekRes == MUtils.getTodayWeek()) {
                //筛选出今天的天气信息
                today = i;
            }
        }
        int mLTemperature = cityBean.mWeekDatas.get(today).mLTemperature;
        int mHTemperature = cityBean.mWeekDatas.get(today).mHTemperature;

        return mLTemperature + " ~ " + mHTemperature + "°";
    }

    /**
     * Takes the period in milliseconds straight from the extra, with TWENTY_MINUTES when it is
     * missing. Zero or negative values leave the current alarm alone.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long update_time = intent.getLongExtra("update_period", TWENTY_MINUTES);
            if (update_time > 0) {
                startAlarmUpdateTime(update_time);
            }
        }
    };

    /**
     * Chooses the click action from the "update" preferences, defaulting to "popup_reminder" just
     * like widgetClickReceiver.
     */
    private void registClickEvent(RemoteViews remote_views, int layout, String bAddress) {
        SharedPreferences sharedPreferences = getSharedPreferences("update", Context.MODE_PRIVATE);
        String widget_click = sharedPreferences.getString("widget_click", "popup_reminder");
        if (widget_click.equals("popup_reminder")) {
            regeistReminderClick(remote_views, layout, bAddress);
        } else {
            registerWidgetAppClick(remote_views, layout, bAddress);
        }
    }

    /**
     * Request code 10 with FLAG_UPDATE_CURRENT means all three widgets share one PendingIntent,
     * and the city extra from the latest call replaces earlier ones.
     */
    private void regeistReminderClick(RemoteViews remote_views, int click_id, String bAddress) {
        Log.i("oldCity", "regeistReminderClick: " + bAddress);
        Intent intent = new Intent(getApplicationContext(), AlermAct.class);
        intent.putExtra("city", bAddress);
        intent.putExtra("FROM_WIDGET", true);
        intent.putExtra("which", ReminderAct.WHICH_MORNING);
        // NEW_TASK is needed because the activity is started from a widget, outside any activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PendingIntent alermPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                10,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remote_views.setOnClickPendingIntent(click_id, alermPendingIntent);
    }

    /**
     * Opens the app's launcher activity. Request code 1 keeps it apart from the reminder and clock
     * intents.
     */
    private void registerWidgetAppClick(RemoteViews remote_views, int click_id, String bAddress) {
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent mainPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),//上下文
                    1,//请求码
                    i,//意图
                    0);//Flag;
            remote_views.setOnClickPendingIntent(click_id, mainPendingIntent);
        } catch (Exception e) {
            Toast.makeText(this, "没有安装", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes exactly one trailing character when the name ends with any of the five unit suffixes
     * from resources. Empty or null input is returned unchanged.
     */
    private String clearLocation(String string) {
        if (!TextUtils.isEmpty(string)) {
            String province = this.getString(R.string.city_province);
            String city = this.getString(R.string.city_city);
            String district1 = this.getString(R.string.city_district1);
            String district2 = this.getString(R.string.city_district2);
            String district3 = this.getString(R.string.city_district3);
            if (string.endsWith(province) || string.endsWith(city) || string.endsWith(district1) || string.endsWith(district2) || string.endsWith(district3)) {
                string = string.substring(0, (string.length() - 1));
            }
        }
        return string;
    }

    /**
     * Registered for "WIDGET_G_TIMER" but does nothing when a broadcast arrives.
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * "0" maps to Sunday and "1" to "6" map to Monday through Saturday, so "3" → 周三. Other strings
     * come back unchanged, and null throws on equals.
     */
    public String formatWeek(String week) {
        if (week.equals("1")) {
            week = "周一";
        } else if (week.equals("2")) {
            week = "周二";
        } else if (week.equals("3")) {
            week = "周三";
        } else if (week.equals("4")) {
            week = "周四";
        } else if (week.equals("5")) {
            week = "周五";
        } else if (week.equals("6")) {
            week = "周六";
        } else if (week.equals("0")) {
            week = "周日";
        }
        return week;
    }

    /**
     * The year with "年" takes the first five characters, so stripYear drops them and leaves month
     * and day.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");
    public String formatMonth() {
        String mounth_day = sdf2.format(new Date());
        return stripYear(mounth_day);
    }

    private String stripYear(String s) {
        return s.substring(5);
    }

    /**
     * Unregisters each of the five receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("henping", "onDestroy: destroy");
        unregisterReceiver(updateReceiver);
        unregisterReceiver(widgetClickReceiver);
        unregisterReceiver(transparentReceiver);
        unregisterReceiver(timerReceiver);
        unregisterReceiver(alarmPeriodChange);
        // The clock loop, the partner binding and the location listener end with the service.
        mHandler.removeCallbacksAndMessages(null);
        unbindService(mConnection);
        mLocationClient.unRegisterLocationListener(myListener);
    }

    /**
     * If the partner process dies, the service is started again and bound again with the same
     * connection.
     */
    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("fufufu", "o2nServiceConnected: 连上了");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            startService(new Intent(WidgetUpdateService2.this, WidgetRemoteService.class));
            bindService(new Intent(WidgetUpdateService2.this, WidgetRemoteService.class),mConnection,Context.BIND_IMPORTANT);
        }

    }
}
