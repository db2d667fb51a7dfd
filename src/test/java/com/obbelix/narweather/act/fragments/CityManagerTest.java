package com.obbelix.narweather.act.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AddUserAct;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.rallanix.expand.listview.DynamicListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The city manager (drawer row 0) as MainAct shows it: 天河 is located, 北京 (帝都) and 上海 (魔都)
 * are the cities seeded at first start.
 */
public class CityManagerTest extends AppTest {

    @Test
    public void listShowsLocatedCityFirstThenTheOthersWithTheirWeather() {
        // Opened at once, before the location is known: the placeholder city gives way to 天河.
        DynamicListView list = openManager(launch().get());
        View first = row(list, 0);
        assertEquals(app().getString(R.string.i_manager_default), text(first, R.id.nick_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.location_icon).getVisibility());
        String[][] rows = {{null, "天河"}, {"帝都", "北京"}, {"魔都", "上海"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            if (i > 0) {
                assertEquals(rows[i][0], text(row, R.id.nick_name));
                assertEquals(View.INVISIBLE, row.findViewById(R.id.location_icon).getVisibility());
            }
            assertEquals(rows[i][1], text(row, R.id.location));
            MyUserBean user = UserProperty.getInstance(app()).queryUser(rows[i][1]);
            assertEquals(user.mTemperature, text(row, R.id.temperature));
            assertTrue(loaded(list, i));
        }

        // A city saved without a nickname shows none, also in a row view that scrolling hands on.
        UserProperty users = UserProperty.getInstance(app());
        for (int i = 1; i <= 10; i++) {
            MyUserBean user = new MyUserBean("城" + i);
            user.mNickName = i < 10 ? "名" + i : "";
            user.mOrder = 2 + i;
            users.insertUser(user);
        }
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 13));
        list.scrollListBy(5000);
        settle(100);
        assertEquals("城10", text(row(list, 12), R.id.location));
        assertEquals("", text(row(list, 12), R.id.nick_name));
    }

    @Test
    public void tappingANicknameRenamesTheCityButNotTheLocatedOne() {
        MainAct act = launchLoaded();
        DynamicListView list = openManager(act);
        row(list, 1).findViewById(R.id.nick_name).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(AddUserAct.class.getName(), intent.getComponent().getClassName());
        AddUserAct add = Robolectric.buildActivity(AddUserAct.class, intent).setup().get();
        TextView field = (TextView) add.findViewById(R.id.add_user_nick_name);
        assertEquals("帝都", field.getText().toString());
        field.setText("京城");
        add.findViewById(R.id.add_user_save).performClick();
        assertTrue(add.isFinishing());
        assertTrue(waitFor(() -> "京城".equals(text(row(list, 1), R.id.nick_name))
                && "在京城".equals(pageTitle(act, "北京"))));

        // An empty nickname keeps the name the city had.
        row(list, 1).findViewById(R.id.nick_name).performClick();
        add = Robolectric.buildActivity(AddUserAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ((TextView) add.findViewById(R.id.add_user_nick_name)).setText("");
        add.findViewById(R.id.add_user_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals("京城", UserProperty.getInstance(app()).queryUser("北京").mNickName);

        ShadowToast.reset();
        row(list, 0).findViewById(R.id.nick_name).performClick();
        assertEquals(app().getString(R.string.i_manager_can_not_modify_mark), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void tappingACityOrTemperatureShowsItsPage() {
        MainAct act = launchLoaded();
        ViewPager pager = (ViewPager) act.findViewById(R.id.my_view_pager);
        DynamicListView list = openManager(act);
        row(list, 2).findViewById(R.id.location).performClick();
        assertTrue(waitFor(pager::isShown));
        assertEquals(2, pager.getCurrentItem());

        list = openManager(act);
        row(list, 1).findViewById(R.id.temperature).performClick();
        assertTrue(waitFor(pager::isShown));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void swipingARowAwayDeletesTheCityOrUndoes() {
        MainAct act = launchLoaded();
        DynamicListView list = openManager(act);
        final ViewPager pager = (ViewPager) act.findViewById(R.id.my_view_pager);
        SettingsProperty settings = SettingsProperty.getInstance(app());
        UserProperty users = UserProperty.getInstance(app());
        assertTrue(waitFor(() -> settings.getStringProperties("上海", null) != null));
        assertFalse(history("上海").isEmpty());

        // 删除: the city, its page, its cached weather and its history go.
        Dialog dialog = swipeToDialog(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        dialog.findViewById(0x99).performClick();
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 2));
        assertNull(users.queryUser("上海"));
        assertNull(settings.getStringProperties("上海", null));
        assertTrue(history("上海").isEmpty());

        // 撤销: the row comes back where it was and nothing is deleted.
        dialog = swipeToDialog(list, 1);
        assertEquals(1, list.getAdapter().getCount());
        dialog.findViewById(0x98).performClick();
        settle(500);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("北京", text(row(list, 1), R.id.location));
        assertNotNull(users.queryUser("北京"));
        assertEquals(2, pager.getAdapter().getCount());

        // Closing the dialog (back key) deletes as well.
        dialog = swipeToDialog(list, 1);
        dialog.cancel();
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 1));
        assertNull(users.queryUser("北京"));
    }

    @Test
    public void theLocatedRowCannotBeSwipedAndAShortSwipeGoesBack() {
        DynamicListView list = openManager(launchLoaded());
        int shown = ShadowDialog.getShownDialogs().size();
        ShadowToast.reset();
        swipe(list, 0, 0.6f, 0);
        settle(1000);
        assertEquals(app().getString(R.string.i_manager_can_not_remove), ShadowToast.getTextOfLatestToast());
        assertNull(deleteDialog(shown));
        assertEquals("天河", text(row(list, 0), R.id.location));
        assertEquals(0f, row(list, 0).getTranslationX(), 0f);

        // Let go before half the width, slowly: the row slides back, silently.
        ShadowToast.reset();
        swipe(list, 1, 0.3f, 200);
        settle(1000);
        assertFalse(ShadowToast.showedToast(app().getString(R.string.i_manager_can_not_remove)));
        assertNull(deleteDialog(shown));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0f, row(list, 1).getTranslationX(), 0f);
        assertEquals(1f, row(list, 1).getAlpha(), 0f);
    }

    @Test
    public void longPressAndDragReordersTheCities() {
        MainAct act = launchLoaded();
        DynamicListView list = openManager(act);
        // Long press on the city text of 上海, then drag it above the middle of 北京's row.
        drag(list, 2, (row(list, 1).getTop() + row(list, 1).getBottom()) / 2f - 10);
        // The located row stays first: 上海 stops below it, and it cannot be dragged itself.
        drag(list, 1, row(list, 0).getTop() + 1);
        drag(list, 0, row(list, 2).getBottom() - 1);

        assertEquals("天河", text(row(list, 0), R.id.location));
        assertEquals("上海", text(row(list, 1), R.id.location));
        assertEquals("北京", text(row(list, 2), R.id.location));
        // Every row's order is rewritten as its index.
        List<String> stored = new ArrayList<>();
        for (MyUserBean user : UserProperty.getInstance(app()).queryAllUsers()) {
            stored.add(user.getLocation() + user.mOrder);
        }
        assertEquals("[天河0, 上海1, 北京2]", stored.toString());
        // The main pager follows: 上海 is now its second page.
        row(list, 1).findViewById(R.id.location).performClick();
        assertEquals(1, ((ViewPager) act.findViewById(R.id.my_view_pager)).getCurrentItem());
    }

    // ---- helpers (also used by SeachCityActTest) ----

    /** Opens 城市管理 from the drawer and waits until its three cities show their weather. */
    public static DynamicListView openManager(final MainAct act) {
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> {
            DynamicListView list = (DynamicListView) act.findViewById(R.id.i_user_list_view);
            return list.isShown() && list.getChildCount() == 3
                    && loaded(list, 0) && loaded(list, 1) && loaded(list, 2);
        }));
        return (DynamicListView) act.findViewById(R.id.i_user_list_view);
    }

    /** Whether the row shows its weather: the temperature and its icon. */
    public static boolean loaded(DynamicListView list, int position) {
        TextView temperature = (TextView) row(list, position).findViewById(R.id.temperature);
        return temperature.length() > 0 && temperature.getCompoundDrawables()[2] != null;
    }

    public static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Map<String, ?> history(String location) {
        return app().getSharedPreferences(location, Context.MODE_PRIVATE).getAll();
    }

    /** The title of the pager page of this location (a page next to the current one or it). */
    private static String pageTitle(Activity act, String location) {
        ViewGroup pager = (ViewGroup) act.findViewById(R.id.my_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (location.equals(text(page, R.id.location))) {
                return text(page, R.id.title_text);
            }
        }
        return null;
    }

    /** Swipes the row away and returns the delete dialog that opens once it has slid off. */
    private static Dialog swipeToDialog(DynamicListView list, int position) {
        final int shown = ShadowDialog.getShownDialogs().size();
        swipe(list, position, 0.6f, 0);
        assertTrue(waitFor(() -> deleteDialog(shown) != null));
        return deleteDialog(shown);
    }

    /** The delete dialog (删除/撤销) among the dialogs shown after the first ones, or null. */
    private static Dialog deleteDialog(int from) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = from; i < dialogs.size(); i++) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(0x99) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static long downTime;

    private static void swipe(DynamicListView list, int position, float fraction, int holdMillis) {
        View row = row(list, position);
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = row.getWidth() * 0.2f;
        float dx = row.getWidth() * fraction;
        down(list, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        }
        for (int t = 0; t < holdMillis; t += 10) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx, y);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
    }

    /** Long-presses the city text of a row, drags it to this y (list coordinates) and lets go. */
    private static void drag(DynamicListView list, int position, float to) {
        float[] at = centre(list, row(list, position).findViewById(R.id.location));
        down(list, at[0], at[1]);
        settle(1000);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, at[0], at[1] + (to - at[1]) * i / 10);
        }
        touch(list, MotionEvent.ACTION_UP, at[0], to);
        settle(500);
    }

    private static void down(View list, float x, float y) {
        downTime = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y);
    }

    /** Sends one event in list coordinates, then lets 10 ms pass. */
    private static void touch(View list, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        settle(10);
    }

    /** Runs the main looper for this much of its time (animations, long-press timeouts). */
    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The centre of a view in the list's coordinates. */
    private static float[] centre(View list, View view) {
        int[] a = new int[2];
        int[] b = new int[2];
        view.getLocationInWindow(a);
        list.getLocationInWindow(b);
        return new float[]{a[0] - b[0] + view.getWidth() / 2f, a[1] - b[1] + view.getHeight() / 2f};
    }
}
