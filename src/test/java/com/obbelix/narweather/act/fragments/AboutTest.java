/*
 * Tests the about screen (drawer row 3), its update check and the online config log, all against
 * the stub server's release endpoint. The release there is saved before each test and posted back
 * after it, so the newer release one test publishes does not carry into the next. The launch
 * helpers wait out the start-up check in one of two ways. When the server has a newer release,
 * they answer the prompt with "later". Otherwise they wait for the log line that says the check
 * has run. Dialog waits count the dialogs already shown, so each wait finds a new dialog.
 */
package com.obbelix.narweather.act.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.act.UserAgreementAct;
import com.obbelix.narweather.act.alerm.PushTest;
import com.obbelix.narweather.db.SettingsProperty;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import stubserver.Hosts;

/** The about screen (drawer row 3), the update check and the online config. */
public class AboutTest extends AppTest {

    private static final String CHECK = "/api/check_app_update";
    private static final String FLAG = "settings_check_update_flag";
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. It is subtracted from the
     * stored prompt time to make that time look three days old.
     */
    private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Waits until more dialogs have been shown than the count given and the latest one is showing.
     * For example, waitForDialog(1) after the start-up prompt waits for a second dialog.
     */
    private static Dialog waitForDialog(int shownBefore) {
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Starts the app and answers its start-up update prompt (the server has a newer release) with "later". */
    private static MainAct launchPastPrompt() {
        MainAct act = launch().get();
        // The start-up prompt is the first dialog, so the count is 0. Its next button is the
        // "later" answer.
        waitForDialog(0).findViewById(R.id.next).performClick();
        return act;
    }

    /** Starts the app, whose start-up check finds the server's release is the installed one. */
    private static MainAct launchChecked() {
        MainAct act = launch().get();
        // Waiting for this log line makes sure the start-up check has finished before a test
        // asserts that no dialog appeared.
        assertTrue(waitFor(() -> PushTest.logged("Update: 1")));
        return act;
    }

    /** The README's POST: a newer release than the installed 1.0 (code 1). */
    private static void publishNewer() throws Exception {
        Hosts.post(server.url() + CHECK, "{\"version\":\"1.1\",\"version_code\":2,"
                + "\"update_log\":\"1. 新增24小时天气预报\"}", "application/json");
    }

    private String mRelease;

    @Before
    public void keepRelease() throws Exception {
        // publishNewer changes the release the server holds for all tests, so this copy lets
        // restoreRelease put the release back.
        mRelease = Hosts.get(server.url() + CHECK);
    }

    @After
    public void restoreRelease() throws Exception {
        Hosts.post(server.url() + CHECK, mRelease, "application/json");
    }

    @Test
    public void aboutShowsVersionWeiboAndAgreement() throws Exception {
        MainAct act = launchChecked();
        // launchChecked already waited for the start-up check, so an empty list means it offered
        // nothing.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no update prompt
        FeedbackTest.openRow(act, 3);
        String versionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        assertEquals(Collections.singletonList("V" + versionName), shownTexts(act, R.id.version));

        act.findViewById(R.id.weibo).performClick();
        Intent weibo = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weibo.getAction());
        assertTrue(weibo.getData().getHost().contains("weibo"));

        act.findViewById(R.id.agreement).performClick();
        Intent agreement = shadowOf(act).getNextStartedActivity();
        assertEquals(UserAgreementAct.class.getName(), agreement.getComponent().getClassName());
        UserAgreementAct screen = Robolectric.buildActivity(UserAgreementAct.class, agreement).setup().get();
        assertEquals(act.getString(R.string.user_agreement_text), shownTexts(screen, R.id.agreement_text).get(0));
        screen.findViewById(R.id.tag_id).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newerReleaseIsOfferedThenDownloadedAndInstalled() throws Exception {
        publishNewer();
        JSONObject release = new JSONObject(Hosts.get(server.url() + CHECK));
        MainAct act = launchPastPrompt();
        SettingsProperty settings = SettingsProperty.getInstance(act);
        FeedbackTest.openRow(act, 3);

        act.findViewById(R.id.update).performClick();
        assertEquals(act.getString(R.string.i_about_update_checking), ShadowToast.getTextOfLatestToast());
        // The start-up prompt was already shown, so the manual check's dialog is the second one.
        Dialog dialog = waitForDialog(1);
        assertEquals(release.getString("version"), text(dialog, R.id.version));
        assertEquals(release.getString("update_log"), text(dialog, R.id.content));
        // The time is taken just before "later" is clicked, so the time stored in the flag must be
        // at least this.
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.next).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings.getLongProperties(FLAG, 0) >= before);

        act.findViewById(R.id.update).performClick();
        // The dialog answered with "later" still counts as shown, so this prompt is the third.
        dialog = waitForDialog(2);
        dialog.findViewById(R.id.now).performClick();
        assertFalse(dialog.isShowing());
        Intent[] install = new Intent[1];
        // The install intent only arrives once the download finishes, so the test polls for it.
        // The array lets the lambda store the intent, since it can only capture effectively final
        // locals.
        assertTrue(waitFor(() -> (install[0] = shadowOf(act).getNextStartedActivity()) != null));
        assertEquals(act.getString(R.string.i_about_update_ing), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        assertEquals(act.getCacheDir(), apk.getParentFile());
        // The cached APK's size must match the length of the body Hosts.get returns for the same
        // download path.
        assertEquals(Hosts.get(server.url() + "/download/narweather.apk").length(), apk.length());
    }

    @Test
    public void updateCheckToastsNoUpdateOrNetworkError() throws Exception {
        MainAct act = launchChecked();
        FeedbackTest.openRow(act, 3);
        act.findViewById(R.id.update).performClick();
        assertTrue(waitFor(() -> act.getString(R.string.i_about_update_nothing)
                .equals(ShadowToast.getTextOfLatestToast())));
        // Points the app at port 1 on loopback, so the next check fails and shows the
        // network-error toast instead of a dialog.
        System.setProperty("narweather.server", "http://127.0.0.1:1");
        act.findViewById(R.id.update).performClick();
        assertTrue(waitFor(() -> act.getString(R.string.i_am_refresh_net_error)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void startCheckIsSilentAndPromptsAtMostOnceInThreeDays() throws Exception {
        publishNewer();
        ActivityController<MainAct> first = launch();
        SettingsProperty settings = SettingsProperty.getInstance(first.get());
        // The prompt is dismissed rather than answered, yet the flag is still set, so showing the
        // prompt is enough to store the time.
        waitForDialog(0).dismiss();
        long promptedAt = settings.getLongProperties(FLAG, 0);
        assertTrue(promptedAt > 0);
        closeSeeded(first);

        ActivityController<MainAct> second = launch();
        // A second launch within three days only logs this line, and the count of shown dialogs
        // stays at 1.
        assertTrue(waitFor(() -> PushTest.logged("Already show the dialog")));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        second.pause().stop().destroy();

        // Backdating the stored time by exactly three days is enough for the next launch to prompt
        // again.
        settings.putLongProperties(FLAG, promptedAt - THREE_DAYS);
        launch();
        waitForDialog(1);
        // The start-up check shows no toast, unlike the manual check with its "checking" toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void onlineConfigListenerLogsTheServersTestValue() throws Exception {
        // The expected value is read from the server's own config, and the log is cleared so that
        // an earlier line cannot satisfy the wait.
        String value = new JSONObject(Hosts.get(server.url() + "/check_config_update")).getString("Test");
        ShadowLog.clear();
        launch();
        assertTrue(waitFor(() -> PushTest.logged("Online config: " + value)));
    }
}
