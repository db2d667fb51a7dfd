/*
 * Static helpers for a weather app. They wrap logging behind a constant flag, convert between dp,
 * sp and pixels, and parse and format dates in the yyyy-MM-dd pattern. They also map API weather
 * text, air-quality numbers and clock hours to string, icon and color resource ids, and query
 * packages, the network and a picture folder on external storage. Loading the class runs a static
 * block that resolves that folder once. Weather text flows through getWeatherStringFromAPIRes to a
 * string resource id, which the int overload of getWeatherIconRes turns into an icon.
 * getBackgroundColorThemeIndexFromTime feeds both getThemeColor and getDotColor. Most failures are
 * caught and turned into a fallback such as an empty string, 0, -1 or null rather than thrown.
 */
package com.obbelix.narweather.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.MyApplication;
import com.obbelix.narweather.R;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every member is static, so callers use the class directly and share its cached font and folder
 * path.
 */
public final class MUtils {
    /**
     * One tag is shared by all four Log wrappers, so filtering logcat on it shows every message
     * from them, each prefixed by the caller's simple class name.
     */
    private static final String TAG = "zyj";
    /**
     * This is a compile-time constant that gates every log wrapper; because it is final and true,
     * the checks in the wrappers always pass.
     */
    public static final boolean isLogDebug = true;
    public static final boolean isFunctionDebug = true;
    /**
     * Absolute path of the picture folder, filled by initRootPath. It holds an empty string, not
     * null, when the folder neither exists nor could be created, and getScreenShotPath treats that
     * as a signal to retry.
     */
    public static String PIC_ROOT_PATH = null;

    static {
        // Runs once when the class is first loaded, before any other method here can be reached.
        // The logD call inside initRootPath works at this point because TAG and isLogDebug are
        // constants.
        initRootPath();
        LogUtil.enableLog();
    }

    /**
     * Prefixes the message with the caller's simple class name, so logD(MUtils.class, "x") logs
     * "MUtils: x" under tag zyj. A null msg is dropped silently, but a null clz throws
     * NullPointerException.
     */
    public static void logD(Class<?> clz, String msg) {
        if (MUtils.isLogDebug && msg != null) {
            Log.d(TAG, clz.getSimpleName() + ": " + msg);
        }
    }

    /**
     * Same prefix and null handling as logD, written at info level.
     */
    public static void logI(Class<?> clz, String msg) {
        if (MUtils.isLogDebug && msg != null) {
            Log.i(TAG, clz.getSimpleName() + ": " + msg);
        }
    }

    /**
     * Same prefix and null handling as logD, written at warning level; most catch blocks in this
     * class report through it.
     */
    public static void logW(Class<?> clz, String msg) {
        if (MUtils.isLogDebug && msg != null) {
            Log.w(TAG, clz.getSimpleName() + ": " + msg);
        }
    }

    /**
     * Same prefix and null handling as logD, written at error level.
     */
    public static void logE(Class<?> clz, String msg) {
        if (MUtils.isLogDebug && msg != null) {
            Log.e(TAG, clz.getSimpleName() + ": " + msg);
        }
    }

    /**
     * Writes to standard output instead of logcat, so no tag is attached; the class-name prefix
     * and null check match the other wrappers.
     */
    public static void logSys(Class<?> clz, String msg) {
        if (MUtils.isLogDebug && msg != null) {
            System.out.println(clz.getSimpleName() + ": " + msg);
        }
    }

    /**
     * Does nothing once PIC_ROOT_PATH is non-empty. Otherwise it points at a NarWeather folder in
     * the external storage root and creates that folder if it is absent. When creation fails the
     * field becomes an empty string, so a later call tries again.
     */
    private static void initRootPath() {
        if (TextUtils.isEmpty(PIC_ROOT_PATH)) {
            String tmp = "";
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NarWeather";
            final File file = new File(path);
            if (!file.exists()) {
                // The path is kept only when mkdirs reports success. The exists check before it
                // matters, because mkdirs returns false for a folder that is already there.
                if (file.mkdirs()) {
                    tmp = path;
                }
            } else {
                tmp = path;
            }
            logD(MUtils.class, "Root path: " + tmp);
            PIC_ROOT_PATH = tmp;
        }
    }

    /**
     * Cache for the light.ttf font. getTypeface builds it on first use and hands the same instance
     * to every later caller, so the asset is loaded once per process.
     */
    private static Typeface mLight;

    /**
     * Looks the font up through getTypeface and applies it only for TYPE_FACE_2. For any other
     * type getTypeface returns null, so the TextView keeps its current typeface.
     */
    public static void setTypeface (@NonNull Context context, @NonNull TextView text, int type) {
        final Typeface typeface = getTypeface(context, type);
        if (typeface != null) {
            switch (type) {
                case TYPE_FACE_2:
                    text.setTypeface(typeface);
                    break;
                default:

                    break;
            }
        }
    }

    private static Typeface mLtalic;

    /**
     * Only TYPE_FACE_2 selects a font in getTypeface and setTypeface; TYPE_FACE_1 falls into their
     * default branches and gets nothing.
     */
    public static final int TYPE_FACE_2 = 2;
    public static final int TYPE_FACE_1 = 1;

    /**
     * Returns the cached light font for TYPE_FACE_2, creating it on the first call from the given
     * context's assets; any other type yields null. If light.ttf is missing,
     * Typeface.createFromAsset throws, and nothing here catches it.
     */
    public static Typeface getTypeface(@NonNull Context context, int type) {
        Typeface typeface = null;
        switch (type) {
            case TYPE_FACE_2:
                if (mLight == null) {
                    mLight = Typeface.createFromAsset(context.getAssets(), "light.ttf");
                }
                typeface = mLight;
                break;
            default:

                break;
        }
        return typeface;
    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, which rounds positive
     * values to the nearest pixel. For example, 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1,
     * cast to 21. Negative inputs truncate toward zero instead: -10.3 dp gives -20.1, cast to -20.
     */
    public static int dip2px(@NonNull Context context, double dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5);
    }

    /**
     * Inverse of dip2px with the same +0.5 rounding; 45 px at density 3.0 gives 15.0 + 0.5, cast
     * to 15.
     */
    public static int px2dip(@NonNull Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Fills a fresh DisplayMetrics from the default display of the window service, so its pixel
     * sizes and density describe that display rather than any one view.
     */
    public static DisplayMetrics getDisplaySize(@NonNull Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * Looks up the package that holds MyApplication's class, not context.getPackageName(). It
     * formats that package's versionName and versionCode through the debug_version_name_code
     * string resource. Any exception on the way is printed and yields the literal text Unknow.
     */
    public static String getVersion(@NonNull Context context) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(MyApplication.class.getPackage().getName(), 0);
            version = context.getResources().getString(R.string.debug_version_name_code,
                    info.versionName, info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            version = "Unknow";
        }
        return version;
    }

    /**
     * Parses a yyyy-MM-dd date, moves it back by history days through Calendar, and formats the
     * result in the same pattern. Calendar handles month, year and leap-day borders, so 2016-03-01
     * with history 1 gives 2016-02-29. A negative history moves forward. SimpleDateFormat is
     * lenient by default, so 2016-13-01 rolls over into 2017-01-01. An unparsable or null date
     * gives an empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getHistoryDate(@NonNull String date, int history) {
        String result;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d = formatter.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.DATE, -history);
            d = c.getTime();
            result = formatter.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Formats an epoch-millisecond instant as yyyy-MM-dd in the device's default time zone, so the
     * same instant can give different dates in different zones.
     */
    public static String formatterCurrentTime(long time) {
        String result;
        try {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            result = formatter.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Parses yyyy-MM-dd into epoch milliseconds at local midnight of that day, in the default time
     * zone, so formatterCurrentTime turns the result back into the same text. A null or unparsable
     * string is caught and yields 0L.
     */
    public static long formatterTimeString(String time) {
        long timeInMillis;
        try {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            final Calendar c = Calendar.getInstance();
            c.setTime(formatter.parse(time));
            timeInMillis = c.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            timeInMillis = 0L;
        }
        return timeInMillis;
    }

    /**
     * Returns the string resource id of the weekday name for a yyyy-MM-dd date, or -1 when parsing
     * fails. Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 for
     * Sunday through 6 for Saturday. For example, a Wednesday has DAY_OF_WEEK 4, so w = 3 and the
     * result is week_wednesday.
     */
    public static int dateToWeek(String date) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d = formatter.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);

            int w = c.get(Calendar.DAY_OF_WEEK) - 1;

            switch (w) {
                case 0:
                    return R.string.week_sunday;
                case 1:
                    return R.string.week_monday;
                case 2:
                    return R.string.week_tuesday;
                case 3:
                    return R.string.week_wednesday;
                case 4:
                    return R.string.week_thursday;
                case 5:
                    return R.string.week_friday;
                case 6:
                    return R.string.week_saturday;
                default:
                    MUtils.logW(MUtils.class, "Error week");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Formats the current moment in the default time zone and passes it to dateToWeek, so today
     * goes through the same parse path as any stored date.
     */
    public static int getTodayWeek() {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return dateToWeek(formatter.format(new Date()));
    }

    /**
     * Buckets an air-quality number into six icon bands: below 51, 51–100, 101–150, 151–200,
     * 201–300, and 301 or more. Negative values fall into the first band. For example, 120 fails
     * the first two tests and stops at the third, giving ic_pollution_3_mild.
     */
    public static int getAirQualityIcon(int quality) {
        if (quality < 51) {
            return R.mipmap.ic_pollution_1_optimal;
        } else if (quality >= 51 && quality < 101) {
            return R.mipmap.ic_pollution_2_fine;
        } else if (quality >= 101 && quality < 151) {
            return R.mipmap.ic_pollution_3_mild;
        } else if (quality >= 151 && quality < 201) {
            return R.mipmap.ic_pollution_4_moderate;
        } else if (quality >= 201 && quality < 301) {
            return R.mipmap.ic_pollution_5_severe;
        } else if (quality >= 301) {
            return R.mipmap.ic_pollution_6_serious;
        } else {
            return R.mipmap.ic_pollution_1_optimal;
        }
    }

    /**
     * Uses the same band edges as getAirQualityIcon, so an icon and a label chosen from one number
     * agree. For example, 250 gives air_quality_5 here and ic_pollution_5_severe there.
     */
    public static int getAirQualityText(int quality) {
        if (quality < 51) {
            return R.string.air_quality_1;
        } else if (quality >= 51 && quality < 101) {
            return R.string.air_quality_2;
        } else if (quality >= 101 && quality < 151) {
            return R.string.air_quality_3;
        } else if (quality >= 151 && quality < 201) {
            return R.string.air_quality_4;
        } else if (quality >= 201 && quality < 301) {
            return R.string.air_quality_5;
        } else if (quality >= 301) {
            return R.string.air_quality_6;
        } else {
            return R.string.air_quality_1;
        }
    }

    /**
     * Keeps only '-' and digit characters, in order, in a three-slot buffer and parses what it
     * collected. For example, "-5°C" fills {'-', '5', ' '}, trims to "-5" and returns -5. A fourth
     * matching character throws ArrayIndexOutOfBoundsException. That, null text, text with no
     * digits, or a collected string such as "5-" is caught, logged as a warning, and yields 0.
     */
    public static int getTemperature(String text) {
        int result = 0;
        try {
            char[] ch = new char[]{' ', ' ', ' '};
            int count = 0;
            for (int index = 0; index < text.length(); index++) {
                final char c = text.charAt(index);
                if (c == '-' || (c >= '0' && c <= '9')) {
                    ch[count] = c;
                    count++;
                }
            }
            result = Integer.parseInt(new String(ch).trim());
        } catch (Exception e) {
            MUtils.logW(MUtils.class, "Error: " + text);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a condition code to a small icon, using precipitation amounts to grade rain and snow. A
     * rainnum up to 10 gives drizzle, 11 to 25 gives moderate rain, and above 25 gives downpour,
     * so 18 picks ic_2_moderate_rain; snow uses the edges 9 and 23 the same way. WIND and any
     * unlisted code return -1, which callers must check before using it as a resource. A null
     * weather throws NullPointerException from the string switch.
     */
    public static int getWeatherIconRes(String weather, int rainnum, int snownum) {
        int icon = R.mipmap.ic_2_cloudy;
        switch (weather) {
            case "RAIN":
                icon = rainnum <= 10 ? R.mipmap.ic_2_drizzle : (rainnum <= 25 ? R.mipmap.ic_2_moderate_rain : R.mipmap.ic_2_downpour);
                break;
            case "SNOW":
                icon = snownum <= 9 ? R.mipmap.ic_2_light_snow : (snownum <= 23 ? R.mipmap.ic_2_moderate_snow : R.mipmap.ic_2_heavy_snow);
                break;
            case "WIND":
                icon = -1;
                break;
            case "FOG":
                icon = R.mipmap.ic_2_fog;
                break;
            case "HAZE":
                icon = R.mipmap.ic_2_haze;
                break;
            case "SLEET":
                icon = R.mipmap.ic_2_drizzle;
                break;
            case "CLEAR_DAY":
            case "CLEAR_NIGHT":
                icon = R.mipmap.ic_2_sunny;
                break;
            case "PARTLY_CLOUDY_DAY":
            case "PARTLY_CLOUDY_NIGHT":
                icon = R.mipmap.ic_2_cloudy;
                break;
            case "CLOUDY":
                icon = R.mipmap.ic_2_overcast;
                break;
            default:
                icon = -1;
                break;
        }
        return icon;
    }

    /**
     * Takes a weather string resource id, as returned by getWeatherStringFromAPIRes, and returns
     * the large ic_1 or small ic_2 icon depending on isSmall. Several ids share one icon: the four
     * drizzle-like ids share drizzle, and dust, weather_huichen and blowing sand share duststorm.
     * Ids without a case, weather_unknow among them, give -1.
     */
    public static int getWeatherIconRes(int weather, boolean isSmall) {
        int result = isSmall ? R.mipmap.ic_2_drizzle : R.mipmap.ic_1_drizzle;
        switch (weather) {
            case R.string.weather_cloudy:
                result = isSmall ? R.mipmap.ic_2_cloudy : R.mipmap.ic_1_cloudy;
                break;
            case R.string.weather_downpour:
                result = isSmall ? R.mipmap.ic_2_downpour : R.mipmap.ic_1_downpour;
                break;
            case R.string.weather_drizzle:
            case R.string.weather_drizzle_1:
            case R.string.weather_freezing_rain:
            case R.string.weather_shower:
                result = isSmall ? R.mipmap.ic_2_drizzle : R.mipmap.ic_1_drizzle;
                break;
            case R.string.weather_duststorm:
                result = isSmall ? R.mipmap.ic_2_duststorm : R.mipmap.ic_1_duststorm;
                break;
            case R.string.weather_fog:
                result = isSmall ? R.mipmap.ic_2_fog : R.mipmap.ic_1_fog;
                break;
            case R.string.weather_haze:
            case R.string.weather_smoke_haze:
                result = isSmall ? R.mipmap.ic_2_haze : R.mipmap.ic_1_haze;
                break;
            case R.string.weather_sleet:
                result = isSmall ? R.mipmap.ic_2_sleet : R.mipmap.ic_1_sleet;
                break;
            case R.string.weather_sunny:
                result = isSmall ? R.mipmap.ic_2_sunny : R.mipmap.ic_1_sunny;
                break;
            case R.string.weather_overcast:
                result = isSmall ? R.mipmap.ic_2_overcast : R.mipmap.ic_1_overcast;
                break;
            case R.string.weather_thundershower:
            case R.string.thunderstorm:
                result = isSmall ? R.mipmap.ic_2_thundershower : R.mipmap.ic_1_thundershower;
                break;
            case R.string.weather_rainstorm_snow:
            case R.string.weather_heavy_snow:
                result = isSmall ? R.mipmap.ic_2_heavy_snow : R.mipmap.ic_1_heavy_snow;
                break;
            case R.string.weather_moderate_snow:
                result = isSmall ? R.mipmap.ic_2_moderate_snow : R.mipmap.ic_1_moderate_snow;
                break;
            case R.string.weather_snow_shower:
            case R.string.weather_light_snow:
                result = isSmall ? R.mipmap.ic_2_light_snow : R.mipmap.ic_1_light_snow;
                break;
            case R.string.weather_moderate_rain:
                result = isSmall ? R.mipmap.ic_2_moderate_rain : R.mipmap.ic_1_moderate_rain;
                break;
            case R.string.weather_hailstone:
                result = isSmall ? R.mipmap.ic_2_hailstone : R.mipmap.ic_1_hailstone;
                break;
            case R.string.weather_dust:
            case R.string.weather_huichen:
                result = isSmall ? R.mipmap.ic_2_duststorm : R.mipmap.ic_1_duststorm;
                break;
            case R.string.weather_blowing_sand:
                result = isSmall ? R.mipmap.ic_2_duststorm : R.mipmap.ic_1_duststorm;
                break;
            case R.string.weather_heavy_rain:
                result = isSmall ? R.mipmap.ic_2_downpour : R.mipmap.ic_1_downpour;
                break;
            case R.string.weather_rainstorm:
                result = isSmall ? R.mipmap.ic_2_downpour : R.mipmap.ic_1_downpour;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Compares the API text against entries of the weather string array by fixed position and
     * returns the string id of the first group that matches, else weather_unknow. Null or empty
     * input returns weather_unknow without reading the array. Matching is exact and
     * case-sensitive. Text that matches nothing reads every index up to 45, so the array must keep
     * this order and hold at least 46 entries.
     */
    public static int getWeatherStringFromAPIRes(@NonNull Context context, String apiString) {
        int stringRes = R.string.weather_unknow;
        if (!TextUtils.isEmpty(apiString)) {
            // Read from the context's resources on each call, so the array follows that context's
            // current configuration, locale included.
            final String[] weathers = context.getResources().getStringArray(R.array.weather);
            if (apiString.equals(weathers[0])) {
                stringRes = R.string.weather_sunny;
            } else if (apiString.equals(weathers[1])) {
                stringRes = R.string.weather_cloudy;
            } else if (apiString.equals(weathers[2])) {
                stringRes = R.string.weather_overcast;
            } else if (apiString.equals(weathers[3])) {
                stringRes = R.string.weather_shower;
            } else if (apiString.equals(weathers[4]) || apiString.equals(weathers[5])) {
                stringRes = R.string.weather_thundershower;
            } else if (apiString.equals(weathers[6])) {
                stringRes = R.string.weather_sleet;
            } else if (apiString.equals(weathers[7]) || apiString.equals(weathers[21]) || apiString.equals(weathers[35])) {
                stringRes = R.string.weather_drizzle;
            } else if (apiString.equals(weathers[34])) {
                stringRes = R.string.weather_drizzle_1;
            } else if (apiString.equals(weathers[8]) || apiString.equals(weathers[22]) || apiString.equals(weathers[36])) {
                stringRes = R.string.weather_moderate_rain;
            } else if (apiString.equals(weathers[9]) || apiString.equals(weathers[23]) || apiString.equals(weathers[37])) {
                stringRes = R.string.weather_downpour;
            } else if (apiString.equals(weathers[10]) || apiString.equals(weathers[24]) || apiString.equals(weathers[38])) {
                stringRes = R.string.weather_rainstorm;
            } else if ((apiString.equals(weathers[11]) || apiString.equals(weathers[12])) || apiString.equals(weathers[25]) || apiString.equals(weathers[39])) {
                stringRes = R.string.weather_heavy_rain;
            } else if (apiString.equals(weathers[13])) {
                stringRes = R.string.weather_snow_shower;
            } else if (apiString.equals(weathers[14]) || apiString.equals(weathers[26]) || apiString.equals(weathers[40])) {
                stringRes = R.string.weather_light_snow;
            } else if (apiString.equals(weathers[15]) || apiString.equals(weathers[27]) || apiString.equals(weathers[41])) {
                stringRes = R.string.weather_moderate_snow;
            } else if (apiString.equals(weathers[16]) || apiString.equals(weathers[28]) || apiString.equals(weathers[42])) {
                stringRes = R.string.weather_heavy_snow;
            } else if (apiString.equals(weathers[17])) {
                stringRes = R.string.weather_rainstorm_snow;
            } else if (apiString.equals(weathers[18])) {
                stringRes = R.string.weather_fog;
            } else if (apiString.equals(weathers[19])) {
                stringRes = R.string.weather_freezing_rain;
            } else if (apiString.equals(weathers[20]) || apiString.equals(weathers[31])) {
                stringRes = R.string.weather_duststorm;
            } else if (apiString.equals(weathers[29])) {
                stringRes = R.string.weather_dust;
            } else if (apiString.equals(weathers[30])) {
                stringRes = R.string.weather_blowing_sand;
            } else if (apiString.equals(weathers[32])) {
                stringRes = R.string.weather_haze;
            } else if (apiString.equals(weathers[33])) {
                stringRes = R.string.weather_hailstone;
            } else if (apiString.equals(weathers[43])) {
                stringRes = R.string.weather_smoke_haze;
            } else if (apiString.equals(weathers[44])) {
                stringRes = R.string.weather_huichen;
            } else if (apiString.equals(weathers[45])) {
                stringRes = R.string.thunderstorm;
            }
        }
        return stringRes;
    }

    /**
     * Turns a yyyy-MM-dd HH:mm:ss timestamp into a label relative to now. A timestamp in the
     * future returns the input text unchanged. More than 24 hours in the past gives
     * i_am_refresh_out. A ParseException gives an empty string, while a null refreshTime throws
     * NullPointerException, which that catch does not cover.
     */
    @SuppressLint("SimpleDateFormat")
    public static String calculationRefreshTime(Context context, String refreshTime) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            final Date d = formatter.parse(refreshTime);
            final Date newDate = new Date();
            long t = newDate.getTime() - d.getTime();

            if (t >= 0) {
                // 1000 * 3600 * 24 is 86,400,000, inside int range, so the product does not
                // overflow before it is compared with the long difference.
                if (t > 1000 * 3600 * 24) {
                    refreshTime = context.getString(R.string.i_am_refresh_out);
                } else {
                    // Whole minutes, truncated, so 59,999 ms counts as 0 and gives
                    // i_am_refresh_now. Under 35 minutes the label shows the minutes. From 35 to
                    // 74 it shows the minutes minus 35, so 50 reads as 15 and exactly 35 as now.
                    // From 75 on it shows whole hours, so 150 minutes gives 2.
                    final long time = t / 1000 / 60;
                    if (time < 35) {
                        if (time == 0) {
                            refreshTime = context.getString(R.string.i_am_refresh_now);
                        } else {
                            refreshTime = context.getString(R.string.i_am_refresh_minutes, time);
                        }
                    } else if (time >= 35 && time < 75) {
                        if (time - 35 == 0) {
                            refreshTime = context.getString(R.string.i_am_refresh_now);
                        } else {
                            refreshTime = context.getString(R.string.i_am_refresh_minutes, time - 35);
                        }
                    } else {
                        refreshTime = context.getString(R.string.i_am_refresh_hours, time / 60);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            refreshTime = "";
        }
        return refreshTime;
    }

    /**
     * Maps the current local hour to a theme index from 1 to 12. Hours 4 and 5 give 8, 6 gives 9,
     * 7 gives 10, 8 gives 11, and 9–10 give 12. From 11 o'clock each two-hour span steps through 1
     * to 6, and 23 plus 0–3 give 7. For example, at 14:30 the hour is 14 and the 13–15 branch
     * returns 2.
     */
    @SuppressWarnings("deprecation")
    public static int getBackgroundColorThemeIndexFromTime() {
        final Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        int color;
        // The outer test splits off hours 4 and 5; every other hour enters the inner chain, where
        // 0–3 and 23 reach the final else.
        if (hour < 4 || hour >= 6) {
            if (hour >= 6 && hour < 7) {
                color = 9;
            } else if (hour >= 7 && hour < 8) {
                color = 10;
            } else if (hour >= 8 && hour < 9) {
                color = 11;
            } else if (hour >= 9 && hour < 11) {
                color = 12;
            } else if (hour >= 11 && hour < 13) {
                color = 1;
            } else if (hour >= 13 && hour < 15) {
                color = 2;
            } else if (hour >= 15 && hour < 17) {
                color = 3;
            } else if (hour >= 17 && hour < 19) {
                color = 4;
            } else if (hour >= 19 && hour < 21) {
                color = 5;
            } else if (hour >= 21 && hour < 23) {
                color = 6;
            } else {
                color = 7;
            }
        } else {
            color = 8;
        }
        return color;
    }

    /**
     * Combines the hour-based index with getThemeColor, so the background changes at the same hour
     * boundaries.
     */
    public static int getBackgroundColorFromTime(Context context) {
        return getThemeColor(context, getBackgroundColorThemeIndexFromTime());
    }

    /**
     * Resolves an index to one of seven background colors. Indices 8 to 12 reuse colors 6 down to
     * 2, so morning hours mirror evening ones: index 9 at 6 o'clock and index 5 at 19–20 o'clock
     * both give i_am_main_bg_color5. Other indices, 0 and negatives included, fall back to color1.
     * The suppression covers Resources.getColor without a theme.
     */
    @SuppressWarnings("deprecation")
    public static int getThemeColor(@NonNull Context context, int colorIndex) {
        int color;
        switch (colorIndex) {
            case 1:
                color = context.getResources().getColor(R.color.i_am_main_bg_color1);
                break;
            case 2:
            case 12:
                color = context.getResources().getColor(R.color.i_am_main_bg_color2);
                break;
            case 3:
            case 11:
                color = context.getResources().getColor(R.color.i_am_main_bg_color3);
                break;
            case 4:
            case 10:
                color = context.getResources().getColor(R.color.i_am_main_bg_color4);
                break;
            case 5:
            case 9:
                color = context.getResources().getColor(R.color.i_am_main_bg_color5);
                break;
            case 6:
            case 8:
                color = context.getResources().getColor(R.color.i_am_main_bg_color6);
                break;
            case 7:
                color = context.getResources().getColor(R.color.i_am_main_bg_color7);
                break;
            default:
                color = context.getResources().getColor(R.color.i_am_main_bg_color1);
                break;
        }
        return color;
    }

    /**
     * Picks a dot color from the same hour index but only distinguishes 1 to 7. Indices 8 to 12,
     * which cover 4:00 to 10:59, fall into the default and get i_am_dot_color1 rather than the
     * paired colors getThemeColor uses.
     */
    @SuppressWarnings("deprecation")
    public static int getDotColor(@NonNull Context context) {
        int color;
        switch (getBackgroundColorThemeIndexFromTime()) {
            case 1:
                color = context.getResources().getColor(R.color.i_am_dot_color1);
                break;
            case 2:
                color = context.getResources().getColor(R.color.i_am_dot_color2);
                break;
            case 3:
                color = context.getResources().getColor(R.color.i_am_dot_color3);
                break;
            case 4:
                color = context.getResources().getColor(R.color.i_am_dot_color4);
                break;
            case 5:
                color = context.getResources().getColor(R.color.i_am_dot_color5);
                break;
            case 6:
                color = context.getResources().getColor(R.color.i_am_dot_color6);
                break;
            case 7:
                color = context.getResources().getColor(R.color.i_am_dot_color7);
                break;
            default:
                color = context.getResources().getColor(R.color.i_am_dot_color1);
                break;
        }
        return color;
    }

    /**
     * Sets the selector drawable only below API 21; on Lollipop and later the list keeps whatever
     * selector it already has.
     */
    @SuppressWarnings("deprecation")
    public static void setListViewItemSelectColor(@NonNull Context context, @NonNull ListView listView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelector(context.getResources().getDrawable(R.color.list_view_selector_color));
        }
    }

    /**
     * Reads versionName from the context's own package, unlike getVersion, which uses
     * MyApplication's package; it returns null when the lookup fails.
     */
    public static String getVersionName(@NonNull Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? getPackageInfo(context).versionName : null;
    }

    /**
     * Returns -1 to mark a failed lookup, so callers can tell it apart from a real version code.
     */
    public static int getVersionCode(@NonNull Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? getPackageInfo(context).versionCode : -1;
    }

    /**
     * Queries the PackageManager for the context's package. GET_CONFIGURATIONS also fills
     * configuration preferences, which the version getters do not read. Any exception is printed
     * and turned into null, which both getters check.
     */
    private static PackageInfo getPackageInfo(@NonNull Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Reports whether the package manager knows packageName, using NameNotFoundException as the
     * negative answer. GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept,
     * so such a package counts as installed.
     */
    public static final boolean isApkInstalled(@NonNull Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Showing asks the input method to open for view itself. Hiding goes through view's window
     * token, so any view attached to the same window can close the keyboard.
     */
    public static void showSoftKeyboard(@NonNull Context context, @NonNull View view, boolean show) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns {x, y} of view's top-left corner, on screen when screen is true, else relative to
     * its window; a null view returns {0, 0}.
     */
    public static int[] getLocation(View view, boolean screen) {
        int[] coos = new int[2];
        if (view != null) {
            if (screen) {
                view.getLocationOnScreen(coos);
            } else {
                view.getLocationInWindow(coos);
            }
        }
        return coos;
    }

    /**
     * Builds PIC_ROOT_PATH/location.png, first retrying the folder setup if it failed at class
     * load. For location "today" the result is PIC_ROOT_PATH + "/today.png". It returns an empty
     * string when the folder still cannot be made, so callers test for that before writing.
     * location is appended as is, so a value containing '/' names a subfolder.
     */
    public static String getScreenShotPath(@NonNull String location) {
        if (TextUtils.isEmpty(PIC_ROOT_PATH)) {
            initRootPath();
        }
        String path = "";
        if (!TextUtils.isEmpty(PIC_ROOT_PATH)) {
            path = PIC_ROOT_PATH + "/" + location + ".png";
        }
        return path;
    }

    /**
     * Copies bitmap into a new ARGB_8888 bitmap of the same size with corners rounded by a 6-pixel
     * radius. It clears the canvas to transparent, paints an opaque black rounded rectangle as a
     * mask, then draws the source with SRC_IN. SRC_IN keeps source pixels only where the mask is
     * opaque, so the corners stay transparent. On any exception the original bitmap is returned
     * instead of a copy.
     */
    public static Bitmap getRoundedCornerBitmap(@NonNull Bitmap bitmap) {
        Bitmap result;
        try {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                    .getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()));
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectF, 6, 6, paint);
            // The transfer mode is set after the mask is drawn, so the mask itself paints normally
            // and only the following drawBitmap is clipped to it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            final Rect src = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
        } catch (Exception e) {
            MUtils.logW(MUtils.class, e.getLocalizedMessage());
            e.printStackTrace();
            result = bitmap;
        }
        return result;
    }

    /**
     * Uses scaledDensity, which includes the user's font-size setting. For example, 14 sp at
     * density 2.0 with a 1.15 font scale is 32.2 + 0.5, cast to 32.
     */
    public static int sp2px(@NonNull Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Gives false for a null context, for no active network, and for an active network whose
     * isAvailable is false. Reading the active network needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Sends an outside URL to the server named by the system property narweather.server, keeping
     * its path and query; without the property the host stays. Characters outside ASCII are
     * percent-encoded, as Android's own HTTP client does.
     */
    public static String server(String url) {
        // The property is read on every call, so changing it at run time affects later calls.
        String server = System.getProperty("narweather.server");
        int path = url.indexOf('/', url.indexOf("://") + 3);
        String target = TextUtils.isEmpty(server) ? url : server + (path < 0 ? "" : url.substring(path));
        try {
            // Builds the ASCII form of the URI. A target that fails URI parsing, such as one
            // containing a space, is returned exactly as built, without encoding.
            return new URI(target).toASCIIString();
        } catch (URISyntaxException e) {
            return target;
        }
    }
}
