/*
 * Base broadcast receiver for the weather reminders, each picked by the integer "which" extra,
 * where each value 1 to 4 has its own time setting and receiver class. On each firing, onReceive
 * reads that reminder's stored "HH:mm" time and re-arms the alarm for its next occurrence with an
 * intent carrying the same "which". It then starts one network request per chosen user city on a
 * background thread. Each finished request reaches mRequest, which asks the subclass's
 * checkNotifyCondition and, on true, opens AlermAct for that city. locationCityCondition,
 * temperatureCooling and badWeather are condition helpers for subclasses; they and the listener
 * read mContext and mWhich, which onReceive sets, so they work only after onReceive has run.
 */
package com.obbelix.narweather.act.alerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AlermAct;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.net.BaseNetworkRequest;
import com.obbelix.narweather.utils.MUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public abstract class BaseAlermReceiver extends BroadcastReceiver {

    /**
     * Context of the latest onReceive; the network callback and the condition helpers use it for
     * string resources and to start the activity.
     */
    protected Context mContext;
    protected BaseNetworkRequest mNetwork;
    /**
     * Reminder number from the "which" extra; it is also the PendingIntent request code and is
     * forwarded to AlermAct.
     */
    protected int mWhich;
    protected UserProperty mUser;
    protected SettingsProperty mSettings;
    public boolean isShow;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Both singletons are fetched once and kept on this receiver instance; a null from either
        // returns before any alarm is re-armed, so no next alarm is scheduled from this firing.
        if (mUser == null) {
            mUser = UserProperty
                    .getInstance(context.getApplicationContext());
        }
        if (mUser == null) {
            MUtils.logW(getClass(), "The user property is null");
            return;
        }
        if (mSettings == null) {
            mSettings = SettingsProperty.getInstance(context);
        }
        if (mSettings == null) {
            MUtils.logW(getClass(), "The settings property is null");
            return;
        }
        // Any value outside 1 to 4, including the -1 default when the extra is missing, makes
        // getAlermTime throw a RuntimeException.
        mWhich = intent.getIntExtra("which", -1);
        // This is -1 when no time is stored for this reminder; then no next alarm is set.
        long time = getAlermTime();

        // get alerm
        AlarmManager mAlarmManager = (AlarmManager) context
                .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The request code mWhich keeps the four reminders' PendingIntents apart, and
        // FLAG_UPDATE_CURRENT reuses a matching one with refreshed extras, so re-arming replaces
        // the alarm rather than adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context
                .getApplicationContext(), mWhich, getAlermIntent(context
                .getApplicationContext(), mWhich),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // schedule the next alarm
        if (time != -1) {
            // From KitKat on, setExact fires only once, so each firing must schedule the next one
            // here; older releases get a daily repeating alarm instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time,
                        sender);
            } else {
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time,
                        AlarmManager.INTERVAL_DAY, sender);
            }
        }

        // do the city check
        final Context netContext = context;
        // The user lookups and requests run on a new thread; onReceive returns without waiting,
        // and results arrive later through mRequest.
        new Thread() {
            @Override
            public void run() {
                List<MyUserBean> mUsers = new ArrayList<MyUserBean>();
                String location = mSettings.getStringProperties(
                        "settings_default_city", "**********");
                // AlermWeatherMutationReceiver checks every saved user city except the default
                // one; any other subclass checks only the user entry for the default city, if one
                // exists.
                if (getClassName().equals(
                        AlermWeatherMutationReceiver.class.getName())) {
                    List<MyUserBean> users = mUser.queryAllUsers();
                    for (MyUserBean bean : users) {
                        if (!location.equals(bean.getLocation()))
                            mUsers.add(bean);
                    }
                } else {
                    MyUserBean muser = mUser.queryUser(location);
                    if (muser != null) {
                        mUsers.add(muser);
                    } else {
                        MUtils.logD(getClass(), "Not user bean");
                    }

                }
                // Requests are started in the reverse of the query order.
                Collections.reverse(mUsers);
                for (MyUserBean bean : mUsers) {
                    Log.i("info", "城市" + bean.getLocation());
                    // Entries with no location or with the literal location "Self" get no request.
                    if (TextUtils.isEmpty(bean.getLocation())
                            || bean.getLocation().equals("Self")) {
                        // do nothing ....
                        continue;
                    }

                    // Each city gets its own request object sharing the single listener; mNetwork
                    // keeps only the last one created.
                    mNetwork = new BaseNetworkRequest(
                            netContext, bean.getLocation(), mRequest);
                    mNetwork.startRequest(bean.getLocation());
                }
            }
        }.start();

    }

    /**
     * receive the request
     */
    private BaseNetworkRequest.OnRefreshListener mRequest = new BaseNetworkRequest.OnRefreshListener() {

        @Override
        public void startRequest(String city) {
        }

        // Called once per finished request; a null city means the data could not be obtained, and
        // no alert is shown.
        @Override
        public void finishAnalyticData(String from, MyCityBean city) {
            if (city != null) {
                if (checkNotifyCondition(city)) {
                    showAlertActivity(city.getLocation(), mContext);
                }
            } else {
                MUtils.logW(getClass(), "Get the info error");
            }
        }
    };

    /**
     * show alert activity
     */
    protected void showAlertActivity(String city,Context context) {
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK; with
        // FLAG_ACTIVITY_MULTIPLE_TASK each start opens its own task, so alerts for several cities
        // can coexist.
        Intent i = new Intent(context, AlermAct.class);
        Log.i("oldCity", "showAlertActivity: "+city);
        i.putExtra("city", city);
        i.putExtra("which", mWhich);
        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * check whether the city should be notified
     */
    protected abstract boolean checkNotifyCondition(MyCityBean city);

    /**
     * get class name
     */
    protected abstract String getClassName();

    /**
     * Get start time
     */
    private long getAlermTime() {
        // Parses the stored "HH:mm" into hour and minute and places it today with seconds and
        // millis zeroed; if that moment is already past it moves one day on, so the alarm that
        // just fired is set for the same time tomorrow. Example: at 21:30 with "07:15", today
        // 07:15 is past, so the result is tomorrow 07:15 in epoch millis.
        long result = -1;
        String time = getAlermTimeString(mWhich);
        if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(":");
            int hour = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                // Calendar is lenient by default, so a day-of-year past the year's end rolls into
                // the next year.
                c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
            }
            MUtils.logD(getClass(), "Get the time : " + hour + ":" + minute);
            MUtils.logD(getClass(), "C : " + c.getTimeInMillis() + ", Now: "
                    + System.currentTimeMillis());
            result = c.getTimeInMillis();
        }
        return result;
    }

    /**
     * Get alerm time property string
     */
    private String getAlermTimeString(int which) {
        // Each reminder number reads its own settings key; a missing key gives null, which
        // getAlermTime turns into -1.
        String time = null;
        switch (which) {
            case 1:
                time = mSettings.getStringProperties(
                        "settings_remind_intelligent_time", null);
                break;
            case 2:
                time = mSettings.getStringProperties(
                        "settings_remind_morning_time", null);
                break;
            case 3:
                time = mSettings.getStringProperties(
                        "settings_remind_night_time", null);
                break;
            case 4:
                time = mSettings
                        .getStringProperties(
                                "settings_remind_suddent_time", null);
                break;
            default:
                // Numbers other than 1 to 4 throw here, which ends onReceive before any alarm is
                // set or request started.
                throw new RuntimeException("Time error ...");
        }
        return time;
    }

    /**
     * Get alerm intent
     */
    private Intent getAlermIntent(Context context, int which) {
        // The target receiver matches the reminder number, and the "which" extra makes the next
        // firing read the same settings key.
        Intent intent = null;
        switch (which) {
            case 1:
                intent = new Intent(context, AlermIntelligentReceiver.class);
                break;
            case 2:
                intent = new Intent(context, AlermMorningReceiver.class);
                break;
            case 3:
                intent = new Intent(context, AlermNightReceiver.class);
                break;
            case 4:
                intent = new Intent(context, AlermWeatherMutationReceiver.class);
                break;
            default:
                throw new RuntimeException("Cancel error ...");
        }
        if (intent != null) {
            intent.putExtra("which", which);
        }
        return intent;
    }

    /**
     * 定位城市(发送提醒的条件)
     */
    protected boolean locationCityCondition(MyCityBean city) {
        // Returns true, meaning notify, unless all four conditions hold: the current description
        // is sunny or cloudy, the high is below 35, tomorrow's low is less than 3 above today's,
        // and tomorrow's high is less than 4 above today's. Date offsets 0, -1 and -2 (today and
        // the next two days; getHistoryDate subtracts its offset) select the week entries compared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Week entries are matched by the weekday code of each date, not by the date itself.
        String todayDate = sdf.format(new java.util.Date());
        int today = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, 0));
        int tomorrow = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -1));
        int dayAfterTomorrow = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -2));
        boolean isSun = false;
        // Returns false, meaning no alert, when the week list is null or any entry lacks a
        // description.
        if (!checkWeeksDatas(city.mWeekDatas)) {
            return false;
        }
        boolean isHighBelow35 = false;
        boolean lowRiseBelow3 = false;
        boolean highRiseBelow4 = false;
        if(city.mWeekDatas!=null){
            int today_H_temperatuer = 0;
            int today_L_temperatuer = 0;
            String sun = mContext.getString(R.string.weather_sunny);
            String cloudy = mContext.getString(R.string.weather_cloudy);
            for (MyCityBean.WeekData bean : city.mWeekDatas) {
                // Today's temperatures are known only once its entry has been passed in the list;
                // until then the rise checks compare against 0.
                if (bean.mWeekRes == today) {
                    today_H_temperatuer = bean.mHTemperature;
                    today_L_temperatuer = bean.mLTemperature;
                }
                if (bean.mWeekRes == tomorrow || bean.mWeekRes == dayAfterTomorrow) {
                    // The sky test uses the city's current description for each compared day,
                    // while the heat test uses that day's own high. Example: today 20/30, tomorrow
                    // 22/33 and sunny gives a low rise of 2, a high rise of 3 and a high of 33, so
                    // all flags hold and no alert is sent.
                    isSun = sun.equals(city.mTemperatureDescription) || cloudy.equals(city.mTemperatureDescription);
                    isHighBelow35 = bean.mHTemperature < 35;
                    if (bean.mWeekRes == tomorrow) {
                        lowRiseBelow3 = bean.mLTemperature - today_L_temperatuer < 3;
                        highRiseBelow4 = bean.mHTemperature - today_H_temperatuer < 4;
                    }
                    // Scanning stops at the first compared day after which any flag is false (the
                    // days before tomorrow are not compared, so they must not stop it).
                    if (!isSun || !isHighBelow35 || !lowRiseBelow3 || !highRiseBelow4)
                    { break;}
                }
            }
        }
        MUtils.logI(getClass(), !isSun ? "Not sun or cloudy" : "Is sun or cloudy");
        MUtils.logI(getClass(), !isHighBelow35 ? "The hight temperature is above 35" : "The hight temperature is blew 35");
        MUtils.logI(getClass(), !lowRiseBelow3 ? "Up 3 temperature false" : "Up 3 temperature true");
        MUtils.logI(getClass(), !highRiseBelow4 ? "Down 3 temperature false" : "Down 3 temperature true");
        return !(isSun&&isHighBelow35&&lowRiseBelow3&&highRiseBelow4);
    }


    /**
     * 降温提醒（发送提醒的条件）
     */
    protected boolean temperatureCooling(MyCityBean city) {
            // Collects highs and lows from today's entry to the end of the list; highs are checked
            // first, and lows only if the highs show no cooling.
            boolean result = false;
            boolean isToday = false;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String todayDate = sdf.format(new java.util.Date());
            int toady_week_res = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, 0));
            if (!checkWeeksDatas(city.mWeekDatas)) {
                return false;
            }
                    List<MyCityBean.WeekData> weeks = city.mWeekDatas;
                    List<Integer> h_tmperature_list = new ArrayList<Integer>();
                    List<Integer> l_tmperature_list = new ArrayList<Integer>();
                    // Once today's weekday code is found, that entry and every later one are
                    // collected; if it is never found, both lists stay empty and ansyCooling
                    // returns false.
                    for (int i = 0; i < weeks.size(); i++) {
                        if (weeks.get(i).mWeekRes == toady_week_res) {
                            isToday = true;
                        }
                        if (isToday) {
                            h_tmperature_list.add(weeks.get(i).mHTemperature);
                            l_tmperature_list.add(weeks.get(i).mLTemperature);
                        }
                    }
                    result = ansyCooling(h_tmperature_list, true);
                    if (result == false) {
                        return ansyCooling(l_tmperature_list, false);
                    } else {
                        return result;
                    }
        }

    /**
     * 分析最低气温和最高气温变化
     */
    private boolean ansyCooling(List<Integer> temperatures, boolean isHight) {
        boolean result = false;
        int temperatureSize = temperatures.size();
        // Exactly seven temperatures are required, today plus six more days; any other count gives
        // false, and only the first five are compared.
        if (temperatureSize != 7) {
            MUtils.logE(getClass(), "The Temperature list is not 9");
            return false;
        }
        // Each diff is the change from one day to the next, negative for a drop.
        int t_diff_1 = temperatures.get(1) - temperatures.get(0);
        int t_diff_2 = temperatures.get(2) - temperatures.get(1);
        int t_diff_3 = temperatures.get(3) - temperatures.get(2);
        int t_diff_4 = temperatures.get(4) - temperatures.get(3);

        // Highs: the first day must drop by at least 2; a first drop of more than 3 triggers at
        // once, and smaller drops need the following days to keep falling. Example: 30,28,26,25,23
        // gives diffs -2,-2,-1,-2, and the last is at most -2, so true.
        if (isHight == true) {
            if (t_diff_1 > -2) {
                return false;
            } else if (t_diff_1 == -2) {
                if (t_diff_2 > -2) {
                    return false;
                } else if (t_diff_2 == -2) {
                    if (t_diff_3 > -1) {
                        return false;
                    } else if (t_diff_3 == -1) {
                        return t_diff_4 <= -2;
                    } else {
                        return true;
                    }
                } else if (t_diff_2 == -3) {
                    if (t_diff_3 > -1) {
                        return false;
                    } else if (t_diff_3 == -1) {
                        return t_diff_4 <= -1;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else if (t_diff_1 == -3) {
                if (t_diff_2 > -2) {
                    return false;
                } else if (t_diff_2 == -2) {
                    if (t_diff_3 > -1) {
                        return false;
                    } else if (t_diff_3 == -1) {
                        return t_diff_4 <= -1;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            // Lows: a first drop of 3 or more triggers at once, no drop gives false, and drops of
            // 1 or 2 need continued falls. Example: 20,19,18,17,16 gives four diffs of -1 and
            // returns true; 20,18,18,17,16 gives -2,0,-1,-1 and also returns true.
            if (t_diff_1 >= 0) {
                return result;
            } else if (t_diff_1 <= -3) {
                return true;
            } else if (t_diff_1 == -1) {
                if (t_diff_2 >= 0) {
                    return false;
                } else if (t_diff_2 <= -3) {
                    return true;
                } else if (t_diff_2 == -1) {
                    if (t_diff_3 >= 0) {
                        return false;
                    } else if (t_diff_3 <= -2) {
                        return true;
                    } else if (t_diff_3 == -1) {
                        if (t_diff_4 >= 0) {
                            return false;
                        } else if (t_diff_4 <= -1) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (t_diff_2 == -2) {
                    if (t_diff_3 > 0) {
                        return false;
                    } else if (t_diff_3 == 0) {
                        if (t_diff_4 < 0) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            } else if (t_diff_1 == -2) {
                if (t_diff_2 > 0) {
                    return false;
                } else if (t_diff_2 < -1) {
                    return true;
                } else if (t_diff_2 == 0) {
                    if (t_diff_3 > -1) {
                        return false;
                    } else if (t_diff_3 == -1) {
                        if (t_diff_4 < 0) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (t_diff_2 == -1) {
                    if (t_diff_3 > 0) {
                        return false;
                    } else if (t_diff_3 == 0) {
                        if (t_diff_4 < 0) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        // Branches that end without their own return fall through to here and give false.
        return result;
    }


    /**
     * 恶劣天气提醒
     */
    protected boolean badWeather(MyCityBean city) {
        boolean result = false;
        Log.i("info","city"+city.mNickName);
        // 空气污染等级不低于8
        if (city.mAirGradeNumber >= 8) {
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = sdf.format(new java.util.Date());
        // Offsets -1 to -3 give tomorrow and the two days after it, since getHistoryDate subtracts
        // its offset.
        int tomorrow = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -1));
        int afterTomorrow = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -2));
        int afterTomorrowA = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -3));
        int afterTomorrowB = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -4));
        int afterTomorrowC = MUtils.dateToWeek(MUtils.getHistoryDate(todayDate, -5));
        int hight1 = 0;
        int hight2 = 0;
        int hight3 = 0;
        Log.i("info","cityweekDatas"+(city.mWeekDatas == null ? null : city.mWeekDatas.size()));
        if (!checkWeeksDatas(city.mWeekDatas)) {
            return false;
        }
        List<MyCityBean.WeekData> weeks = city.mWeekDatas;
        for (int i = 0; i < weeks.size(); i++) {
            MyCityBean.WeekData preWeek = weeks.get(i);
            if (preWeek.mWeekRes == tomorrow) {
                hight1 = preWeek.mHTemperature;
                // Tomorrow's API description is mapped to a string resource id and compared with
                // the listed severe-weather ids; any match triggers at once.
                int description = MUtils.getWeatherStringFromAPIRes(mContext, preWeek.mTemperatureDescription);
                Log.i("info","description" + description);
                if (description == R.string.weather_downpour ||
                        description == R.string.weather_rainstorm ||
                        description == R.string.weather_heavy_rain ||
                        description == R.string.weather_severe_rainstorm ||
                        description == R.string.weather_heavy_snow ||
                        description == R.string.weather_rainstorm_snow ||
                        description == R.string.weather_duststorm ||
                        description == R.string.weather_heavy_rain2 ||
                        description == R.string.weather_heavy_rain_to_lager1 ||
                        description == R.string.weather_heavy_rain_to_lager2 ||
                        description == R.string.weather_heavy_rain_to_lager1_1 ||
                        description == R.string.weather_heavy_rain_to_lager2_1 ||
                        description == R.string.weather_heavy_to_snow ||
                        description == R.string.weather_heavy_to_snow_1 ||
                        description == R.string.weather_heavy_rain2_1 ||
                        description == R.string.weather_freezing_rain ||
                        description == R.string.weather_strong_sandstorm ||
                        description == R.string.weather_dust ||
                        description == R.string.weather_blowing_sand ||
                        description == R.string.weather_smoke_haze ||
                        description == R.string.weather_hailstone
                        ) {
                    return true;
                }
            } else if (preWeek.mWeekRes == afterTomorrow) {
                hight2 = preWeek.mHTemperature;
            } else if (preWeek.mWeekRes == afterTomorrowA) {
                hight3 = preWeek.mHTemperature;
            } else if (preWeek.mWeekRes == afterTomorrowB) {
                int hight4 = preWeek.mHTemperature;
            } else if (preWeek.mWeekRes == afterTomorrowC) {
                int hight5 = preWeek.mHTemperature;
            }
        }

        // The heat alert needs highs of at least 35 on all three days; a day missing from the list
        // keeps 0 and fails. Example: 36, 35, 37 triggers; 36, 34, 37 does not.
        if (hight1 >= 35 && hight2 >= 35 && hight3 >= 35) {
            return true;
        }
        return result;
    }

    /**
     * 检查信息
     */
    private boolean checkWeeksDatas(List<MyCityBean.WeekData> datas) {
        // A null list gives false, an empty list gives true, and any entry with an empty
        // description gives false.
        if (datas != null) {
            for (MyCityBean.WeekData data : datas) {
                if (TextUtils.isEmpty(data.mTemperatureDescription))
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
