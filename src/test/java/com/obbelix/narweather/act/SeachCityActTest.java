/*
 * Robolectric tests of SeachCityAct, reached from the city manager's title button once the app has
 * loaded its cities. openSearch must run first, because it fills the four fields that the tests
 * and helpers share. The result list may change after the key text is set, so type and typeNoMatch
 * poll with waitFor instead of reading the list at once. Rows are read back through
 * CityManagerTest's row and text helpers, and highlights collects the coloured spans of a row's
 * text.
 */
package com.obbelix.narweather.act;

import static com.obbelix.narweather.act.fragments.CityManagerTest.loaded;
import static com.obbelix.narweather.act.fragments.CityManagerTest.openManager;
import static com.obbelix.narweather.act.fragments.CityManagerTest.row;
import static com.obbelix.narweather.act.fragments.CityManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;
import com.obbelix.narweather.db.SettingsProperty;
import com.rallanix.expand.listview.DynamicListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The city search, opened with + in the city manager.
 */
public class SeachCityActTest extends AppTest {

    /**
     * All four are set by openSearch; JUnit builds a new instance for each test, so nothing
     * carries over between tests.
     */
    private MainAct main;
    private DynamicListView managerList;
    private SeachCityAct search;
    private ListView results;

    @Test
    public void typingFiltersMarksSavedCitiesAndClears() {
        openSearch();
        // Any part: a district, a city, a province.
        assertEquals("[海珠 广州 广东]", type("海珠").toString());
        assertEquals("[深圳 广东, 南山 深圳 广东, 福田 深圳 广东, 罗湖 深圳 广东, 宝安 深圳 广东]", type("深圳").toString());
        // The province key matches six rows, and the first row has the typed part coloured.
        assertEquals(6, type("浙江").size());
        assertHighlighted(0, "浙江");

        // A saved city is marked and only toasts.
        assertEquals("[天河 广州 广东]", type("天河").toString());
        // The added mark shows on rows already in the manager. Clicking such a row only toasts,
        // and peek confirms no activity was started without consuming anything.
        assertEquals(View.VISIBLE, row(results, 0).findViewById(R.id.added).getVisibility());
        results.performItemClick(row(results, 0), 0, 0);
        assertEquals(search.getString(R.string.i_manager_add_ed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).peekNextStartedActivity());

        // No match: the no-result text.
        typeNoMatch("纽约");
        // The list's empty view holds the no-result text only while a key that matches nothing is
        // typed; clearing the key empties it again.
        TextView empty = (TextView) results.getEmptyView();
        assertTrue(empty.isShown());
        assertEquals(search.getString(R.string.i_manager_add_no_seach), empty.getText().toString());

        View clear = search.findViewById(R.id.clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // The clear button shows while there is text; clicking it empties the key and hides the
        // button itself.
        clear.performClick();
        assertEquals("", ((TextView) search.findViewById(R.id.seach_key)).getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals("", empty.getText().toString());
    }

    @Test
    public void savingAResultAddsTheCityToTheManagerAndThePager() {
        openSearch();
        type("深圳");
        assertEquals(View.INVISIBLE, row(results, 0).findViewById(R.id.added).getVisibility());
        // 深圳 is not saved yet, so its row has no added mark, and a click starts AddUserAct for a
        // result, with the typed key as the address extra.
        results.performItemClick(row(results, 0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(AddUserAct.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("深圳", started.intent.getStringExtra("address"));

        // Robolectric neither starts the activity nor returns its result, so the test builds
        // AddUserAct itself. It then hands the RESULT_OK back to the search, which finishes.
        AddUserAct add = Robolectric.buildActivity(AddUserAct.class, started.intent).setup().get();
        ((TextView) add.findViewById(R.id.add_user_nick_name)).setText("鹏城");
        add.findViewById(R.id.add_user_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(search).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(search.isFinishing());

        // The manager list (through the user table's observer) and the pager gain it; its weather
        // loads.
        final ViewPager pager = (ViewPager) main.findViewById(R.id.my_view_pager);
        // The manager had three rows. The saved city becomes the fourth row and the fourth page,
        // and the condition is polled because the list and the pager change after the save.
        assertTrue(waitFor(() -> managerList.getChildCount() == 4 && loaded(managerList, 3)
                && pager.getAdapter().getCount() == 4));
        assertEquals("鹏城", text(row(managerList, 3), R.id.nick_name));
        assertEquals("深圳", text(row(managerList, 3), R.id.location));
        // Once the city's weather has been fetched, a value is stored under the city's name as the
        // key.
        assertTrue(waitFor(() -> SettingsProperty.getInstance(app()).getStringProperties("深圳", null) != null));
    }

    @Test
    public void highlightColoursEveryTypedPart() {
        openSearch();
        assertEquals("上海 上海", type("上海").get(0));
        assertHighlighted(0, "上海");
        // The row 上海 上海 contains the key twice, so it has two spans.
        assertEquals(2, highlights(0).size());
        assertEquals("广州 广东", type("广").get(0));
        assertHighlighted(0, "广");
        // A single 广 likewise colours both the 广 in 广州 and the one in 广东.
        assertEquals(2, highlights(0).size());
        // The whole row typed: all of it in the highlight colour.
        type("北京 北京");
        TextView city = (TextView) row(results, 0).findViewById(R.id.city_text);
        // When the whole row matches, the check is the TextView's own colour rather than its
        // spans.
        assertEquals(search.getColor(R.color.act_seach_item_filter_black), city.getCurrentTextColor());
        // Spaces alone match nothing.
        typeNoMatch("  ");
    }

    private void openSearch() {
        main = launchLoaded();
        managerList = openManager(main);
        main.findViewById(R.id.title_right_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeachCityAct.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(SeachCityAct.class, intent).setup().get();
        results = (ListView) search.findViewById(R.id.seach_list);
        ShadowToast.reset();
    }

    /** Types the text, waits for matching rows and returns the rows shown. */
    private List<String> type(String key) {
        ((TextView) search.findViewById(R.id.seach_key)).setText(key);
        // Waits until the first row contains the key, which needs at least one matching row to
        // exist.
        assertTrue(waitFor(() -> text(row(results, 0), R.id.city_text).contains(key)));
        List<String> rows = new ArrayList<>();
        // Collection stops at the adapter's count or at the first position with no row view, so
        // only rows the list has laid out are returned.
        for (int i = 0; i < results.getAdapter().getCount() && row(results, i) != null; i++) {
            rows.add(text(row(results, i), R.id.city_text));
        }
        return rows;
    }

    /** Types text that matches nothing and waits until the list is empty. */
    private void typeNoMatch(String key) {
        ((TextView) search.findViewById(R.id.seach_key)).setText(key);
        assertTrue(waitFor(() -> results.getAdapter().getCount() == 0));
    }

    /** The highlighted parts of a row's text. */
    private List<String> highlights(int position) {
        Spanned text = (Spanned) ((TextView) row(results, position).findViewById(R.id.city_text)).getText();
        List<String> parts = new ArrayList<>();
        // Every span must carry the highlight colour, and the text between the span's start and
        // end is what gets collected.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(search.getColor(R.color.act_seach_item_filter_black), span.getForegroundColor());
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return parts;
    }

    private void assertHighlighted(int position, String key) {
        for (String part : highlights(position)) {
            assertEquals(key, part);
        }
        // Without this check, a row with no spans would pass, because the loop above checks
        // nothing when the list is empty.
        assertTrue(highlights(position).size() > 0);
    }
}
