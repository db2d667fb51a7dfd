/*
 * Drives MainAct's feedback conversation under Robolectric. openRow taps a drawer row and runs the
 * main looper's clock forward, so the delayed switch and the keyboard have both happened before
 * any check. Each test types into feedback_input and clicks feedback_send, then compares the shown
 * rows with the reply list held by the activity's conversation manager. The first test relaunches
 * after closeSeeded to see a sent message again. The second POSTs developer replies to the stub
 * server while the activity is stopped, waits for the manager's sync, and DELETEs them in a
 * finally block.
 */
package com.obbelix.narweather.act.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.db.SettingsProperty;
import com.rallanix.expand.views.CircleBackground;
import com.umeng.fb.model.Reply;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Hosts;

/** The feedback conversation, from the drawer's feedback row (row 2). */
public class FeedbackTest extends AppTest {

    /**
     * The second test POSTs developer replies to this path, with an optional created_at query, and
     * sends a DELETE to it afterwards.
     */
    private static final String DEV_REPLY = "/api/v2/feedback/reply/dev";

    /** Runs the main looper's clock forward (whatever the machine's speed). */
    static void advance(long millis) {
        // idleFor runs every main-looper task that falls due within the span and moves
        // Robolectric's clock instead of sleeping, so delayed posts run the same on any machine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a drawer row; lets the switch (200 ms), the keyboard (500 ms) and the scroll run. */
    static void openRow(MainAct act, int row) {
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        // getView builds a row view for the click, and the position and id both pass as the row
        // index; 1500 ms covers the 200 ms and 500 ms delays plus the scroll.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        advance(1500);
    }

    private static String time(long millis) {
        // The same MM/dd HH:mm pattern in the default time zone as the shown time labels, so a
        // reply's created_at can be compared as text.
        return new SimpleDateFormat("MM/dd HH:mm").format(new Date(millis));
    }

    private static void send(MainAct act, String text) {
        ((EditText) act.findViewById(R.id.feedback_input)).setText(text);
        act.findViewById(R.id.feedback_send).performClick();
    }

    @Test
    public void sentMessagesShowOnTheRightAndSurviveARestart() {
        ActivityController<MainAct> controller = launch();
        final MainAct act = controller.get();
        openRow(act, 2);
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditText input = (EditText) act.findViewById(R.id.feedback_input);
        View sendButton = act.findViewById(R.id.feedback_send);
        // With the field still empty, the send button starts out disabled.
        assertFalse(sendButton.isEnabled());

        // The keyboard's send key on an empty field only toasts.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(act.getString(R.string.i_feedback_message_null), ShadowToast.getTextOfLatestToast());
        // The toast is the only effect: no reply is added to the conversation.
        assertTrue(act.getUMConversationManager().getConversation().getReplyList().isEmpty());

        input.setText("明天会下雨吗");
        assertTrue(sendButton.isEnabled());
        sendButton.performClick();
        assertEquals("", input.getText().toString());
        // Sending clears the field, and the empty field disables the button again.
        assertFalse(sendButton.isEnabled());
        // The list updates asynchronously, so the row is awaited rather than read at once.
        assertTrue(waitFor(() -> shownTexts(act, R.id.user_content).contains("明天会下雨吗")));
        Reply sent = act.getUMConversationManager().getConversation().getReplyList().get(0);
        // A single user message gives exactly one time label, and it is formatted from that
        // reply's own created_at.
        assertEquals(Collections.singletonList(time(sent.created_at)), shownTexts(act, R.id.user_time));

        // The message must come back from storage on a new launch, not from the first activity's
        // memory.
        closeSeeded(controller);
        final MainAct again = launch().get();
        openRow(again, 2);
        assertTrue(waitFor(() -> shownTexts(again, R.id.user_content).contains("明天会下雨吗")));
    }

    @Test
    public void developerRepliesShowOnTheLeftAndLightTheDotWhileAway() throws Exception {
        ActivityController<MainAct> controller = launch();
        final MainAct act = controller.get();
        final SettingsProperty settings = SettingsProperty.getInstance(act);
        openRow(act, 2);
        send(act, "定位不准");
        assertTrue(waitFor(() -> shownTexts(act, R.id.user_content).contains("定位不准")));

        // The user goes back to the weather page, then to another app; the developers answer,
        // the second time six minutes later.
        act.onBackPressed();
        advance(500);
        // After leaving the feedback page, no conversation rows are shown.
        assertTrue(shownTexts(act, R.id.user_content).isEmpty());
        // Stopping the activity puts the app in the background, the case in which arriving replies
        // should set the drawer dot's flag.
        controller.pause().stop();
        long now = System.currentTimeMillis();
        try {
            Hosts.post(server.url() + DEV_REPLY, "已修复", "text/plain");
            // now + 360000 ms puts this reply six minutes after the first, past the five-minute
            // gap that earns a time label.
            Hosts.post(server.url() + DEV_REPLY + "?created_at=" + (now + 360000), "请更新", "text/plain");
            // The manager syncs every ten seconds (two rounds of waiting for slow machines).
            Callable<Boolean> arrived = () -> settings.getBooleanProperties("settings_i_am_back_point1", false)
                    && act.getUMConversationManager().getConversation().getReplyList().size() == 3;
            // The second waitFor opens a fresh wait window only when the first one times out.
            assertTrue(waitFor(arrived) || waitFor(arrived));
        } finally {
            // The DELETE runs even when the wait fails, so later tests start with no developer
            // replies; a 200 confirms they were cleared.
            HttpURLConnection clear = Hosts.open(server.url() + DEV_REPLY);
            clear.setRequestMethod("DELETE");
            assertEquals(200, clear.getResponseCode());
            clear.disconnect();
        }
        controller.start().resume();
        advance(100);
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        // getChildAt counts only the visible rows, so the first visible position is subtracted to
        // reach drawer row 2.
        View row = menu.getChildAt(2 - menu.getFirstVisiblePosition());
        // A CircleBackground on the row's icon is the lit dot.
        assertTrue(row.findViewById(R.id.icon).getBackground() instanceof CircleBackground);

        openRow(act, 2);
        // Opening the feedback page clears the flag that lights the dot.
        assertFalse(settings.getBooleanProperties("settings_i_am_back_point1", false));
        assertTrue(waitFor(() -> shownTexts(act, R.id.dev_content).size() == 2));
        assertEquals(Arrays.asList("已修复", "请更新"), shownTexts(act, R.id.dev_content));
        // Only the reply more than five minutes after the one before gets a time label.
        List<Reply> replies = act.getUMConversationManager().getConversation().getReplyList();
        // Index 2 is the second developer reply, sent six minutes after the first; index 1 comes
        // right after the user's message and gets no label.
        assertEquals(Collections.singletonList(time(replies.get(2).created_at)), shownTexts(act, R.id.dev_time));
    }
}
