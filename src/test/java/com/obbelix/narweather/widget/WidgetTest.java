/*
 * Drives the home-screen widgets end to end under Robolectric. Widgets are placed with the shadow
 * AppWidgetManager, WidgetUpdateService2 is run for each start the app requests, and the periodic
 * update alarm, found by its action, is fired by hand. WidgetHost makes provider-wide and partial
 * updates reach the placed views, so assertions read the texts and icons a launcher would show.
 * The tests cover the shown weather and tap targets, the update period, and WidgetSettingAct with
 * and without placed widgets.
 */
package com.obbelix.narweather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AlermAct;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.act.ReminderTest;
import com.obbelix.narweather.act.WidgetSettingAct;
import com.obbelix.narweather.service.WidgetUpdateService2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The home-screen widgets, WidgetUpdateService2 and WidgetSettingAct. */
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTest {

    /**
     * The launcher's part: an update for a provider reaches each of its placed widgets, and a
     * partial update is applied onto the shown views (the held full views stay).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Routes a provider-wide update through the id-array overload, so every widget placed for
         * that provider receives the views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // reapply changes the view already shown for each id in place. The shadow's stored
            // full views are untouched, so a later rebuild uses the last full update, which the
            // rotation checks in the tests rely on.
            for (int id : ids) {
                views.reapply(app(), getViewFor(id));
            }
        }
    }

    /**
     * Created on the first start intent and then reused, so every later start reaches the same
     * service instance; the first test destroys it to stop its clock.
     */
    private ServiceController<WidgetUpdateService2> service;

    private static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Runs the update service for each start the app asked for, as the system does. */
    private void runStartedServices() {
        // Each getNextStartedService call consumes one queued intent, so the loop drains the
        // queue; intents for other services are dropped without running.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(WidgetUpdateService2.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(WidgetUpdateService2.class, i).create();
                }
                // withIntent sets the intent the next onStartCommand sees, so each call gets the
                // intent that was queued.
                service.withIntent(i).startCommand(0, 1);
            }
        }
        idle(200);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Picks the alarm whose PendingIntent carries the action WIDGET_UPDATE_PERIOD, or null when
     * none is scheduled.
     */
    private static ScheduledAlarm updateAlarm() {
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if ("WIDGET_UPDATE_PERIOD".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private static String text(int widget, int id) {
        return ((TextView) host().getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Hands waitFor a check that re-reads the text each time, since the widget is filled only
     * after the service's update has run.
     */
    private static boolean shows(int widget, int id, String value) {
        return waitFor(() -> value.equals(text(widget, id)));
    }

    private static int icon(int widget, int id) {
        ImageView v = (ImageView) host().getViewFor(widget).findViewById(id);
        // getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
        // compare with R.mipmap ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    @Test
    public void widgetsShowTheDefaultCityAndOpenItsAlert() {
        launchLoaded();
        int b = host().createWidget(AppWidget_B2.class, R.layout.widget_b_layout);
        int e = host().createWidget(AppWidget_E2.class, R.layout.widget_e_layout);
        // Taken before G exists, so the clock may show this minute or the next if a minute
        // boundary passes during setup.
        String before = now("HH:mm");
        int g = host().createWidget(AppWidget_G2.class, R.layout.widget_g_layout);
        runStartedServices();
        shadowOf(alarms()).fireAlarm(updateAlarm()); // its first time is now

        assertTrue(shows(e, R.id.widget_e_city, "天河"));
        // E and G share the widget_e ids for the weather part, so one loop checks both.
        for (int w : new int[]{e, g}) {
            assertTrue(shows(w, R.id.widget_e_temp, "27°"));
            assertEquals("多云", text(w, R.id.widget_e_weather));
            assertEquals(R.mipmap.ic_1_cloudy, icon(w, R.id.widget_e_image));
            assertEquals("天河", text(w, R.id.widget_e_city));
            assertEquals("48 · 优", text(w, R.id.widget_e_polute_num) + text(w, R.id.widget_e_polute_sit));
            assertEquals("21 ~ 28°", text(w, R.id.widget_e_temp_range));
        }
        assertEquals("27° 多云", text(b, R.id.widget_b_temp) + " " + text(b, R.id.widget_b_weather));
        assertEquals(R.mipmap.ic_1_cloudy, icon(b, R.id.widget_b_image));
        String time = text(g, R.id.widget_g_time);
        assertTrue(time, time.equals(before) || time.equals(now("HH:mm")));
        assertEquals(now("MM月dd日"), text(g, R.id.widget_g_mouth));
        assertEquals("四月初九", text(g, R.id.widget_g_mouth_china));
        String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes week:
        // Tuesday is 3 and maps to week[2], 周二.
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], text(g, R.id.widget_g_week));

        // With the default click setting, a tap on E starts AlermAct for the shown city.
        host().getViewFor(e).performClick();
        Intent open = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(AlermAct.class.getName(), open.getComponent().getClassName());
        assertEquals("天河", open.getStringExtra("city"));

        idle(1100); // the clock has ticked: a rebuilt G still shows the weather
        // Rebuilding G from its stored full views after the clock's partial updates must still
        // show the temperature.
        host().reconstructWidgetViewAsIfPhoneWasRotated(g);
        assertEquals("27°", text(g, R.id.widget_e_temp));

        // Started again in another city: a tap opens that city's alert.
        System.setProperty("narweather.location", "广东省,深圳市,龙岗区");
        // LocationClient reads this property on start, so this launch locates the phone in 深圳.
        launchLoaded();
        // The services run only once the city preference holds 深圳, so the update fetches the new
        // city.
        waitFor(() -> "深圳".equals(app().getSharedPreferences("city_pref", Context.MODE_PRIVATE).getString("broadcastadress", null)));
        runStartedServices();
        shadowOf(alarms()).fireAlarm(updateAlarm());
        assertTrue(shows(e, R.id.widget_e_city, "深圳"));
        host().getViewFor(e).performClick();
        assertEquals("深圳", shadowOf((Application) app()).getNextStartedActivity().getStringExtra("city"));

        // Destroyed, the service's clock no longer ticks.
        service.destroy();
        ((TextView) host().getViewFor(g).findViewById(R.id.widget_g_time)).setText("--");
        // After the overwrite, a clock still ticking would replace "--" within this idle.
        idle(1100);
        assertEquals("--", text(g, R.id.widget_g_time));
    }

    @Test
    public void updateAlarmRefetchesAndRepeatsAtThePeriod() {
        launchLoaded();
        int e = host().createWidget(AppWidget_E2.class, R.layout.widget_e_layout);
        runStartedServices();
        ScheduledAlarm alarm = updateAlarm();
        // The default period is 3600000 ms, one hour.
        assertEquals(3600000L, alarm.interval);

        ((TextView) host().getViewFor(e).findViewById(R.id.widget_e_temp)).setText("--");
        // The temperature was blanked just before, so 27° reappearing shows the fired alarm
        // refetched and redrew.
        shadowOf(alarms()).fireAlarm(alarm);
        assertTrue(shows(e, R.id.widget_e_temp, "27°"));
        // Firing moves the next trigger exactly one interval later.
        assertEquals(alarm.triggerAtTime + 3600000L, updateAlarm().triggerAtTime);

        // A period chosen in the settings (stored in hours) holds when the service starts again.
        app().getSharedPreferences("update", Context.MODE_PRIVATE).edit().putLong("update_period", 3).commit();
        app().startService(new Intent(app(), WidgetUpdateService2.class));
        runStartedServices();
        assertEquals(3 * 3600000L, updateAlarm().interval);
    }

    private static String text(WidgetSettingAct act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Opens a row's menu and picks the item with this title. */
    private static void choose(WidgetSettingAct act, int row, String title) {
        // The row's click shows a popup whose content view is a ListView; each item whose text
        // equals title is clicked.
        act.findViewById(row).performClick();
        idle(100);
        ListView list = (ListView) shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        idle(200);
    }

    @Test
    public void settingsAreInertWithoutWidgetAndApplyChoicesWithOne() {
        MainAct main = launchLoaded();
        Intent intent = ReminderTest.openFromSettings(main, R.id.layout2);
        assertEquals(WidgetSettingAct.class.getName(), intent.getComponent().getClassName());
        WidgetSettingAct act = Robolectric.buildActivity(WidgetSettingAct.class, intent).setup().get();
        // With no widget placed, the notice is shown, the title is greyed, the default period
        // 1小时1次 is listed, and row clicks open no popup.
        assertEquals(View.VISIBLE, act.findViewById(R.id.no_widget_title).getVisibility());
        assertEquals(act.getString(R.string.act_widget_setting_title_no_widget_desc), text(act, R.id.act_widget_setting_des));
        assertEquals(Color.parseColor("#c6c6c6"), ((TextView) act.findViewById(R.id.title1)).getCurrentTextColor());
        assertEquals("1小时1次", text(act, R.id.content1));
        act.findViewById(R.id.layout1).performClick();
        act.findViewById(R.id.layout2).performClick();
        assertNull(shadowOf((Application) app()).getLatestPopupWindow());

        int e = host().createWidget(AppWidget_E2.class, R.layout.widget_e_layout);
        int b = host().createWidget(AppWidget_B2.class, R.layout.widget_b_layout);
        runStartedServices();
        shadowOf(alarms()).fireAlarm(updateAlarm()); // its first time is now
        assertTrue(shows(b, R.id.widget_b_temp, "27°") && shows(e, R.id.widget_e_temp, "27°"));
        // Rebuilt so the activity sees the widgets now placed and enables its rows.
        act = Robolectric.buildActivity(WidgetSettingAct.class, intent).setup().get();
        assertEquals(View.GONE, act.findViewById(R.id.no_widget_title).getVisibility());
        choose(act, R.id.layout1, "2小时1次");
        // 2小时1次 is stored as 2 hours, and the alarm is rescheduled at once to 7200000 ms.
        assertEquals(2L, app().getSharedPreferences("update", Context.MODE_PRIVATE).getLong("update_period", 0));
        assertEquals("2小时1次", text(act, R.id.content1));
        assertEquals(2 * 3600000L, updateAlarm().interval);

        choose(act, R.id.layout2, "进入App");
        assertEquals("enter_app", app().getSharedPreferences("update", Context.MODE_PRIVATE).getString("widget_click", null));
        assertEquals("进入App", text(act, R.id.content2));
        // With enter_app chosen, a tap on E opens MainAct instead of AlermAct.
        host().getViewFor(e).performClick();
        Intent open = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), open.getComponent().getClassName());

        // 透明度 100%: B's background turns fully transparent.
        ((SeekBar) act.findViewById(R.id.seekbar)).setProgress(100);
        idle(200);
        assertEquals("100%", text(act, R.id.content3));
        // At 100% the alpha of B's background colour is 0.
        assertEquals(0, Color.alpha(((ColorDrawable) host().getViewFor(b).getBackground()).getColor()));
        // Rebuilt after those partial updates, the widgets keep their weather.
        host().reconstructWidgetViewAsIfPhoneWasRotated(b);
        host().reconstructWidgetViewAsIfPhoneWasRotated(e);
        assertEquals("27°", text(b, R.id.widget_b_temp));
        assertEquals("27°", text(e, R.id.widget_e_temp));

        // With the last widget removed, the settings are inert again (the stored 透明度 is shown).
        host().getAppWidgetProviderFor(e).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host().getAppWidgetProviderFor(b).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        act = Robolectric.buildActivity(WidgetSettingAct.class, intent).setup().get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.no_widget_title).getVisibility());
        // The seek bar is restored from the stored value, 100.
        assertEquals(100, ((SeekBar) act.findViewById(R.id.seekbar)).getProgress());
        assertEquals("100%", text(act, R.id.content3));
    }
}
