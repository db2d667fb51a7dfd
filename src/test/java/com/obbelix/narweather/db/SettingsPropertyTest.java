/*
 * Checks SettingsProperty, the typed settings store reached through getInstance. Missing keys
 * yield the caller's default, and values of each type round-trip. One key may be rewritten with
 * another type. Each write or removal notifies observers of BaseDatabase.SEETINGS_URI only.
 * Recorder is a ContentObserver that appends each URI it is told about; its Handler is built on
 * the test thread, which Robolectric runs on the main looper, so tests idle that looper before
 * reading the list.
 */
package com.obbelix.narweather.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obbelix.narweather.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsPropertyTest extends AppTest {

    @Test
    public void missingKeysGiveTheCallersDefaultAndAnyKeyHoldsAnyText() {
        SettingsProperty db = SettingsProperty.getInstance(app());
        assertNull(db.getStringProperties("settings_remind_morning_time", null));
        assertTrue(db.getBooleanProperties("settings_i_manager_point", true));
        assertFalse(db.getBooleanProperties("settings_i_am_back_point1", false));
        assertEquals(-3, db.getIntProperties("settings_share_weibo_count", -3));
        assertEquals(7L, db.getLongProperties("settings_check_update_flag", 7L));

        // A value of 5000 repeated non-ASCII characters in a JSON wrapper, under a non-ASCII key,
        // must come back unchanged, so neither length nor encoding may alter stored text.
        String json = "{\"result\":{\"data\":\"" + String.join("", Collections.nCopies(5000, "晴")) + "\"}}";
        db.putStringProperties("天河", json);
        // Zero must read back as 0 rather than the default -3, so a stored zero is never mistaken
        // for a missing key.
        db.putIntProperties("settings_share_weibo_count", 0);
        db.putLongProperties("settings_check_update_flag", 1500000000000L);
        assertEquals(json, db.getStringProperties("天河", null));
        assertEquals(0, db.getIntProperties("settings_share_weibo_count", -3));
        assertEquals(1500000000000L, db.getLongProperties("settings_check_update_flag", 7L));
        // After removal the key reads as missing again, so the caller's default "none" comes back.
        db.removeProperties("天河");
        assertEquals("none", db.getStringProperties("天河", "none"));
    }

    @Test
    public void aKeyMayChangeType() {
        SettingsProperty db = SettingsProperty.getInstance(app());
        db.putStringProperties("settings_remind_night", "20:00");
        // The text "20:00" is no boolean or int, and each getter is expected to return the
        // caller's default (true, then 5) instead of failing.
        assertTrue(db.getBooleanProperties("settings_remind_night", true));
        assertEquals(5, db.getIntProperties("settings_remind_night", 5));
        db.putBooleanProperties("settings_remind_night", false);
        assertFalse(db.getBooleanProperties("settings_remind_night", true));
        db.putIntProperties("settings_remind_night", 3);
        assertEquals(3L, db.getLongProperties("settings_remind_night", 0L));
    }

    @Test
    public void everyWriteNotifiesExactlyTheSettingsUri() throws Exception {
        // Both observers are registered before any write, so the lists below hold exactly these
        // writes' notifications.
        Recorder settings = Recorder.on(BaseDatabase.SEETINGS_URI);
        Recorder users = Recorder.on(BaseDatabase.USER_URI);
        final SettingsProperty db = SettingsProperty.getInstance(app());
        db.putStringProperties("settings_default_city", "天河");
        db.putIntProperties("settings_share_qq_count", 1);
        db.putLongProperties("settings_check_update_flag", 1L);
        db.removeProperties("settings_default_city");
        // Written from a worker thread, as the network code does.
        Thread worker = new Thread(() -> SettingsProperty.getInstance(app()).putBooleanProperties("isFirstUse", false));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Five writes, counting the removal and the worker's boolean, give five notifications,
        // each for the settings URI.
        assertEquals(Collections.nCopies(5, BaseDatabase.SEETINGS_URI), settings.uris);
        assertTrue(users.uris.isEmpty());
        assertTrue(BaseDatabase.SEETINGS_URI.toString().endsWith("setting"));
        // getInstance returns the same object whether given the application or its application
        // context.
        assertSame(db, SettingsProperty.getInstance(app().getApplicationContext()));
    }

    /** Records the URIs it is told about; registered as MainAct registers its observer. */
    static class Recorder extends ContentObserver {
        final List<Uri> uris = new ArrayList<>();

        Recorder() {
            // The no-argument Handler binds to the creating thread's looper, so onChange runs only
            // when that looper is idled.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            uris.add(uri);
        }

        static Recorder on(Uri uri) {
            Recorder r = new Recorder();
            app().getContentResolver().registerContentObserver(uri, false, r);
            return r;
        }
    }
}
