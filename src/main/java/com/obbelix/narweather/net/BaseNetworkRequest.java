/*
 * Fetches current weather and forecast JSON for a city over HTTP on background threads, parses it
 * into a MyCityBean and reports progress to listeners registered per location. startRequest calls
 * request and then analytic, and analytic hands the forecast array to localAnalytic. localAnalytic
 * may call requestHistory to save two past days into a SharedPreferences file named after the
 * city, then reads them back through getHistoryFromSP. Context, the two databases and the result
 * caches are static, so every instance shares them, while listeners belong to one instance. An
 * instance must be built before any static parsing runs, because only the constructor sets the
 * context and databases.
 */
package com.obbelix.narweather.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.Constant;
import com.obbelix.narweather.utils.MUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BaseNetworkRequest {

    /**
     * Base address of the current-weather query; it already ends with '?', so request appends the
     * url-encoded cityname and key parameters directly.
     */
    private static final String WEATHER_URI = "http://op.juhe.cn/onebox/weather/query?";
    public static final String WEATHER_APPKEY = "YOUR_JUHE_APP_KEY";

    /**
     * Base address of the past-days query; requestHistory appends its own '?' followed by cityname
     * and cityid.
     */
    private static final String HISTORY_URI = "http://apis.baidu.com/apistore/weatherservice/recentweathers";

    private static Context mContext;

    private static SettingsProperty mSettingsDB;
    private static UserProperty mUserDB;

    /**
     * Suggestion text from the history response, keyed by location; filled by requestHistory and
     * exposed live through getmBaidu. Being a ConcurrentHashMap, it rejects null keys and values.
     */
    private static Map<String, String> mBaidu = new ConcurrentHashMap<>();

    /**
     * Beans parsed by runAnalytic from stored JSON, keyed by each bean's location; written on the
     * worker thread and read live through getPreLoadingData.
     */
    private static Map<String, MyCityBean> mBufferedBean = new ConcurrentHashMap<>();
    /**
     * Holds only the key "BEAN", overwritten by every completed localAnalytic, so it keeps the
     * last city parsed by any thread.
     */
    private static Map<String, MyCityBean> mBufferedBean2 = new ConcurrentHashMap<>();
    /**
     * Per-instance listeners, one per location; a second put for the same location replaces the
     * first, and null keys or listeners throw because the map is a ConcurrentHashMap.
     */
    private Map<String,OnRefreshListener> mListener = new ConcurrentHashMap<String,OnRefreshListener>();

    /**
     * Returns the shared map itself, so callers see suggestions added later by any thread.
     */
    public static Map<String, String> getmBaidu() {
        return mBaidu;
    }

    /**
     * Both callbacks run on the worker thread started by startRequest, not on the caller's thread:
     * startRequest comes first, then finishAnalyticData with the raw body and the parsed bean,
     * either of which may be null when the request or parsing fails.
     */
    public interface OnRefreshListener {
        public void startRequest(String location);

        public void finishAnalyticData(String json, MyCityBean bean);
    }

    /**
     * mContext, the application context, is overwritten by each new instance and used by the
     * static parsing methods. The databases are created once from the application context. A
     * listener is registered only when both location and listener are non-null.
     */
    public BaseNetworkRequest(Context context, String location,
                              OnRefreshListener listener) {
        mContext = context.getApplicationContext();
        if (location != null && listener != null) {
            Log.i("info","执行！！！！");
            mListener.put(location, listener);
        }

        if (mUserDB == null) {
            mUserDB = UserProperty.getInstance(context.getApplicationContext());
        }

        if (mSettingsDB == null) {
            mSettingsDB = SettingsProperty.getInstance(context
                    .getApplicationContext());
        }
    }

    //注册刷新监听
    public void setOnRefreshListener(String location,
                                     OnRefreshListener listener) {
        // Replaces any listener already stored for this location; listeners on other locations are
        // untouched.
        mListener.put(location, listener);
    }

    //移除刷新监听
    public void removeOnRefreshListener(String location) {
        // After removal, a request for this location still runs but notifies no listener of this
        // instance.
        mListener.remove(location);
    }

    //执行热缓冲解析数据

    public void runAnalytic() {
        // Runs on a new thread and returns at once, so getPreLoadingData may show an incomplete
        // map while the loop is still running. Each user with a non-empty location whose JSON is
        // stored in settings under that location is parsed by analytic, and null results are
        // skipped. Because analytic goes through localAnalytic, this pass can also make the
        // history network request and rewrite each city's SharedPreferences file.
        new Thread() {
            @Override
            public void run() {
                List<MyUserBean> userlist = mUserDB.queryAllUsers();
                for (MyUserBean bean : userlist) {
                    if (!TextUtils.isEmpty(bean.getLocation())) {
                        String json = mSettingsDB.getStringProperties(bean.getLocation(), "");
                        if (!TextUtils.isEmpty(json)) {
                            MyCityBean city = analytic(bean.getLocation(), json);
                            if (city != null) {
                                mBufferedBean.put(city.getLocation(), city);
                            }
                        }
                    }
                }
            }
        }.start();
    }
    //获取 预加载数据
    public Map<String, MyCityBean> getPreLoadingData() {
        // Returns the live shared map, which runAnalytic may still be filling.
        return mBufferedBean;
    }

    //开始请求网络//开启线程
    public void startRequest(final String location) {
        Log.i("info","请求网络！！！！！！！！！");
        // Everything below, including both listener callbacks, runs off the caller's thread;
        // location must be non-null, or the first equals throws inside the thread.
        new Thread() {//开启线程
            @Override
            public void run() {
                for (String l : mListener.keySet()) {
                    if (location.equals(l)) {
                        // Only the listener registered under exactly this location is told, and it
                        // is told before the blocking request starts.
                        mListener.get(l).startRequest(location);//起始状态
                    }
                }
                // Blocks for up to the 10-second connect and read timeouts; yields null for "Self"
                // or on I/O failure, and analytic then logs and returns null.
                String json = request(location);
                Log.i("json","First request: "+json);
                MyCityBean city = analytic(location, json);
                for (String l : mListener.keySet()) {//更改状态
                    if (location.equals(l)) {
                        // Reached even when the request or parsing failed, so the listener then
                        // gets null values rather than no call.
                        mListener.get(l).finishAnalyticData(json, city);
                    }
                }
                // Set after the listeners return, whether or not parsing succeeded.
                Constant.isShow=true;
            }
        }.start();
    }

    //请求网络
    public String request(String location) {
        // The location "Self" never reaches the network and yields null.
        if (location.equals("Self")) {
            return null;
        } else {
            HttpURLConnection con = null;
            BufferedReader br = null;
            try {
                StringBuffer sb = new StringBuffer();
                Map<String, Object> map = new HashMap<>();

                map.put("cityname", location);
                // urlencode joins the two parameters in HashMap iteration order, so their order in
                // the query string is not fixed.
                map.put("key", WEATHER_APPKEY);

                // MUtils.server receives the complete URL before it is opened.
                String requestUrl = MUtils.server(WEATHER_URI + urlencode(map));

                URL u = new URL(requestUrl);
                MUtils.logD(getClass(), "Request: " + u.toString());
                con = (HttpURLConnection) u.openConnection();

                con.setRequestMethod("GET");
                con.setRequestProperty(
                        "User-agent",
                        "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36");
                con.setUseCaches(false);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                // Redirect responses are not followed to another address; the body of the first
                // response is what gets read.
                con.setInstanceFollowRedirects(false);

                con.connect();

                InputStream is = con.getInputStream();
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                // readLine strips line breaks, so the returned body is all lines joined with
                // nothing between them.
                while ((line = br.readLine()) != null) {//分行读取
                    sb.append(line);
                }

                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both success and failure; on success the returned string is already
                // built before the reader and connection are released.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Produces key=value pairs each followed by '&', with only the values encoded as UTF-8. For
     * cityname "a b" and key "k" it gives "cityname=a+b&key=k&" or the reverse order, always
     * ending in a trailing '&'.
     */
    private static String urlencode(Map<String, ?> data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            try {
                sb.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode("" + entry.getValue(), "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Fetches past-day records for a city and saves those matching two dates derived from
     * realyData into the city's SharedPreferences file. Returns false for "Self", when both
     * derived dates are empty, or on any exception, and true once parsing completes even if no
     * entry matched.
     */
    private static boolean requestHistory(String realyData, final String location,
                                          String cityId) {
        if (location.equals("Self")) {
            return false;
        } else {
            BufferedReader in = null;
            StringBuffer sbf = new StringBuffer();
            String httpUrl = MUtils.server(HISTORY_URI + "?cityname=" + location + "&cityid=" + cityId);
            try {
                URL url = new URL(httpUrl);
                MUtils.logD(BaseNetworkRequest.class, "History URL: " + url.toString());
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setRequestMethod("GET");

                // The API key travels as a request header, not as a query parameter.
                connection.setRequestProperty("apikey",
                        "YOUR_BAIDU_API_KEY");

                connection.connect();
                InputStream is = connection.getInputStream();
                in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String strRead = null;
                while ((strRead = in.readLine()) != null) {
                    sbf.append(strRead);
                }
                MUtils.logD(BaseNetworkRequest.class, "History: " + sbf.toString());
                // Expects retData.history to be an array of objects with date, hightemp, lowtemp
                // and type; a missing field throws into the catch below and the method returns
                // false.
                JSONArray array = new JSONObject(sbf.toString()).getJSONObject("retData").getJSONArray("history");

                //得到建议
                 JSONObject jsonObject= new JSONObject(sbf.toString()).getJSONObject("retData").getJSONObject("today");
                JSONArray index=jsonObject.getJSONArray("index");
                // The suggestion is the "index" field of the last element of today's index array;
                // an empty array makes the position -1, which throws and ends the method with
                // false.
                String suggest = index.getJSONObject(index.length() - 1).getString("index");

                // mBaidu keeps each city's latest suggestion under its location. It is written
                // before the date check, so it stays set even when the method then returns false.
                mBaidu.put(location,suggest);//保存建议
                Log.i("array","requestHistory: "+array);

                // Offsets 1 and 2 from realyData; getHistoryFromSP and localAnalytic compute the
                // same two keys, so what is stored here is what they later look up.
                String history1 = MUtils.getHistoryDate(realyData, 1);
                String history2 = MUtils.getHistoryDate(realyData, 2);

                if (TextUtils.isEmpty(history1) && TextUtils.isEmpty(history2)) {
                    return false;
                }

                JSONObject entry;
                for (int i = 0; i < array.length(); i++) {
                    entry = array.getJSONObject(i);
                    String data = entry.getString("date");
                    MUtils.logD(BaseNetworkRequest.class, i + ": " + data
                            + ", today: " + realyData);
                    // Each match is stored as "hightemp@lowtemp@type", the three-part layout that
                    // getWeekDateFromSharedPre splits and that localAnalytic also writes for its
                    // first forecast day.
                    if (history1.equals(data) || history2.equals(data)) {
                        StringBuffer sb = new StringBuffer();

                        sb.append(entry.getString("hightemp"));
                        sb.append("@");
                        sb.append(entry.getString("lowtemp"));
                        sb.append("@");
                        sb.append(entry.getString("type"));

                        MUtils.logD(BaseNetworkRequest.class, location
                                + " Put history: " + data + ", " + sb.toString());

                        // The preferences file is named after the location and keyed by date;
                        // commit writes synchronously on this thread.
                        mContext.getSharedPreferences(location,
                                Context.MODE_PRIVATE).edit()
                                .putString(data, sb.toString()).commit();
                    }
                }
                return true;
            } catch (Exception e) {
                MUtils.logE(
                        BaseNetworkRequest.class,
                        "Exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    MUtils.logE(BaseNetworkRequest.class,
                            "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Keeps only the entries for realTime and the two derived past dates: it clears the city's
     * file and writes back those that exist, so older dates are dropped on each call. The returned
     * map holds both past dates when both are stored. When only the offset-1 date is stored, the
     * offset-2 day is built from a fixed value; otherwise the map is empty. Today's entry stays in
     * the file but is never returned.
     */
    private static Map<String, MyCityBean.WeekData> getHistoryFromSP(String location,
                                                                     String realTime) {
        Map<String, MyCityBean.WeekData> map = new HashMap<>();
        SharedPreferences sp = mContext.getSharedPreferences(location,
                Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();

        String todayDate = realTime;
        String today = null;
        String historyDate1 = MUtils.getHistoryDate(realTime, 1);
        String history1 = null;

        String historyDate2 = MUtils.getHistoryDate(realTime, 2);
        String history2 = null;

        // Each key matches at most one date; if realTime equals a derived date, the history branch
        // wins.
        for (String time : all.keySet()) {
            if (time.equals(historyDate1)) {
                history1 = all.get(time).toString();
            } else if (time.equals(historyDate2)) {
                history2 = all.get(time).toString();
            } else if (time.equals(todayDate)) {
                today = all.get(time).toString();
            }
        }

        // Clears and rewrites with separate commits, so for a moment the file is empty; the values
        // to keep were already copied into locals above.
        sp.edit().clear().commit();

        if (!TextUtils.isEmpty(today)) {
            sp.edit().putString(todayDate, today).commit();
        }

        if (!TextUtils.isEmpty(history1)) {
            sp.edit().putString(historyDate1, history1).commit();
        }

        if (!TextUtils.isEmpty(history2)) {
            sp.edit().putString(historyDate2, history2).commit();
        }

        if (!TextUtils.isEmpty(history1) && !TextUtils.isEmpty(history2)) {
            MyCityBean.WeekData week1 = getWeekDateFromSharedPre(historyDate1,
                    history1);

            MyCityBean.WeekData week2 = getWeekDateFromSharedPre(historyDate2,
                    history2);

            map.put(historyDate1, week1);
            map.put(historyDate2, week2);
        } else if (!TextUtils.isEmpty(history1) && TextUtils.isEmpty(history2)) {
            MyCityBean.WeekData week1 = getWeekDateFromSharedPre(historyDate1,
                    history1);

            // The fixed string uses the same high@low@type layout, so it parses like a stored
            // value.
            MyCityBean.WeekData week2 = getWeekDateFromSharedPre(historyDate2,
                    "21℃@15℃@晴");

            map.put(historyDate1, week1);
            map.put(historyDate2, week2);
        }

        return map;
    }

    /**
     * Builds a WeekData from a stored "high@low@type" value, or returns null with a warning when
     * the value does not split into exactly three parts. The limit of 3 keeps any further '@'
     * inside the type part, so for "25@18@x@y" ss[2] is "x@y". For "25@18" only two parts appear
     * and the result is null, which the caller still puts into its map.
     */
    private static MyCityBean.WeekData getWeekDateFromSharedPre(String date, String value) {
        MyCityBean.WeekData data = null;
        String[] ss = value.split("@", 3);
        if (ss.length == 3) {
            data = new MyCityBean.WeekData();
            data.mWeekRes = MUtils.dateToWeek(date);
            data.mHTemperature = MUtils.getTemperature(ss[0]);
            data.mLTemperature = MUtils.getTemperature(ss[1]);
            // The type text is mapped once to a string resource id, and both the localized
            // description and the small icon come from that same mapping.
            data.mTemperatureDescription = mContext.getResources()
                    .getString(
                            MUtils.getWeatherStringFromAPIRes(mContext,
                                    ss[2]));
            MUtils.logD(BaseNetworkRequest.class, "History:   " + ss[2]
                    + " --->>> " + data.mTemperatureDescription);
            data.mTemperatureIcon = MUtils.getWeatherIconRes(MUtils
                    .getWeatherStringFromAPIRes(mContext, ss[2]), true);
        } else {
            MUtils.logW(BaseNetworkRequest.class, "Length error");
        }

        return data;
    }

    //解析数据
    public static MyCityBean analytic(String location, String json) {

        if (TextUtils.isEmpty(json)) {
            MUtils.logE(BaseNetworkRequest.class, "Json is null");
        } else {

            try {
                final MyCityBean cityBean = new MyCityBean(location);

                String centerCity = mSettingsDB.getStringProperties(
                        "settings_default_city", "");

                // The bean is marked default only when a default city is stored and equals this
                // location exactly.
                if (!TextUtils.isEmpty(centerCity)
                        && location.equals(centerCity)) {
                    cityBean.mDefault = true;
                } else {
                    cityBean.mDefault = false;
                }

                MyUserBean user = mUserDB.queryUser(location);

                if (user != null) {
                    cityBean.mNickName = user.mNickName;
                }


                JSONObject rootObject = new JSONObject(json);

                int code = rootObject.getInt("error_code");
                String reason = rootObject.getString("reason");

                // The three named codes and any other non-zero code are only logged; every
                // non-zero path falls through to return null.
                if (code == 207301) {
                    MUtils.logW(BaseNetworkRequest.class, "Error city name: "
                            + reason);
                } else if (code == 207302) {
                    MUtils.logW(BaseNetworkRequest.class,
                            "Can't query this city info: " + reason);
                } else if (code == 207303) {
                    MUtils.logW(BaseNetworkRequest.class, "Network error: "
                            + reason);
                } else if (code == 0) {//正常情况，做数据解析
                    Log.i("json", "analytic: " + json);
                    JSONObject dataObject = rootObject.getJSONObject("result").getJSONObject("data");
                    //获取当前的天气情况
                    JSONObject timeObject = dataObject.getJSONObject("realtime");

                    //提取生活指数信息
                    JSONObject lifeObject = dataObject.getJSONObject("life");

                    JSONObject infoObject = lifeObject.getJSONObject("info");

                    //湿度
                    JSONObject currWeather = timeObject.getJSONObject("weather");

                    //运动建议
                    JSONArray yundong = infoObject.getJSONArray("yundong");
                    //紫外线
                    JSONArray ziwaixian = infoObject.getJSONArray("ziwaixian");
                    //感冒
                    JSONArray ganmao = infoObject.getJSONArray("ganmao");
                    //洗车
                    JSONArray xiche = infoObject.getJSONArray("xiche");
                    //穿衣
                    JSONArray chuanyi = infoObject.getJSONArray("chuanyi");

                    cityBean.humidity = currWeather.getString("humidity");//湿度


                    // Only the first element of each life-index array is kept; an empty array
                    // throws and the whole parse returns null.
                    cityBean.ziwaixian = (String) ziwaixian.get(0);
                    cityBean.yundong = (String) yundong.get(0);
                    cityBean.ganmao = (String) ganmao.get(0);
                    cityBean.xiche = (String) xiche.get(0);
                    cityBean.chuanyi = (String) chuanyi.get(0);
                    //获取星期
                    cityBean.week = timeObject.getString("week");
                    //获取农历

                    cityBean.moon = timeObject.getString("moon");
                    String realyData = timeObject.getString("date");

                    cityBean.mCityId = timeObject.getString("city_code");
                    // Date and time from the realtime block are joined with a space before
                    // MUtils.calculationRefreshTime receives them.
                    cityBean.mRefreshTemperatureTime = MUtils.calculationRefreshTime(
                            mContext, realyData + " "
                                    + timeObject.getString("time"));

                    // The temperature text gets a degree sign appended, so "22" becomes "22°".
                    cityBean.mTemperatureNumber = currWeather
                            .getString("temperature")
                            + "°";

                    int res = MUtils.getWeatherStringFromAPIRes(
                            mContext, currWeather.getString("info"));

                    // When the condition text has no known mapping, the raw API text is kept
                    // instead of a localized string.
                    if (res == R.string.weather_unknow) {
                        cityBean.mTemperatureDescription = currWeather
                                .getString("info");
                    } else {
                        cityBean.mTemperatureDescription = mContext
                                .getResources().getString(res);
                    }

                    // Icons are looked up from the description just stored, passing it through the
                    // text-to-resource mapping again; mIcon uses the false flag and smallIcon the
                    // true flag.
                    cityBean.mIcon = MUtils.getWeatherIconRes(MUtils
                            .getWeatherStringFromAPIRes(mContext,
                                    cityBean.mTemperatureDescription), false);
                    cityBean.smallIcon = MUtils.getWeatherIconRes(MUtils
                            .getWeatherStringFromAPIRes(mContext,
                                    cityBean.mTemperatureDescription), true);
                    int icon = MUtils.getWeatherIconRes(
                            MUtils.getWeatherStringFromAPIRes(mContext,
                                    cityBean.mTemperatureDescription), true);

                    // The user row is updated only when a positive icon id came back and the
                    // location has a user record. This write happens before the forecast is
                    // parsed, so it persists even if localAnalytic later throws and the method
                    // returns null.
                    if (icon > 0 && user != null) {
                        user.mTemperature = cityBean.mTemperatureNumber;
                        user.mIcon = icon;
                        mUserDB.updateUser(user);
                    }

                    JSONObject currWind = timeObject.getJSONObject("wind");
                    // Wind power text goes through MUtils.getTemperature into mAirGradeNumber,
                    // while mAirGradeText is always the same fixed string resource.
                    cityBean.mAirGradeNumber = MUtils.getTemperature(currWind
                            .getString("power"));
                    cityBean.mAirGradeText = mContext.getResources()
                            .getString(R.string.i_am_great);

                    String pm25Json = dataObject.getString("pm25");

                    // pm25 is first read as a string to tell its shape; only the object form is
                    // parsed.
                    if (pm25Json.startsWith("{")) {
                        JSONObject pmObject = dataObject.getJSONObject("pm25").getJSONObject("pm25");
                        String curPmText = pmObject.getString("curPm");
                        // If curPm is not an integer, mAirQualityNumber keeps its earlier value,
                        // and the text below is still derived from it.
                        try {
                            cityBean.mAirQualityNumber = Integer.parseInt(curPmText);
                        } catch (Exception e) {
                            MUtils.logW(BaseNetworkRequest.class, e.getLocalizedMessage());
                        }

                        cityBean.mAirQualityText = mContext.getResources().getString(
                                MUtils.getAirQualityText(cityBean.mAirQualityNumber));
                    } else if (pm25Json.startsWith("[")) {

                    }

                    // The forecast array, the date and the partly filled bean go to localAnalytic;
                    // its result is returned, and any exception it throws lands in the catch
                    // below.
                    return localAnalytic(dataObject.getJSONArray("weather"), realyData, cityBean);
                } else {
                    MUtils.logW(BaseNetworkRequest.class, "Error: " + code
                            + ", Reason: " + reason);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Completes the bean with a day list: first the two stored past days, oldest first, then one
     * entry for each forecast item that has info. It may first fetch history over the network, and
     * it rewrites the city's file twice, once through getHistoryFromSP and once for the first
     * forecast day. It also replaces the bean's description with a combined text for today and
     * publishes the bean in mBufferedBean2.
     */
    private static MyCityBean localAnalytic(JSONArray array,
                                            String realyData, final MyCityBean cityBean)
            throws Exception {
            Log.i("info","array"+array.toString());
        // The history request is skipped only when settings hold a non-empty value under the
        // location, an '@' and the date.
        String history = mSettingsDB.getStringProperties(
                cityBean.getLocation() + "@" + realyData, "");
        if (TextUtils.isEmpty(history)) {
            boolean success = BaseNetworkRequest.requestHistory(realyData,
                    cityBean.getLocation(), cityBean.mCityId);
            // A failed history fetch is only logged; days stored by earlier runs can still be read
            // below.
            if (!success) {
                MUtils.logW(BaseNetworkRequest.class, "Request false ...");
            }
        } else {
            MUtils.logD(BaseNetworkRequest.class, "Hostory: " + history);
        }

        List<MyCityBean.WeekData> weekDatas = new ArrayList<>();
        String toady = MUtils.getHistoryDate(realyData, 0);
        String historyDate1 = MUtils.getHistoryDate(realyData, 1);
        String historyDate2 = MUtils.getHistoryDate(realyData, 2);

        Map<String, MyCityBean.WeekData> historyWeek = BaseNetworkRequest
                .getHistoryFromSP(cityBean.getLocation(), realyData);

        // getHistoryFromSP returns both past dates or neither, so this adds zero or two entries,
        // offset 2 first, so the list runs from the oldest past day into the forecast.
        if (historyWeek.size() > 0) {
            if (!TextUtils.isEmpty(historyDate2)
                    && historyWeek.containsKey(historyDate2)) {
                weekDatas.add(historyWeek.get(historyDate2));
            }

            if (!TextUtils.isEmpty(historyDate1)
                    && historyWeek.containsKey(historyDate1)) {
                weekDatas.add(historyWeek.get(historyDate1));
            }

        }
        MUtils.logD(BaseNetworkRequest.class, "Weeks length: "
                + array.length());
        //预报数据
        JSONObject info;
        for (int i = 0; i < array.length(); i++) {
            MyCityBean.WeekData week = new MyCityBean.WeekData();
            String date = array.getJSONObject(i).getString("date");

            JSONObject entry=  array.getJSONObject(i);
            //info 可能为空或 null，跳过
            Object infoValue=entry.get("info");
            // An info value that is empty or the text "null" adds no day, so the list can be
            // shorter than the array.
            if (TextUtils.isEmpty(infoValue.toString())||"null".equals(infoValue.toString())){


            }else {

                info = entry.getJSONObject("info");
                JSONArray day = info.getJSONArray("day");
                JSONArray night = info.getJSONArray("night");

                // Index 2 of the day and night arrays gives the high and the low; index 1 of the
                // day array gives the condition text.
                String h_temperature = day.getString(2);
                String l_temperature = night.getString(2);

                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 17);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                String description = day.getString(1);

                week.mWeekRes = MUtils.dateToWeek(date);
                week.mHTemperature = MUtils.getTemperature(h_temperature);
                week.mLTemperature = MUtils.getTemperature(l_temperature);
                week.mTemperatureDescription = mContext.getResources().getString(
                        MUtils.getWeatherStringFromAPIRes(mContext,
                                description));
                MUtils.logD(BaseNetworkRequest.class, cityBean.getLocation()
                        + ":   " + description + " --->>> "
                        + week.mTemperatureDescription);
                // Today's day entry takes the current conditions, copied before the bean's
                // description is replaced below, so the day list keeps the plain current text
                // while the bean gets the combined one.
                if (date.equals(toady)) {
                    week.mTemperatureDescription = cityBean.mTemperatureDescription;

                    week.mTemperatureIcon = MUtils
                            .getWeatherIconRes(MUtils.getWeatherStringFromAPIRes(
                                    mContext, cityBean.mTemperatureDescription), true);

                    //dayInfo白天
                    String dayInfo = mContext.getResources()
                            .getString(MUtils.getWeatherStringFromAPIRes(mContext,
                                    day.getString(1)));
                    //nightInfo晚上
                    String nightInfo = mContext.getResources()
                            .getString(MUtils.getWeatherStringFromAPIRes(mContext,
                                    night.getString(1)));
                    // The date from MUtils.getHistoryDate with offset -1 is matched against the
                    // array, and that item's dawn[1] condition becomes tomorrow; any failure,
                    // including an item without info, leaves tomorrow empty.
                    String tomorrowData = MUtils.getHistoryDate(date, -1);
                    String tomorrow = "";
                    try {
                        for (int j = 0; j < array.length(); j++) {
                            String tmpData = array.getJSONObject(j).getString(
                                    "date");
                            if (tmpData.equals(tomorrowData)) {
                                //明天凌晨
                                tomorrow = array.getJSONObject(j)
                                        .getJSONObject("info")
                                        .getJSONArray("dawn").getString(1);
                                //明天凌晨的天气文字
                                tomorrow = mContext
                                        .getResources()
                                        .getString(
                                                MUtils.getWeatherStringFromAPIRes(
                                                        mContext, tomorrow));
                                break;
                            }
                        }

                    } catch (Exception e) {
                        MUtils.logE(BaseNetworkRequest.class, e.getLocalizedMessage());
                        tomorrow = "";
                    }

                    // c1 is 19:35 and c2 is 9:35 of the current day in local time; together they
                    // split the day into three windows.
                    Calendar c1 = Calendar.getInstance();
                    c1.set(Calendar.HOUR_OF_DAY, 19);
                    c1.set(Calendar.MINUTE, 35);
                    c1.set(Calendar.SECOND, 0);
                    c1.set(Calendar.MILLISECOND, 0);

                    Calendar c2 = Calendar.getInstance();
                    c2.set(Calendar.HOUR_OF_DAY, 9);
                    c2.set(Calendar.MINUTE, 35);
                    c2.set(Calendar.SECOND, 0);
                    c2.set(Calendar.MILLISECOND, 0);

                    long nowTime = System.currentTimeMillis();
                    String combination = "";

                    //当前时间是否小于早上九点35
                    if (nowTime <= c2.getTimeInMillis()) {
                        if (!cityBean.mTemperatureDescription.equals(dayInfo)) {
                            combination = mContext.getResources().getString(
                                    R.string.weather_main_info,
                                    cityBean.mTemperatureDescription, dayInfo);
                        } else {
                            combination = cityBean.mTemperatureDescription;
                        }

                    } else if (nowTime < c1.getTimeInMillis()
                            && nowTime > c2.getTimeInMillis()) {

                        if (!cityBean.mTemperatureDescription.equals(nightInfo)) {
                            combination = mContext.getResources().getString(
                                    R.string.weather_main_info,
                                    cityBean.mTemperatureDescription, nightInfo);
                        } else {
                            combination = cityBean.mTemperatureDescription;
                        }
                    } else if (nowTime >= c1.getTimeInMillis()) {
                        if (!TextUtils.isEmpty(tomorrow)) {
                            MUtils.logD(BaseNetworkRequest.class,
                                    "tomorrow is " + tomorrow);
                            if (!cityBean.mTemperatureDescription
                                    .equals(tomorrow)) {
                                combination = mContext.getResources().getString(
                                        R.string.weather_main_info,
                                        cityBean.mTemperatureDescription,
                                        tomorrow);
                            } else {
                                combination = cityBean.mTemperatureDescription;
                            }
                        } else {
                            MUtils.logD(BaseNetworkRequest.class, "tomorrow is null");
                            combination = cityBean.mTemperatureDescription;
                        }
                    }

                    // Every one of the three windows sets combination; this check keeps the
                    // current text when the result is empty.
                    if (!TextUtils.isEmpty(combination)) {
                        cityBean.mTemperatureDescription = combination;
                    }

                } else {
                    // Days other than today take their icon from their own mapped description.
                    week.mTemperatureIcon = MUtils
                            .getWeatherIconRes(MUtils.getWeatherStringFromAPIRes(
                                    mContext, week.mTemperatureDescription), true);
                }


                // The first forecast item, when it has info, is saved under its date in the city's
                // file in the same high@low@description layout that requestHistory uses, so
                // getHistoryFromSP can later find it by date.
                if (i == 0) {
                    StringBuffer sb = new StringBuffer();

                    sb.append(h_temperature);
                    sb.append("@");
                    sb.append(l_temperature);
                    sb.append("@");
                    sb.append(description);

                    MUtils.logD(BaseNetworkRequest.class, "LocalAnalytic---Put history: "
                            + sb.toString());

                    mContext.getSharedPreferences(cityBean.getLocation(),
                            Context.MODE_PRIVATE).edit()
                            .putString(date, sb.toString()).commit();
                }

                weekDatas.add(week);

            }

        }
        // A length of 8 or 10 is forced to 9: with 8 the last day is repeated, with 10 the last is
        // dropped. For two past days plus six forecast days, 8 becomes 9 with the sixth forecast
        // day shown twice; other lengths pass unchanged.
        if (weekDatas.size() == 8) {
            weekDatas.add(weekDatas.get(weekDatas.size() - 1));
        }

        if (weekDatas.size() == 10) {
            weekDatas.remove(weekDatas.size() - 1);
        }

        cityBean.mWeekDatas = weekDatas;


        // Written after the bean is complete and under one fixed key, so readers of
        // getmBufferedBean2 see whichever city finished last.
        mBufferedBean2.put("BEAN", cityBean);

        return cityBean;
    }

    /**
     * Returns the shared map itself; its single entry changes each time any city is parsed.
     */
    public Map<String, MyCityBean> getmBufferedBean2() {
        return mBufferedBean2;
    }
}
