/*
 * Tests a weather page's 24-hour panel and its life-index grid, using PageHelpers for a pinned
 * clock, the three-page launch and finger drags. An upward drag on the pager opens the panel, and
 * a downward pull refreshes. row() creates and binds a view holder off screen, so each check reads
 * a row's hour, temperature and icon resource whatever the RecyclerView has laid out. Expected
 * hour values come from the stub server's answer, fetched again by hourly() and decoded with Gson.
 * hoursHandler reaches IamViewItem's private twentyFourHandler by reflection, so bodies can be
 * handed to it directly.
 */
package com.obbelix.narweather.act.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.act.adpater.TwentyFourHoursRecylerAdapter;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.TwentyFourHours;
import com.obbelix.narweather.utils.TwentyFourHours.ResultBean.HourlyBean;
import com.rallanix.expand.views.IamViewItem;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Hosts;
import stubserver.StubServer;

/** The 24-hour panel and the life-index grid of a weather page. */
public class TwentyFourHoursTest extends PageHelpers {

    @Test
    public void flingUpOpensThePanelWith24HoursAndTheIndexGrid() throws Exception {
        // Local time becomes 15:30.
        pinClock(15);
        MainAct act = launchWithPages();
        View page = currentPage(act);
        RecyclerView rows = panelRows(page);

        // The located page asks for its hours when the panel first opens.
        drag(pager(act), 360, 900, 500);
        assertTrue(page.findViewById(R.id.twenty_four_layout).isShown());
        assertTrue(waitFor(() -> rows.getAdapter() != null));
        // One row for each of 24 hours.
        assertEquals(24, rows.getAdapter().getItemCount());
        // The first row is now: the page's own temperature and today's icon.
        assertEquals(Arrays.asList("现在", text(page, R.id.temperature_number),
                "" + imageRes(page, R.id.temperature_pic_2)), row(rows.getAdapter(), 0));
        HourlyBean hourly = hourly().getResult().getHourly();
        for (int i = 1; i < 24; i++) {
            // Characters 11 and 12 hold the hour after a yyyy-MM-dd date and a separator; parseInt
            // drops a leading zero, so 09 gives 9时.
            String hour = hourly.getTemperature().get(i).getDatetime().substring(11, 13);
            assertEquals(Arrays.asList(Integer.parseInt(hour) + "时",
                    (int) hourly.getTemperature().get(i).getValue() + "°",
                    "" + MUtils.getWeatherIconRes(hourly.getSkycon().get(i).getValue(), 0, 0)),
                    row(rows.getAdapter(), i));
        }
        // An empty or unreadable answer leaves the hours shown.
        RecyclerView.Adapter<?> shown = rows.getAdapter();
        for (String body : new String[]{"", "{}", "<html>"}) {
            // Status 200 with no headers and an empty, an empty-object or a non-JSON body: none of
            // these may replace the rows.
            hoursHandler(act).onSuccess(200, null, body.getBytes());
        }
        // The same adapter instance proves that no rebuild took place.
        assertSame(shown, rows.getAdapter());
        // Clothing, UV, flu, humidity, sport, the history service's suggestion, car wash, lunar date.
        List<String> grid = new ArrayList<>();
        for (int id : new int[]{R.id.cloth_feel, R.id.light_feel, R.id.pine_feel, R.id.humi_feel,
                R.id.sport_feel, R.id.air_feel, R.id.car_feel, R.id.moon_feel}) {
            grid.add(text(page, id));
        }
        // The grid's eight texts, in the order of the ids above, as the stub server's answers
        // produce them.
        assertEquals(Arrays.asList("热", "中等", "少发", "72%", "适宜", "优", "较适宜", "四月初九"), grid);
    }

    @Test
    public void backKeyAndTapCloseThePanel() {
        MainAct act = launchWithPages();
        View page = currentPage(act);
        View panel = page.findViewById(R.id.twenty_four_layout);

        // The back key closes the panel, and the app stays.
        drag(pager(act), 360, 900, 500);
        assertTrue(panel.isShown());
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(waitFor(() -> !panel.isShown()));
        assertFalse(act.isFinishing());

        // A tap on the page closes it.
        drag(pager(act), 360, 900, 500);
        assertTrue(panel.isShown());
        tap(pager(act), 360, 200);
        assertTrue(waitFor(() -> !panel.isShown()));
    }

    @Test
    public void withinThreeHoursAPullReusesTheHoursTrimmedToTheCurrentHour() {
        // 08:30, and an hourly answer from 06:00, as fetched two hours ago.
        pinClock(8);
        // The stub dates its hourly answer two hours back, so at 08:30 the rows start at 06:00:
        // row 0 is 现在 and row 1 is 7时.
        StubServer.hourlyHoursAgo = 2;
        MainAct act = launchWithPages();
        // false switches to page 1 (北京) without the scroll animation.
        pager(act).setCurrentItem(1, false);
        assertTrue(waitFor(() -> "北京".equals(text(currentPage(act), R.id.location))));
        View page = currentPage(act);
        RecyclerView rows = panelRows(page);
        assertTrue(waitFor(() -> rows.getAdapter() != null));
        RecyclerView.Adapter<?> fetched = rows.getAdapter();
        List<List<String>> before = new ArrayList<>();
        // The row texts are copied now, because the adapter is about to be replaced.
        for (int i = 0; i < 24; i++) {
            before.add(row(fetched, i));
        }
        assertEquals("7时", before.get(1).get(0));

        // The pull sets the buffered hours at once, without waiting for any answer.
        drag(pager(act), 360, 300, 700);
        // The pull installs a new adapter at once.
        assertNotSame(fetched, rows.getAdapter());
        assertEquals("现在", row(rows.getAdapter(), 0).get(0));
        assertEquals("9时", row(rows.getAdapter(), 1).get(0));
        for (int i = 1; i < 22; i++) {
            // Trimming drops two hours: new row i equals old row i + 2, so new row 1 is the old 9时
            // row. Only rows 1 to 21 are compared, since old rows past 23 do not exist.
            assertEquals(before.get(i + 2), row(rows.getAdapter(), i));
        }
    }

    @Test
    public void rainyHoursTakeTheIconOfTheirDailyAmount() {
        // 北京 has 中雨 (1.2 mm an hour, 28.8 a day: a downpour) from 00:00 to 06:00 tomorrow.
        pinClock(15);
        MainAct act = launchWithPages();
        pager(act).setCurrentItem(1, false);
        assertTrue(waitFor(() -> "北京".equals(text(currentPage(act), R.id.location))));
        RecyclerView rows = panelRows(currentPage(act));
        assertTrue(waitFor(() -> rows.getAdapter() != null));
        List<String> oneOClock = row(rows.getAdapter(), 10);
        assertEquals("1时", oneOClock.get(0));
        // The icon follows the daily amount (1.2 × 24 = 28.8 mm), not the hourly 中雨.
        assertEquals("" + R.mipmap.ic_2_downpour, oneOClock.get(2));
    }

    @Test
    public void cityTheGeocoderDoesNotKnowLeavesThePanelWithoutRows() {
        // A city the geocoder cannot resolve is saved before launch, so its page is the current
        // page.
        saveCity("火星", "火星");
        MainAct act = launch().get();
        assertTrue(waitForToast("数据解析失败，请稍后再试"));
        View page = currentPage(act);
        assertTrue(waitFor(() -> page.findViewById(R.id.no_data_view_first).isShown()));
        // A fling beside the centred no-data text.
        drag(pager(act), 40, 1000, 600);
        assertTrue(page.findViewById(R.id.twenty_four_layout).isShown());
        idle(2000); // the geocoder answers "no result"
        // After the geocoder's empty answer, the panel has no adapter, and the grid shows its
        // placeholder text.
        assertNull(panelRows(page).getAdapter());
        assertEquals("暂无数据", text(page, R.id.cloth_feel));
        assertEquals("暂无数据", text(page, R.id.air_feel));
        assertFalse(act.isFinishing());
    }

    @Test
    public void nowRowTakesThePageValuesElseTheFirstHour() throws Exception {
        TwentyFourHours data = hourly();
        HourlyBean first = data.getResult().getHourly();
        MyCityBean city = new MyCityBean("天河区");
        assertEquals(Arrays.asList("现在", (int) first.getTemperature().get(0).getValue() + "°",
                "" + MUtils.getWeatherIconRes(first.getSkycon().get(0).getValue(), 0, 0)),
                row(new TwentyFourHoursRecylerAdapter(app(), data, city), 0));
        city.mTemperatureNumber = "27°";
        city.smallIcon = R.mipmap.ic_2_sunny;
        // Once the page's temperature and small icon are set, they win over the hourly data.
        assertEquals(Arrays.asList("现在", "27°", "" + R.mipmap.ic_2_sunny),
                row(new TwentyFourHoursRecylerAdapter(app(), data, city), 0));
    }

    /** The handler the current page's hourly request answers to. */
    private static AsyncHttpResponseHandler hoursHandler(MainAct act) throws Exception {
        Field handler = IamViewItem.class.getDeclaredField("twentyFourHandler");
        handler.setAccessible(true);
        // pages(act) is indexed by the pager's current item, so the handler belongs to the page on
        // screen.
        return (AsyncHttpResponseHandler) handler.get(pages(act).get(pager(act).getCurrentItem()));
    }

    private static RecyclerView panelRows(View page) {
        return (RecyclerView) page.findViewById(R.id.twenty_four_recylerview);
    }

    /** 天河's hourly forecast, as the stub server answers it now. */
    private static TwentyFourHours hourly() throws Exception {
        // The same request path the stub serves for 天河, read fresh so the expected rows match what
        // the app received.
        return new Gson().fromJson(Hosts.get(server.url() + "/v2/token/113.361,23.125/forecast.json"),
                TwentyFourHours.class);
    }

    /** Row i of the panel: its hour label, temperature and icon resource. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> row(RecyclerView.Adapter adapter, int i) {
        // A throwaway FrameLayout acts as parent with view type 0, so a row can be bound without
        // the RecyclerView laying it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app()), 0);
        adapter.bindViewHolder(holder, i);
        View v = holder.itemView;
        ImageView icon = (ImageView) v.findViewById(R.id.temperature_pic_1);
        return Arrays.asList(((TextView) v.findViewById(R.id.hour_1)).getText().toString(),
                ((TextView) v.findViewById(R.id.temperature_1)).getText().toString(),
                "" + shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
