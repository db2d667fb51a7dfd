package com.obbelix.narweather.act.alerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obbelix.narweather.AppTest;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Push messages reach the service MainAct hands to the push agent. */
public class PushTest extends AppTest {

    /** Whether the app logged a line containing this text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a push message the way the push SDK does: an intent to the service, "body" = JSON. */
    private static void deliver(String body) {
        Intent intent = new Intent(app(), MyPushIntentService.class).putExtra("body", body);
        MyPushIntentService service = Robolectric.buildService(MyPushIntentService.class, intent)
                .create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void pushMessageIsParsedAndItsClickTracked() {
        launch();
        assertEquals(MyPushIntentService.class, PushAgent.getInstance(app()).getPushIntentServiceClass());
        SharedPreferences track = app().getSharedPreferences("umeng_utrack", Context.MODE_PRIVATE);

        deliver("{\"msg_id\":\"m1\",\"body\":{\"title\":\"降温提醒\",\"text\":\"明天降温8度\",\"custom\":\"city=广州\"}}");
        assertTrue(logged("Title: 降温提醒"));
        assertTrue(logged("Text: 明天降温8度"));
        assertTrue(logged("Custom: city=广州"));
        assertEquals(1, track.getInt("click_count", 0));
        assertEquals("降温提醒", track.getString("last_click_title", null));

        // A body that is not JSON is only logged (its stack trace): no click is tracked.
        deliver("not json");
        assertFalse(logged("Get message: not json"));
        assertEquals(1, track.getInt("click_count", 0));
    }
}
