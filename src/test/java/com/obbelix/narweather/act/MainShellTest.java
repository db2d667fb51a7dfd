/*
 * Drives MainAct's shell through simulated input (burger clicks, edge swipes, menu-row taps, back
 * keys and broadcasts), then checks the drawer state, the visible fragment, the red dots and the
 * bottom hint. Drawer checks go through waitDrawn, which redraws the window on each poll so the
 * slide can advance. openRow is the shared path to a menu screen: it opens the drawer, taps the
 * row, and waits until the drawer has closed and that screen is shown. Several tests close a first
 * launch with closeSeeded and launch again to check what lasts past the activity.
 */
package com.obbelix.narweather.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.fragments.AboutUsFragment;
import com.obbelix.narweather.act.fragments.FeedbackFragment;
import com.obbelix.narweather.act.fragments.SettingFragment;
import com.obbelix.narweather.act.fragments.WhereAmIFragment;
import com.obbelix.narweather.act.fragments.WhereManagerFragment;
import com.rallanix.expand.views.CircleBackground;
import com.rallanix.expand.views.MaterialMenuView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The main screen's drawer, burger icon, menu rows, dots, back key and bottom hint. */
public class MainShellTest extends AppTest {

    @Test
    public void burgerOpensAndClosesTheDrawerAndTurnsIntoAnArrow() {
        MainAct act = launch().get();
        MaterialMenuView burger = (MaterialMenuView) act.findViewById(R.id.i_am_left_button);
        idle(100);
        // The transformation value starts at 0, reads 1 as the arrow, and reads 2 once the icon
        // has turned back into the burger, rather than returning to 0.
        assertEquals(0f, burger.getDrawable().getTransformationValue(), 0f);

        burger.performClick();
        assertTrue(waitDrawn(act, () -> drawer(act).isDrawerOpen(Gravity.LEFT)));
        assertEquals(1f, burger.getDrawable().getTransformationValue(), 0f); // the arrow

        burger.performClick();
        assertTrue(waitDrawn(act, () -> closed(act)));
        assertEquals(2f, burger.getDrawable().getTransformationValue(), 0f); // the burger again

        burger.performClick();
        assertTrue(waitDrawn(act, () -> drawer(act).isDrawerOpen(Gravity.LEFT)));
        // With the drawer open, back closes the drawer instead of finishing the activity.
        back(act);
        assertTrue(waitDrawn(act, () -> closed(act)));
        assertFalse(act.isFinishing());
    }

    @Test
    public void drawerSwipesOpenOnlyOverTheMainPager() {
        MainAct act = launch().get();
        // Half a second of looper time lets the first layout and page setup settle before the
        // swipe is sent.
        idle(500);
        swipeFromLeftEdge(act);
        assertTrue(waitDrawn(act, () -> drawer(act).isDrawerOpen(Gravity.LEFT)));
        back(act);
        assertTrue(waitDrawn(act, () -> closed(act)));

        openRow(act, 3, AboutUsFragment.class);
        // A menu screen locks the drawer closed, so the edge swipe below must leave it hidden;
        // going back to the pager unlocks it again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(act).getDrawerLockMode(Gravity.LEFT));
        swipeFromLeftEdge(act);
        idle(500);
        assertFalse(drawer(act).isDrawerVisible(Gravity.LEFT));

        back(act);
        assertTrue(waitFor(() -> shown(act) instanceof WhereAmIFragment));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer(act).getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void menuRowsOpenTheirScreensAndBackReturnsToThePager() {
        MainAct act = launch().get();
        Class<?>[] screens = {WhereManagerFragment.class, SettingFragment.class,
                FeedbackFragment.class, AboutUsFragment.class};
        // Each screen is left in two ways, by the back key and by its title bar's left button, and
        // both must lead back to the pager.
        for (int row = 0; row < screens.length; row++) {
            openRow(act, row, screens[row]);
            back(act);
            assertTrue(waitFor(() -> shown(act) instanceof WhereAmIFragment));

            Fragment screen = openRow(act, row, screens[row]);
            screen.getView().findViewById(R.id.title_left_layout).performClick();
            assertTrue(waitFor(() -> shown(act) instanceof WhereAmIFragment));
        }
        assertFalse(act.isFinishing());
        // Back on the pager screen with the drawer closed finishes the activity.
        back(act);
        assertTrue(act.isFinishing());
    }

    @Test
    public void dotsFollowTheManagerPlusAndDeveloperReplies() {
        ActivityController<MainAct> first = launch();
        MainAct act = first.get();
        idle(300);
        assertTrue(rowDot(act, 0));
        assertFalse(rowDot(act, 2));
        // circle_point is the page's point that goes with the row dots; on a first start the
        // manager dot is set and the feedback dot is clear.
        assertEquals(View.VISIBLE, act.findViewById(R.id.circle_point).getVisibility());

        // The manager's + opens the city search; back from it, the page's point and then the
        // manager row's dot are gone.
        Fragment manager = openRow(act, 0, WhereManagerFragment.class);
        manager.getView().findViewById(R.id.title_right_layout).performClick();
        assertEquals(SeachCityAct.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The lifecycle is cycled as it would be when the user comes back from the search
        // activity, before the point and the manager dot are checked.
        first.pause().stop().restart().resume();
        back(act);
        assertTrue(waitFor(() -> shown(act) instanceof WhereAmIFragment));
        assertEquals(View.GONE, act.findViewById(R.id.circle_point).getVisibility());
        assertTrue(waitFor(() -> !rowDot(act, 0)));

        // A developer reply sets the feedback dot, and the page's point shows on the next start.
        app().sendBroadcast(new Intent("broadcast_action_receive_message"));
        assertTrue(waitFor(() -> rowDot(act, 2)));
        closeSeeded(first);
        MainAct again = launch().get();
        idle(300);
        // The cleared manager dot stays cleared and the feedback dot stays set across the
        // relaunch, so both states are kept outside the activity.
        assertFalse(rowDot(again, 0));
        assertTrue(rowDot(again, 2));
        assertEquals(View.VISIBLE, again.findViewById(R.id.circle_point).getVisibility());

        // Opening feedback clears the feedback dot and the page's point.
        openRow(again, 2, FeedbackFragment.class);
        assertTrue(waitFor(() -> !rowDot(again, 2)));
        assertEquals(View.GONE, again.findViewById(R.id.circle_point).getVisibility());
    }

    @Test
    public void bottomHintOpensTheRemindersOfTheLoadedPageOnce() {
        ActivityController<MainAct> first = launch();
        MainAct act = first.get();
        // A tap before the weather loads only shows the i_am_no_data toast and starts no activity.
        act.findViewById(R.id.toast_text).performClick(); // the page has no data yet
        idle(100);
        assertTrue(ShadowToast.showedToast(act.getString(R.string.i_am_no_data)));
        assertNull(shadowOf(act).getNextStartedActivity());

        assertTrue(waitFor(() -> currentPageLoaded(act)));
        act.findViewById(R.id.toast_text).performClick();
        Intent alerm = shadowOf(act).getNextStartedActivity();
        assertEquals(AlermAct.class.getName(), alerm.getComponent().getClassName());
        assertEquals("天河", alerm.getStringExtra("city"));
        // The intent carries the loaded page's city, which as 1 and isClick as true.
        assertEquals(1, alerm.getIntExtra("which", 0));
        assertTrue(alerm.getBooleanExtra("isClick", false));
        // Opening the reminders hides the hint, and the relaunch below checks that it stays
        // hidden.
        assertEquals(View.GONE, act.findViewById(R.id.bottom_toast_layout).getVisibility());

        closeSeeded(first);
        MainAct again = launch().get();
        assertEquals(View.GONE, again.findViewById(R.id.bottom_toast_layout).getVisibility());
    }

    // ---- helpers ----

    private static DrawerLayout drawer(Activity act) {
        return (DrawerLayout) act.findViewById(R.id.m_drawerlayout);
    }

    /** Closed and settled: isDrawerOpen turns false only once the drawer has come to rest. */
    private static boolean closed(Activity act) {
        return !drawer(act).isDrawerOpen(Gravity.LEFT) && !drawer(act).isDrawerVisible(Gravity.LEFT);
    }

    /** The fragment MainAct shows in its content frame. */
    private static Fragment shown(Activity act) {
        for (Fragment f : act.getFragmentManager().getFragments()) {
            // The fragment in the content frame is taken to be the first visible one, so a screen
            // that has not yet been swapped in is not returned.
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** Opens the drawer with the burger and taps a menu row; waits for the row's screen. */
    private static Fragment openRow(MainAct act, int row, Class<?> screen) {
        act.findViewById(R.id.i_am_left_button).performClick();
        assertTrue(waitDrawn(act, () -> drawer(act).isDrawerOpen(Gravity.LEFT)));
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        // performItemClick needs the row's child view, and the row index is passed as both
        // position and id.
        menu.performItemClick(menu.getChildAt(row), row, row);
        assertTrue(shown(act) instanceof WhereAmIFragment); // the switch waits for the drawer
        // waitDrawn keeps drawing so the closing slide can finish, after which the row's screen
        // replaces the pager.
        assertTrue(waitDrawn(act, () -> screen.isInstance(shown(act)) && closed(act)));
        return shown(act);
    }

    /** Starts the app and waits until the page the main pager shows has its weather. */
    public static MainAct launchWithWeather() {
        MainAct act = launch().get();
        assertTrue(waitFor(() -> currentPageLoaded(act)));
        return act;
    }

    /** Whether the page the main pager shows has its temperature ("--" until it has loaded). */
    public static boolean currentPageLoaded(Activity act) {
        ViewPager pager = (ViewPager) act.findViewById(R.id.my_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen; for
            // example, a 720 px wide pager showing its second page has scrollX 720, and that
            // page's left is 720.
            if (page.getLeft() == pager.getScrollX()) {
                TextView temperature = (TextView) page.findViewById(R.id.temperature_number);
                // The pattern accepts an optional minus sign, digits and a degree sign, such as
                // "-3°" or "25°"; "--" fails it.
                return temperature.getText().toString().matches("-?\\d+°");
            }
        }
        return false;
    }

    /** Whether the menu row shows its red dot. */
    private static boolean rowDot(Activity act, int row) {
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        // Any background other than a CircleBackground counts as no dot.
        return menu.getChildAt(row).findViewById(R.id.icon).getBackground() instanceof CircleBackground;
    }

    /**
     * waitFor that also draws the window each time, as the display does: the drawer's slide
     * advances only while it is drawn.
     */
    private static boolean waitDrawn(Activity act, Callable<Boolean> condition) {
        // A 1x1 bitmap is enough because only the draw pass matters, not the pixels it produces.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        return waitFor(() -> {
            act.getWindow().getDecorView().draw(canvas);
            return condition.call();
        });
    }

    /** The back key, pressed and released. */
    private static void back(Activity act) {
        // Sending both halves, as a real key press does, works whichever half the back handling
        // reacts to.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger that drags from the screen's left edge halfway across. */
    private static void swipeFromLeftEdge(Activity act) {
        View root = act.getWindow().getDecorView();
        // The drag runs along the vertical middle of the window.
        float y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The drag starts 2 px from the left edge, inside the drawer's edge zone. Each of the 10
        // moves adds 40 px every 10 ms, reaching 402 px at 100 ms, and the up at 110 ms ends
        // there, a little past half of a 720 px wide screen.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10,
                    MotionEvent.ACTION_MOVE, 2 + i * 40, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 402, y, 0));
    }
}
