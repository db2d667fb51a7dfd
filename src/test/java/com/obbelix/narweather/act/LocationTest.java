/*
 * Checks how MainAct turns the location reported at start into saved cities, pager pages and the
 * default city. Each test sets narweather.location to a comma-separated province, city and
 * district, launches, and polls the user database, the city_pref preferences and the pager until
 * the expected state appears. A first start is expected to save the located city plus two of 北京,
 * 上海 and 广州 with nicknames. A later start is expected to keep the saved list and change only the
 * first city. The helpers read users from UserProperty in query order and search shown views by
 * id.
 */
package com.obbelix.narweather.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.MyApplication;
import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.rallanix.expand.views.CircleBackground;
import com.rallanix.expand.views.CircleProgressBar;
import com.rallanix.expand.views.IamViewItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Location and first run, seen from MainAct. */
public class LocationTest extends AppTest {

    /**
     * Three users appear only after seeding, and the 天河 page must also show a temperature, so the
     * database and the UI have both caught up before the lists are compared.
     */
    @Test
    public void firstStartMakesTheLocatedCityTheFirstPageAndSeedsTwoCities() {
        MainAct act = launch().get();
        assertTrue(waitFor(() -> users().size() == 3 && pageShowsWeather(act, "天河")));
        assertEquals(Arrays.asList("天河", "北京", "上海"), locations());
        // The located city takes the i_am_title string as its nickname, while each seeded city
        // gets its own name.
        assertEquals(Arrays.asList(act.getString(R.string.i_am_title), "帝都", "魔都"), nickNames());
        assertEquals("天河", SettingsProperty.getInstance(act).getStringProperties("settings_default_city", null));
        assertEquals("天河", broadcastAddress());
        assertTrue(waitFor(() -> pageCount(act) == 3));

        // A later fix of the same start (in 北京 now) seeds nothing: 上海, deleted meanwhile, stays away.
        assertTrue(UserProperty.getInstance(app()).deleteUser(new MyUserBean("上海")));
        // Restarting the location client after changing the property delivers another location
        // result within the same process, without relaunching.
        System.setProperty("narweather.location", "北京市,北京市,朝阳区");
        MyApplication.mLocationClient.start();
        assertTrue(waitFor(() -> "朝阳".equals(locations().get(0))));
        // The extra second gives any late seeding a chance to run, so the equality below would
        // catch 上海 being added back.
        idle(1000);
        assertEquals(Arrays.asList("朝阳", "北京"), locations());
    }

    @Test
    public void firstStartSeedsTheTwoCitiesThatAreNotTheLocatedOne() {
        // Each row holds the location property, the expected located city, the two seeded cities
        // in order and their nicknames; the seeded pair leaves out whichever of 北京 or 上海 contains
        // the located place, and 广州 takes its slot.
        String[][] cases = {
                {"北京市,北京市,朝阳区", "朝阳", "上海", "广州", "魔都那儿", "羊城那儿"},
                {"上海市,上海市,徐汇区", "徐汇", "北京", "广州", "帝都", "羊城"}};
        for (String[] c : cases) {
            // Resets users, the first-use flag and city_pref, so each case behaves like a fresh
            // install within the one test process.
            clearData();
            System.setProperty("narweather.location", c[0]);
            ActivityController<MainAct> main = launch();
            assertTrue(c[0], waitFor(() -> locations().equals(Arrays.asList(c[1], c[2], c[3]))));
            assertEquals(Arrays.asList(c[4], c[5]), nickNames().subList(1, 3));
            // Closing only after seeding has finished keeps this case's pending broadcasts from
            // reaching the next case's pages.
            closeSeeded(main);
        }
    }

    @Test
    public void secondStartKeepsTheSavedCitiesAndSeedsNothingMore() {
        ActivityController<MainAct> first = launch();
        assertTrue(waitFor(() -> users().size() == 3));
        // The user deletes 上海 (as the city manager does) and closes the app.
        assertTrue(UserProperty.getInstance(app()).deleteUser(new MyUserBean("上海")));
        closeSeeded(first);
        // Clearing city_pref makes broadcastadress null, so the wait below can pass only once this
        // second start stores its own result.
        app().getSharedPreferences("city_pref", Context.MODE_PRIVATE).edit().clear().commit();
        MainAct act = launchLoaded();
        assertTrue(waitFor(() -> "天河".equals(broadcastAddress()))); // the new fix is matched
        idle(1000);
        assertEquals(Arrays.asList("天河", "北京"), locations());
        assertEquals("帝都", nickNames().get(1));
        // The page count follows the saved users, so the deleted city leaves two pages, not three.
        assertEquals(2, pageCount(act));
    }

    @Test
    public void startInAnotherCityShowsItOnTheFirstPage() {
        // The expected page labels here are city names (杭州, then 深圳), not districts, so the first
        // page shows whichever level of the place was matched.
        System.setProperty("narweather.location", "浙江省,杭州市,拱墅区");
        ActivityController<MainAct> first = launch();
        assertTrue(waitFor(() -> pageShowsWeather(first.get(), "杭州")));
        closeSeeded(first);
        System.setProperty("narweather.location", "广东省,深圳市,龙岗区");
        MainAct act = launch().get();
        CircleProgressBar circle = (CircleProgressBar) act.findViewById(R.id.progress_loadding);
        // Also requiring the loading circle to be off screen makes sure the page has finished
        // loading, not just that it carries the new label.
        assertTrue(waitFor(() -> pageShowsWeather(act, "深圳") && circle.getVisibility() != View.VISIBLE));
        // The new location replaces the first city in place, and the two seeded cities remain,
        // with nothing seeded on this second start.
        assertEquals(Arrays.asList("深圳", "北京", "上海"), locations());
    }

    @Test
    public void failedFixShowsTheErrorAndClearsTheDefaultPagesCity() throws Exception {
        ActivityController<MainAct> first = launch();
        assertTrue(waitFor(() -> users().size() == 3 && "天河".equals(defaultPage(first.get()).getLocation())));
        closeSeeded(first);
        // An empty location property makes the location client report a failure; the toasts below
        // expect error code 167 in both of their forms.
        System.setProperty("narweather.location", "");
        MainAct act = launch().get();
        assertTrue(waitFor(() -> ShadowToast.showedToast("Error: 167")));
        assertTrue(ShadowToast.showedToast("GPS Location faile, Error code: 167"));
        // The default page still exists, but its location becomes empty, while the saved user list
        // is left as it was.
        assertTrue(waitFor(() -> "".equals(defaultPage(act).getLocation())));
        assertEquals(Arrays.asList("天河", "北京", "上海"), locations());
    }

    @Test
    public void fixIsMatchedByDistrictThenCityThenProvinceAfterStrippingSuffixes() {
        MainAct act = launchLoaded();
        // clearLocation strips a trailing 省, 市, 区, 县 or 旗; a name without one comes back
        // unchanged, and null stays null.
        assertEquals("广东", act.clearLocation("广东省"));
        assertEquals("广州", act.clearLocation("广州市"));
        assertEquals("天河", act.clearLocation("天河区"));
        assertEquals("密云", act.clearLocation("密云县"));
        assertEquals("正蓝", act.clearLocation("正蓝旗"));
        assertEquals("北京", act.clearLocation("北京"));
        assertNull(act.clearLocation(null));
        // Waits until the first location result has been matched before the property is changed,
        // so two results do not overlap.
        assertTrue(waitFor(() -> "天河".equals(broadcastAddress())));
        // 荔湾 and 佛山 are not in assets/city.json; 广州 and 广东 are.
        String[][] cases = {{"广东省,广州市,荔湾区", "广州"}, {"广东省,佛山市,禅城区", "广东"}, {"西藏自治区,拉萨市,城关区", null}};
        for (String[] c : cases) {
            System.setProperty("narweather.location", c[0]);
            MyApplication.mLocationClient.start();
            // A matched place also becomes the default page before the next fix is asked for.
            assertTrue(c[0], waitFor(() -> c[1] == null ? broadcastAddress() == null
                    : c[1].equals(broadcastAddress()) && c[1].equals(locations().get(0))));
        }
        // An unmatched location also shows the i_am_location_no toast.
        assertTrue(waitFor(() -> ShadowToast.showedToast(act.getString(R.string.i_am_location_no))));
    }

    @Test
    public void managerDotShowsUntilThePlusOfTheCityManagerIsTapped() {
        MainAct act = launch().get();
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        // A CircleBackground behind the first row's icon is how the manager row draws its red dot.
        assertTrue(managerDot(menu) instanceof CircleBackground);
        // Row 0 is the city manager; tapping it brings up the screen whose title bar has the
        // right-hand plus.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> shownView(act.getWindow().getDecorView(), R.id.title_right_layout) != null));
        shownView(act.getWindow().getDecorView(), R.id.title_right_layout).performClick();
        assertEquals(SeachCityAct.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The dot's removal is waited for across looper passes rather than asserted straight after
        // the click.
        assertTrue(waitFor(() -> !(managerDot(menu) instanceof CircleBackground)));
    }

    private static Drawable managerDot(ListView menu) {
        return menu.getChildAt(0).findViewById(R.id.icon).getBackground();
    }

    /**
     * Depth-first, returning the first shown view with the id; a hidden parent cuts off its
     * subtree, so views of fragments that are not shown are skipped.
     */
    private static View shownView(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownView(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the pager's page showing this location also shows a temperature. */
    private static boolean pageShowsWeather(MainAct act, String location) {
        // Only pages the pager has attached as children are checked, so a page that has not been
        // created yet counts as not showing weather.
        ViewPager pager = (ViewPager) act.findViewById(R.id.my_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (location.equals(((TextView) page.findViewById(R.id.location)).getText().toString())) {
                // The first page whose location label matches decides the answer; any non-empty
                // temperature counts here, unlike the stricter pattern in MainShellTest.
                return ((TextView) page.findViewById(R.id.temperature_number)).getText().length() > 0;
            }
        }
        return false;
    }

    private static int pageCount(MainAct act) {
        // The adapter's count is used rather than the child count, because a ViewPager attaches
        // only the pages near the current one.
        return ((ViewPager) act.findViewById(R.id.my_view_pager)).getAdapter().getCount();
    }

    private static IamViewItem defaultPage(MainAct act) throws Exception {
        for (IamViewItem page : pages(act)) {
            if (page.isDefaultCity()) {
                return page;
            }
        }
        return null;
    }

    private static List<MyUserBean> users() {
        return UserProperty.getInstance(app()).queryAllUsers();
    }

    private static List<String> locations() {
        List<String> out = new ArrayList<>();
        for (MyUserBean u : users()) {
            out.add(u.getLocation());
        }
        return out;
    }

    private static List<String> nickNames() {
        List<String> out = new ArrayList<>();
        for (MyUserBean u : users()) {
            out.add(u.mNickName);
        }
        return out;
    }

    private static String broadcastAddress() {
        // The value is the place name matched by the latest location result, or null when none is
        // stored.
        return app().getSharedPreferences("city_pref", Context.MODE_PRIVATE).getString("broadcastadress", null);
    }

    /** What clearing the app's data in the system settings does to the saved cities and flags. */
    private static void clearData() {
        for (MyUserBean u : users()) {
            UserProperty.getInstance(app()).deleteUser(u);
        }
        SettingsProperty.getInstance(app()).removeProperties("isFirstUse");
        app().getSharedPreferences("city_pref", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
