package com.obbelix.narweather.act.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.UserProperty;
import com.rallanix.expand.views.CircleProgressBar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import stubserver.StubServer;

/**
 * Helpers of the weather page tests: the pager's current page, finger gestures on the pager, saved
 * cities, toasts, and a pinned wall clock (the default time zone is chosen so that local time is
 * HH:30, far from an hour change; the app and the stub server both read it).
 */
public abstract class PageHelpers extends AppTest {

    private TimeZone mZone;

    @Before
    public void resetHooks() throws Exception {
        mZone = TimeZone.getDefault();
        StubServer.hourlyHoursAgo = 0;
    }

    @After
    public void restoreHooks() {
        TimeZone.setDefault(mZone);
        StubServer.hourlyHoursAgo = 0;
    }

    /** Local time becomes hour:30 (a whole-minute offset from UTC). */
    protected static void pinClock(int hour) {
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        int offset = Math.floorMod(hour * 60 + 30 - utc + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Cities saved by an earlier session, before the app starts. */
    protected static void saveCity(String location, String nickName) {
        MyUserBean user = new MyUserBean(location);
        user.mNickName = nickName;
        UserProperty.getInstance(app()).insertUser(user);
    }

    protected static ViewPager pager(Activity act) {
        return (ViewPager) act.findViewById(R.id.my_view_pager);
    }

    /**
     * Starts the app and waits until the first start has saved 北京 and 上海 beside the located
     * city, the pages beside each other show their weather and the loading circle is gone.
     */
    protected static MainAct launchWithPages() {
        final MainAct act = launchLoaded();
        final CircleProgressBar circle = (CircleProgressBar) act.findViewById(R.id.progress_loadding);
        waitFor(() -> pager(act).getAdapter().getCount() == 3
                && shownTexts(act, R.id.temperature_number).size() == 2
                && !circle.isRequesting() && circle.getVisibility() != View.VISIBLE);
        return act;
    }

    /** The page the pager shows now, once its pages are laid out. */
    protected static View currentPage(Activity act) {
        final ViewPager pager = pager(act);
        waitFor(() -> !pager.isLayoutRequested());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no current page");
    }

    /** A finger put down at (x, fromY), moved straight to toY in ten 10 ms steps, and lifted. */
    protected static void drag(View v, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, toY, 0));
    }

    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static boolean waitForToast(final String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView's picture was loaded from. */
    protected static int imageRes(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
