/*
 * Robolectric tests that drive the reminder settings screen and check, after each action, the
 * switches and texts shown, the values kept in SettingsProperty and the alarms held by the
 * AlarmManager shadow. openReminder reaches ReminderAct through MainAct's drawer and settings
 * page. It then builds the activity from the captured intent, because Robolectric does not start
 * it. alarmFor tells the reminders' alarms apart only by the receiver class named in each alarm's
 * saved intent. Other test classes reuse both helpers.
 */
package com.obbelix.narweather.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.alerm.AlermIntelligentReceiver;
import com.obbelix.narweather.act.alerm.AlermMorningReceiver;
import com.obbelix.narweather.act.alerm.AlermNightReceiver;
import com.obbelix.narweather.db.SettingsProperty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The reminder screen (drawer -> 设置 -> 天气提醒). */
public class ReminderTest extends AppTest {

    /** Drawer row 1 (settings), then a row of the settings page; returns the started intent. */
    public static Intent openFromSettings(MainAct main, int row) {
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, 1, 1);
        // Lets the looper run so the settings page opened by the drawer click is in place before
        // its row is looked up.
        idle(400);
        main.findViewById(row).performClick();
        // Takes the intent off the shadow's queue of started activities; it is null when the click
        // started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    public static ReminderAct openReminder(MainAct main) {
        Intent intent = openFromSettings(main, R.id.layout1);
        assertEquals(ReminderAct.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderAct.class, intent).setup().get();
    }

    /** The scheduled alarm whose broadcast goes to this receiver, or null. */
    public static ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The first alarm whose saved intent targets the receiver wins. Alarms without a
        // PendingIntent, or with an intent that names no component, are skipped. A null result is
        // how the tests check that an alarm was cancelled.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The alarm is an exact wake-up due at hour:minute within the coming day. */
    private static void assertDueAt(ScheduledAlarm alarm, int hour, int minute) {
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are joined unpadded, so 7:10 is expected as "7:10", and a mismatch shows
        // both fields in one message.
        assertEquals(hour + ":" + minute, c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The window runs from one minute ago to one day ahead, so a time that has already passed
        // today must be scheduled for tomorrow: at 21:30, a 20:00 reminder is expected about 22.5
        // hours out.
        assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 24 * 3600000L);
    }

    private static boolean on(ReminderAct act, int id) {
        return ((SwitchCompat) act.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id, int times) {
        for (int i = 0; i < times; i++) {
            root.findViewById(id).performClick();
        }
    }

    @Test
    public void showsRemindersAndSwitchesTheirAlarms() {
        ReminderAct act = openReminder(launch().get());
        assertFalse(on(act, R.id.item_switch1));
        assertFalse(on(act, R.id.item_switch2));
        assertTrue(on(act, R.id.item_switch3));
        assertTrue(on(act, R.id.item_switch4));
        // The edit mark covers the first of the two spaces after the time.
        assertEquals("每天晚上20:00  提醒明天的天气", text(act.getWindow().getDecorView(), R.id.content3));

        // Turning the morning reminder on uses its default time, 06:00, which is both scheduled
        // and stored as text.
        act.findViewById(R.id.item_switch2).performClick();
        assertDueAt(alarmFor(AlermMorningReceiver.class), 6, 0);
        SettingsProperty settings = SettingsProperty.getInstance(act);
        assertTrue(settings.getBooleanProperties("settings_remind_morning", false));
        assertEquals("06:00", settings.getStringProperties("settings_remind_morning_time", null));
        assertEquals("每天早上06:00  提醒今天的天气", text(act.getWindow().getDecorView(), R.id.content2));

        // A second click turns it off: the alarm is cancelled and the flag is stored false. The
        // flag is read with a default of true, so the default alone cannot pass the check.
        act.findViewById(R.id.item_switch2).performClick();
        assertNull(alarmFor(AlermMorningReceiver.class));
        assertFalse(settings.getBooleanProperties("settings_remind_morning", true));
    }

    @Test
    public void timeDialogStepsAndStoresTheTime() {
        ReminderAct act = openReminder(launch().get());
        act.findViewById(R.id.layout2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View w = dialog.getWindow().getDecorView();
        assertEquals("06", text(w, R.id.left_time));
        // Hours wrap both ways: seven steps down from 06 pass 00 and land on 23, and one step up
        // from 23 gives 00.
        click(w, R.id.hour_del, 7);
        assertEquals("23", text(w, R.id.left_time));
        click(w, R.id.hour_add, 1);
        assertEquals("00", text(w, R.id.left_time));
        click(w, R.id.hour_add, 7);
        // Minutes step by five and wrap too: one step down from 00 gives 55, one up gives 00, two
        // more give 10. With the seven hour steps above, that makes 07:10.
        click(w, R.id.minute_del, 1);
        assertEquals("55", text(w, R.id.right_time));
        click(w, R.id.minute_add, 1);
        assertEquals("00", text(w, R.id.right_time));
        click(w, R.id.minute_add, 2);
        assertEquals("07:10", text(w, R.id.left_time) + ":" + text(w, R.id.right_time));

        // Saving turns the morning switch on although it was off, stores the time and reschedules
        // the alarm; the pause lets the dialog close.
        w.findViewById(R.id.ok).performClick();
        idle(200);
        assertFalse(dialog.isShowing());
        assertTrue(on(act, R.id.item_switch2));
        assertEquals("07:10", SettingsProperty.getInstance(act)
                .getStringProperties("settings_remind_morning_time", null));
        assertDueAt(alarmFor(AlermMorningReceiver.class), 7, 10);
        assertEquals(act.getString(R.string.i_remind_modify_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(text(act.getWindow().getDecorView(), R.id.content2).contains("07:10"));
    }

    @Test
    public void intelligentGreysMorningAndNightAndRestoresThem() {
        MainAct main = launch().get();
        ReminderAct act = openReminder(main);
        act.findViewById(R.id.item_switch2).performClick(); // morning on
        act.findViewById(R.id.item_switch3).performClick(); // night off

        // Turning intelligent on schedules its own alarm at 20:00 and cancels the morning and
        // night alarms while it stays on.
        act.findViewById(R.id.item_switch1).performClick();
        assertDueAt(alarmFor(AlermIntelligentReceiver.class), 20, 0);
        assertNull(alarmFor(AlermMorningReceiver.class));
        assertNull(alarmFor(AlermNightReceiver.class));
        assertEquals(View.INVISIBLE, act.findViewById(R.id.item_switch2).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.item_switch3_tmp).getVisibility());
        assertEquals(act.getResources().getColor(R.color.i_remind_list_close_title_color),
                ((TextView) act.findViewById(R.id.title2)).getCurrentTextColor());
        // While the night row is greyed, clicking it opens no time dialog, so the latest dialog
        // stays the same object.
        Dialog shown = ShadowDialog.getLatestDialog();
        act.findViewById(R.id.layout3).performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Reopened, the screen shows what was stored.
        act.finish();
        // A new ReminderAct started with a plain intent can only show what was stored, so the
        // switch states come from settings and not from the finished activity.
        act = Robolectric.buildActivity(ReminderAct.class, new Intent(main, ReminderAct.class)).setup().get();
        assertTrue(on(act, R.id.item_switch1));
        assertEquals(View.VISIBLE, act.findViewById(R.id.item_switch2_tmp).getVisibility());

        // Turning intelligent off brings back morning on and night off as they were. It
        // reschedules the morning alarm from its stored time and leaves no night or intelligent
        // alarm.
        act.findViewById(R.id.item_switch1).performClick();
        assertTrue(on(act, R.id.item_switch2));
        assertFalse(on(act, R.id.item_switch3));
        assertEquals(View.VISIBLE, act.findViewById(R.id.item_switch2).getVisibility());
        assertDueAt(alarmFor(AlermMorningReceiver.class), 6, 0);
        assertEquals("06:00", SettingsProperty.getInstance(act)
                .getStringProperties("settings_remind_morning_time", null));
        assertNull(alarmFor(AlermNightReceiver.class));
        assertNull(alarmFor(AlermIntelligentReceiver.class));
    }
}
