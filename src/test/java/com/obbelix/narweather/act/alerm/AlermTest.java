/*
 * Tests the reminder receivers, the AlermAct alert screen and the weather rules that
 * AlermNightReceiver applies. The scheduling test sets reminder times through ReminderAct's dialog
 * and fires the alarms through the AlarmManager shadow. It reads the alerts back from the
 * application's queue of started activities with startedAlerts. The alert tests build AlermAct
 * directly with city and which extras. The rule test feeds MyCityBean week data built by city to
 * the receiver's condition methods.
 */
package com.obbelix.narweather.act.alerm;

import static com.obbelix.narweather.act.ReminderTest.alarmFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AlermAct;
import com.obbelix.narweather.act.ReminderAct;
import com.obbelix.narweather.act.ReminderTest;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.MUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The reminder alarms, their receivers, and the alert screen AlermAct. */
public class AlermTest extends AppTest {

    /** Sets a reminder's time in its dialog (hours step by one, minutes by five) and saves it. */
    private static void setTime(ReminderAct act, int row, int hour, int minute) {
        // Only hour_add and minute_add are clicked. Both wrap, so the hour loop ends for any hour
        // from 0 to 23, for example seven clicks from 20 to 3. The minute must be a multiple of
        // five, or its loop never stops.
        act.findViewById(row).performClick();
        View w = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        while (Integer.parseInt(((TextView) w.findViewById(R.id.left_time)).getText().toString()) != hour) {
            w.findViewById(R.id.hour_add).performClick();
        }
        while (Integer.parseInt(((TextView) w.findViewById(R.id.right_time)).getText().toString()) != minute) {
            w.findViewById(R.id.minute_add).performClick();
        }
        w.findViewById(R.id.ok).performClick();
    }

    /** Takes the AlermAct intents started so far. */
    private static List<Intent> startedAlerts(List<Intent> out) {
        // Drains every started activity intent from the application's shadow, keeping only
        // AlermAct ones and dropping the rest. Returning out lets the call sit inside a waitFor
        // condition while it collects, so repeated calls add up.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(AlermAct.class.getName())) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void alarmSchedulesTheNextOneAndAlertsWhenTheConditionHolds() {
        ReminderAct act = ReminderTest.openReminder(launchLoaded());
        assertTrue(waitFor(() -> UserProperty.getInstance(app()).queryAllUsers().size() == 3));
        // The night and sudden-change reminders are set for now, as when their alarms go off.
        Calendar due = Calendar.getInstance();
        // The minute is rounded down to a step the dialog can reach, so 14:37:42 becomes 14:35:00.
        due.set(Calendar.MINUTE, due.get(Calendar.MINUTE) / 5 * 5);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        setTime(act, R.id.layout3, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        setTime(act, R.id.layout4, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));

        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarmFor(AlermNightReceiver.class));
        shadowOf(am).fireAlarm(alarmFor(AlermWeatherMutationReceiver.class));
        idle(200);
        // Each fired receiver must have set its next alarm exactly one day after the time that was
        // set.
        due.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(due.getTimeInMillis(), alarmFor(AlermNightReceiver.class).triggerAtTime);
        assertEquals(due.getTimeInMillis(), alarmFor(AlermWeatherMutationReceiver.class).triggerAtTime);

        // Sudden change covers the other cities: 北京 cools with 暴雨 tomorrow, 上海 does not.
        // The night reminder's default city, 天河, is fair and mild: no alert.
        List<Intent> alerts = new ArrayList<>();
        // The first wait ends at the first alert. The longer pause then gives the other city
        // checks time to start any further alert, and the last drain collects them, so the count
        // checked is the final one.
        waitFor(() -> !startedAlerts(alerts).isEmpty());
        idle(2000);
        startedAlerts(alerts);
        assertEquals(1, alerts.size());
        assertEquals("北京", alerts.get(0).getStringExtra("city"));
        // which is 4, the same value the sudden-change receiver's alarm intent carries.
        assertEquals(4, alerts.get(0).getIntExtra("which", -1));

        // A reminder with no time stored sets no next alarm (one in the past would fire at once).
        app().sendBroadcast(new Intent(app(), AlermMorningReceiver.class).putExtra("which", 2));
        idle(200);
        assertNull(alarmFor(AlermMorningReceiver.class));
    }

    @Test
    public void alertLoadsItsCityBeforeTheAppHasParsedAny() {
        AlermAct alert = openAlert("北京", 4);
        // Built before any launch, the alert screen has to fetch the city's weather itself, so the
        // test polls until the temperature appears.
        assertTrue(waitFor(() -> shownTexts(alert, R.id.temperature_number).contains("24°")));
    }

    /** Opens AlermAct as BaseAlermReceiver.showAlertActivity does. */
    private static AlermAct openAlert(String city, int which) {
        Intent i = new Intent(app(), AlermAct.class).putExtra("city", city).putExtra("which", which)
                .setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(AlermAct.class, i).setup().get();
    }

    @Test
    public void alertRingsSnoozesAndCloses() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is recorded. The default notification sound is registered with
        // the shadow as 1000 ms long with no preparation delay, so a player using it can start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // An alert page starts from the weather the app has already parsed.
        launchLoaded();

        // The morning reminder neither vibrates nor rings.
        AlermAct act = openAlert("北京", 2);
        // For which 2, the morning reminder, no vibration pattern is set and no player is created.
        assertNull(shadowOf(vibrator).getPattern());
        assertTrue(players.isEmpty());
        act.findViewById(R.id.i_am_content).performClick();
        assertFalse(act.isFinishing());
        act.findViewById(R.id.i_know).performClick();
        assertTrue(act.isFinishing());

        AlermAct alert = openAlert("北京", 4);
        // The sudden-change alert vibrates with the pattern 100, 400 and plays through the first
        // player created.
        assertArrayEquals(new long[]{100, 400}, shadowOf(vibrator).getPattern());
        assertTrue(players.get(0).isPlaying());
        assertTrue(waitFor(() -> shownTexts(alert, R.id.temperature_number).contains("24°")));
        alert.findViewById(R.id.remind_later).performClick();
        // now is read just before 30 minutes is chosen, so the new alarm must fall 30 minutes
        // later within five seconds and carry the same which.
        long now = System.currentTimeMillis();
        alert.findViewById(R.id.remind_30).performClick();
        ScheduledAlarm later = alarmFor(AlermWeatherMutationReceiver.class);
        assertTrue(Math.abs(later.triggerAtTime - now - 30 * 60000L) < 5000);
        assertEquals(4, shadowOf(later.operation).getSavedIntent().getIntExtra("which", -1));
        assertEquals("将在30分钟后再次提醒", ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isFinishing());

        act = openAlert("北京", 3);
        // For which 3, a tap anywhere on the parent layout closes the alert, and an alert with no
        // city finishes at once.
        act.findViewById(R.id.parent_layout).performClick();
        assertTrue(act.isFinishing());
        assertTrue(openAlert(null, 3).isFinishing());
    }

    /** A city as the app parses it: two past days, then today and the days after it. */
    private static MyCityBean city(String now, int[] highs, int[] lows, String... days) {
        // Builds 2 + highs.length week entries. The first two have a high of 25, a low of 20 and
        // 晴. Each later entry i takes highs[i], lows[i] and days[i], so lows and days need at
        // least as many entries as highs. With seven highs the list has nine entries, and today is
        // the third.
        MyCityBean city = new MyCityBean("测试");
        city.mTemperatureDescription = now;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (int i = -2; i < highs.length; i++) {
            MyCityBean.WeekData d = new MyCityBean.WeekData();
            d.mWeekRes = MUtils.dateToWeek(MUtils.getHistoryDate(today, -i));
            d.mHTemperature = i < 0 ? 25 : highs[i];
            d.mLTemperature = i < 0 ? 20 : lows[i];
            d.mTemperatureDescription = i < 0 ? "晴" : days[i];
            city.mWeekDatas.add(d);
        }
        return city;
    }

    @Test
    public void conditionRules() {
        AlermNightReceiver r = new AlermNightReceiver();
        // The receiver is made outside a broadcast, so its context is set directly before its rule
        // methods are called.
        r.mContext = app();
        int[] mild = {28, 28, 29, 29, 30, 31, 31};
        int[] lows = {21, 21, 22, 22, 23, 23, 24};
        String[] fair = {"多云", "晴", "多云", "晴", "多云", "阴", "多云"};

        // locationCityCondition: quiet only while fair now, the next two highs below 35 and
        // tomorrow not much warmer than today.
        assertFalse(r.locationCityCondition(city("多云", mild, lows, fair)));
        assertTrue(r.locationCityCondition(city("小雨", mild, lows, fair)));
        // A high of 35 tomorrow or 36 the day after breaks the quiet state. So does tomorrow's
        // high of 32 against today's 28, four warmer, while mild's 28 then 28 does not.
        assertTrue(r.locationCityCondition(city("晴", new int[]{28, 35, 30, 30, 30, 30, 30}, lows, fair)));
        assertTrue(r.locationCityCondition(city("晴", new int[]{28, 30, 36, 30, 30, 30, 30}, lows, fair)));
        assertTrue(r.locationCityCondition(city("晴", new int[]{28, 32, 30, 30, 30, 30, 30}, lows, fair)));
        // A low rising from 21 to 24 tomorrow also counts, with the highs unchanged.
        assertTrue(r.locationCityCondition(city("晴", mild, new int[]{21, 24, 22, 22, 22, 22, 22}, fair)));
        assertFalse(r.locationCityCondition(city("小雨", mild, lows, "多云", "", "晴", "晴", "晴", "晴", "晴")));

        // temperatureCooling: highs falling 2, 2, 1, 2 or by 4 at once; lows falling 1 a day;
        // it needs the whole week.
        assertFalse(r.temperatureCooling(city("晴", mild, lows, fair)));
        // Highs 30, 28, 26, 25, 23 fall by 2, 2, 1, 2 and count; ending at 25, 25 breaks the run.
        assertTrue(r.temperatureCooling(city("晴", new int[]{30, 28, 26, 25, 23, 23, 23}, lows, fair)));
        assertFalse(r.temperatureCooling(city("晴", new int[]{30, 28, 26, 25, 25, 25, 25}, lows, fair)));
        // A single drop of four counts: 30 to 26 here, and 28 to 24 in the last case.
        assertTrue(r.temperatureCooling(city("晴", new int[]{30, 26, 26, 26, 26, 26, 26}, lows, fair)));
        assertTrue(r.temperatureCooling(city("晴", mild, new int[]{15, 14, 13, 12, 11, 11, 11}, fair)));
        // Five highs, seven entries in all with the two past days, give false even though the
        // falls match.
        assertFalse(r.temperatureCooling(city("晴", new int[]{30, 28, 26, 25, 23}, lows, fair)));
        assertTrue(r.temperatureCooling(city("晴", new int[]{30, 28, 24, 24, 24, 24, 24}, lows, fair)));

        // badWeather: severe weather tomorrow (not on other days), three hot days, or air grade 8.
        assertFalse(r.badWeather(city("晴", mild, lows, fair)));
        // The second description is tomorrow's, and 暴雨 there counts, while 暴雨 now, today and the
        // day after does not.
        assertTrue(r.badWeather(city("晴", mild, lows, "晴", "暴雨", "晴", "晴", "晴", "晴", "晴")));
        assertFalse(r.badWeather(city("暴雨", mild, lows, "暴雨", "晴", "暴雨", "晴", "晴", "晴", "晴")));
        // Highs of 35, 36, 35 make three hot days in a row; 35, 36, 34 does not.
        assertTrue(r.badWeather(city("晴", new int[]{30, 35, 36, 35, 30, 30, 30}, lows, fair)));
        assertFalse(r.badWeather(city("晴", new int[]{30, 35, 36, 34, 30, 30, 30}, lows, fair)));
        MyCityBean smog = city("晴", mild, lows, fair);
        smog.mAirGradeNumber = 8;
        assertTrue(r.badWeather(smog));
        // No week data: no notice.
        MyCityBean none = city("晴", mild, lows, fair);
        none.mWeekDatas = null;
        assertFalse(r.badWeather(none));
    }
}
