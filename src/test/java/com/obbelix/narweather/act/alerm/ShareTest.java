/*
 * Robolectric tests, run with native graphics so that bitmaps hold real pixels, of the share
 * button on MainAct's first page. They check the screenshot PNG it writes and the ShareDialog it
 * opens, whose rows are ordered by stored use counts. They also check what each row hands to the
 * share libraries' classes and how the dialog closes. share waits until the page stops loading and
 * a new dialog has a laid-out panel. tapRow, dragUp and tap drive the dialog with raw touch events
 * on its decor view.
 */
package com.obbelix.narweather.act.alerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.act.MainShellTest;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.utils.MUtils;
import com.rallanix.expand.views.CircleProgressBar;
import com.rallanix.expand.views.SlideBottomPanel;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The weather page's screenshot and the share dialog, from MainAct's first page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {

    /**
     * The six row views in screen order; the text each one shows depends on the counts, so tapRow
     * finds a row by its text.
     */
    private static final int[] ROWS = {R.id.share_1, R.id.share_2, R.id.share_3, R.id.share_4,
            R.id.share_5, R.id.share_more};

    /**
     * The last-request fields are static and outlive a test, so they are cleared before each test
     * for the null checks to mean anything.
     */
    @Before
    public void resetStandIns() {
        WXAPIFactory.lastReq = null;
        Tencent.lastShareParams = null;
        WeiboShareSDK.lastRequest = null;
    }

    @Test
    public void fabWritesThePagePictureAndOpensTheDialogWithRowsByUse() {
        SettingsProperty settings = SettingsProperty.getInstance(app());
        // With qq at 3, weibo at 1 and the rest at 0, the rows come qq, weibo, then the unused
        // ones with 更多 last, as the order array below expects.
        settings.putIntProperties("settings_share_qq_count", 3);
        settings.putIntProperties("settings_share_weibo_count", 1);
        MainAct act = MainShellTest.launchWithWeather();
        ShareDialog dialog = share(act);

        // The picture: the page from below its title to the bottom of the trend chart, plus the
        // watermark's line.
        File png = new File(MUtils.getScreenShotPath("天河"));
        // The city name is the file name.
        assertTrue(png.getPath().endsWith("/NarWeather/天河.png"));
        Bitmap picture = BitmapFactory.decodeFile(png.getPath());
        View page = currentPage(act);
        int[] title = new int[2], chart = new int[2];
        View titleView = page.findViewById(R.id.title_text), chartView = page.findViewById(R.id.trend_view);
        titleView.getLocationInWindow(title);
        chartView.getLocationInWindow(chart);
        // cropped is the distance from the title's bottom edge to the chart's bottom edge. The
        // picture may exceed it by at most one and a half watermark lines, for example 30 px at
        // density 2.
        int cropped = chart[1] + chartView.getHeight() - title[1] - titleView.getHeight();
        int line = (int) (10 * act.getResources().getDisplayMetrics().density); // watermark size
        assertEquals(page.getWidth(), picture.getWidth());
        assertTrue(picture.getHeight() > cropped && picture.getHeight() <= cropped + line * 3 / 2);
        // The watermark's light text sits at the bottom left of that line; its right half is bare.
        int w = picture.getWidth(), h = picture.getHeight();
        // The background is sampled at the right edge, in the middle of the band that runs from
        // two lines to one line above the bottom. In that band the left half must have over 100
        // other pixels and the right half none.
        int background = picture.getPixel(w - 1, h - line * 3 / 2);
        assertTrue(countOther(picture, 0, w / 2, h - 2 * line, h - line, background) > 100);
        assertEquals(0, countOther(picture, w / 2, w, h - 2 * line, h - line, background));

        // The dialog shows that picture above the panel, whose rows come by use.
        Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.top_image)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the dialog shows the same content that was written to the
        // file.
        assertTrue(shown.sameAs(picture));
        assertTrue(dialog.findViewById(R.id.sbv) instanceof SlideBottomPanel);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bottom_layout).getVisibility());
        int[] order = {R.string.i_share_qq, R.string.i_share_weibo, R.string.i_share_frient,
                R.string.i_share_weixin, R.string.i_share_zone, R.string.i_share_more};
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(act.getString(order[i]), ((TextView) dialog.findViewById(ROWS[i])).getText().toString());
        }
        // Dragged fully up, the whole panel is on screen, 更多's label included.
        View more = dialog.findViewById(R.id.share_more);
        int screen = dialog.getWindow().getDecorView().getHeight();
        // Dragging by the whole screen height is more than the panel can travel, so it ends fully
        // open.
        dragUp(dialog, dialog.findViewById(R.id.title), screen);
        int[] at = new int[2];
        more.getLocationInWindow(at);
        assertTrue(at[1] + more.getHeight() <= screen);
    }

    @Test
    public void rowsShareThroughTheInstalledAppsAndCountTheirUse() {
        MainAct act = MainShellTest.launchWithWeather();
        ShareDialog dialog = share(act);
        // Before either package is installed, these rows only toast; the dialog stays open and no
        // request is recorded.
        tapRow(dialog, R.string.i_share_weixin);
        assertTrue(waitFor(() -> ShadowToast.showedToast(act.getString(R.string.i_share_no_install_weixin))));
        tapRow(dialog, R.string.i_share_qq);
        assertTrue(waitFor(() -> ShadowToast.showedToast(act.getString(R.string.i_share_no_install_qq))));
        tapRow(dialog, R.string.i_share_zone);
        assertTrue(waitFor(() -> ShadowToast.showedToast(act.getString(R.string.i_share_no_install_qq_zone))));
        idle(1000);
        assertTrue(dialog.isShowing());
        assertNull(WXAPIFactory.lastReq);
        assertNull(Tencent.lastShareParams);

        // With the two packages registered, the same rows go through to the library calls and
        // close the dialog.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        String png = MUtils.getScreenShotPath("天河");
        tapRow(dialog, R.string.i_share_weixin);
        assertTrue(waitFor(() -> !dialog.isShowing()));
        // The i_share_weixin row sends with scene 0, and the i_share_frient row with scene 1.
        assertEquals(0, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

        ShareDialog moments = share(act);
        tapRow(moments, R.string.i_share_frient);
        assertTrue(waitFor(() -> !moments.isShowing()));
        assertEquals(1, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

        ShareDialog qq = share(act);
        tapRow(qq, R.string.i_share_qq);
        assertTrue(waitFor(() -> !qq.isShowing()));
        // The i_share_qq row passes cflag 2 and the screenshot path, and the i_share_zone row
        // passes cflag 1.
        assertEquals(2, Tencent.lastShareParams.getInt("cflag"));
        assertEquals(png, Tencent.lastShareParams.getString("imageLocalUrl"));

        ShareDialog zone = share(act);
        tapRow(zone, R.string.i_share_zone);
        assertTrue(waitFor(() -> !zone.isShowing()));
        assertEquals(1, Tencent.lastShareParams.getInt("cflag"));

        ShareDialog weibo = share(act);
        tapRow(weibo, R.string.i_share_weibo);
        assertTrue(waitFor(() -> !weibo.isShowing()));
        assertTrue(WeiboShareSDK.lastRequest instanceof SendMultiMessageToWeiboRequest);

        SettingsProperty settings = SettingsProperty.getInstance(app());
        // The totals match the taps in this test, including those that only toasted: weixin, qq
        // and zone were tapped twice, once before and once after the install, and the
        // i_share_frient and weibo rows once each.
        assertEquals(2, settings.getIntProperties("settings_share_weixin_count", 0));
        assertEquals(1, settings.getIntProperties("settings_share_friends_count", 0));
        assertEquals(2, settings.getIntProperties("settings_share_qq_count", 0));
        assertEquals(2, settings.getIntProperties("settings_share_zone_count", 0));
        assertEquals(1, settings.getIntProperties("settings_share_weibo_count", 0));
    }

    @Test
    public void withoutDataTheFabToastsAndBackClosesTheDialogWithItsAnimation() {
        MainAct act = launch().get();
        act.findViewById(R.id.fab).performClick(); // the page has no data yet
        idle(300);
        assertTrue(ShadowToast.showedToast(act.getString(R.string.i_share_no_data)));
        // Without weather the button only toasts, and no ShareDialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        assertTrue(waitFor(() -> MainShellTest.currentPageLoaded(act)));
        ShareDialog dialog = share(act);
        tap(dialog, 360, 400); // on the picture: it stays and shows the hint
        assertTrue(dialog.isShowing());
        // The hint toast uses its own view, so its text is read from that view's toast TextView.
        TextView hint = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast);
        assertEquals(act.getString(R.string.i_share_click_toast1), hint.getText().toString());

        // Back: the panel slides down, the picture follows and the dialog fades, then it closes.
        ShadowChoreographer.setPaused(true); // frames come only as the clock moves
        View panel = dialog.findViewById(R.id.bottom_layout);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 208 ms of frames leaves the panel part-way down and the dialog still showing. After 400
        // ms more the dialog has closed, with the panel moved down by its full height.
        frames(200);
        assertTrue(dialog.isShowing());
        assertTrue(panel.getTranslationY() > 0 && panel.getTranslationY() < panel.getHeight());
        frames(400);
        assertFalse(dialog.isShowing());
        assertEquals(panel.getHeight(), panel.getTranslationY(), 0f);
        // Frames run freely again so that the next share call and its waits are not held up.
        ShadowChoreographer.setPaused(false);

        // A tap beside the picture closes it as well.
        ShareDialog again = share(act);
        // y = 10 is above the picture.
        tap(again, 360, 10);
        assertTrue(waitFor(() -> !again.isShowing()));
    }

    // ---- helpers ----

    /** Lets the given time pass frame by frame (16 ms). */
    private static void frames(int millis) {
        // Steps in 16 ms frames until millis is reached: 200 runs 13 frames, 208 ms, and 400 runs
        // 25 frames, exactly 400 ms.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** How many pixels of the box differ from the colour. */
    private static int countOther(Bitmap b, int left, int right, int top, int bottom, int color) {
        // The box is half-open: the right and bottom edges are excluded.
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                n += b.getPixel(x, y) != color ? 1 : 0;
            }
        }
        return n;
    }

    /** Taps the page's share button once the page is idle; waits for the share dialog. */
    private static ShareDialog share(MainAct act) {
        // The current dialog is remembered so that the wait below ends only on a new one. Waiting
        // until the panel has a height lets callers measure row positions straight away.
        Dialog before = ShadowDialog.getLatestDialog();
        CircleProgressBar progress = (CircleProgressBar) act.findViewById(R.id.progress_loadding);
        assertTrue(waitFor(() -> !progress.isRequesting()));
        act.findViewById(R.id.fab).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_layout).getHeight() > 0));
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    /** The page the main pager shows. */
    private static View currentPage(Activity act) {
        ViewPager pager = (ViewPager) act.findViewById(R.id.my_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll position is the one on screen;
            // the result is null if none lines up.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger tap on the dialog's row with this text. */
    private static void tapRow(Dialog dialog, int text) {
        for (int id : ROWS) {
            TextView row = (TextView) dialog.findViewById(id);
            if (row.getText().toString().equals(dialog.getContext().getString(text))) {
                int[] at = new int[2];
                row.getLocationInWindow(at);
                // below is how far the row's bottom reaches past the dialog's bottom. When it is
                // positive, the panel is dragged up that far by its title and the row is measured
                // again before the tap at its centre.
                int below = at[1] + row.getHeight() - dialog.getWindow().getDecorView().getHeight();
                if (below > 0) { // drag the panel up by its title
                    dragUp(dialog, dialog.findViewById(R.id.title), below);
                    row.getLocationInWindow(at);
                }
                tap(dialog, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
                return;
            }
        }
        // Reached only when no row shows the text.
        throw new AssertionError("no row " + dialog.getContext().getString(text));
    }

    private static void dragUp(Dialog dialog, View handle, int distance) {
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The gesture starts at the handle's centre and moves up in ten steps 20 ms apart, ending
        // 40 px beyond distance. For distance 100 that is steps of 14 px up to 140 px, released at
        // 220 ms.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View root = dialog.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x, y - i * (distance + 40) / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP,
                x, y - distance - 40, 0));
        idle(100);
    }

    private static void tap(Dialog dialog, float x, float y) {
        View root = dialog.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, and then the looper runs so the tap
        // is handled.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Adds the package to the shadow package manager so that lookups by that name find it.
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
