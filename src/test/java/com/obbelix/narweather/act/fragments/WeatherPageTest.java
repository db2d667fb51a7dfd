/*
 * Checks the weather pages of MainAct's pager against stub server answers, using PageHelpers'
 * launch, drag and tap helpers. It covers each page's values, the trend chart's drawn labels and
 * circle positions, cached weather shown when the server is unreachable, pull-to-refresh, error
 * toasts, no-data views, and the parsing rules of BaseNetworkRequest.analytic and MUtils. Legacy
 * graphics mode lets ShadowLegacyCanvas record draw calls, which drawn and drawnTexts read back.
 * Refresh progress is counted through the show and hide broadcasts that the shadow application
 * records. The server is made unreachable by pointing narweather.server at port 1 on the local
 * host.
 */
package com.obbelix.narweather.act.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.net.BaseNetworkRequest;
import com.obbelix.narweather.utils.MUtils;
import com.rallanix.expand.views.CircleProgressBar;
import com.rallanix.expand.views.TrendChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.Hosts;

/** The weather pages of the main pager, fed by the stub server. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WeatherPageTest extends PageHelpers {

    @Test
    public void eachSavedCityPageShowsItsWeather() {
        final MainAct act = launchWithPages();
        // The located city, then the two cities the first start saves.
        idle(600); // a no-data fade started before the answers would have ended
        // Per page: title, city, temperature, AQI number, AQI text, and grade.
        String[][] pages = {{"我在这儿", "天河", "27°", "48", " · 优", "2"},
                {"在帝都", "北京", "24°", "115", " · 轻度污染", "3"},
                {"在魔都", "上海", "21°", "58", " · 良", "2"}};
        for (int p = 0; p < pages.length; p++) {
            pager(act).setCurrentItem(p, false);
            final String city = pages[p][1];
            // The city name is the failure message, so a failed wait names the page that failed.
            assertTrue(city, waitFor(() -> text(currentPage(act), R.id.location).equals(city)
                    && currentPage(act).findViewById(R.id.has_data_view).isShown()));
            View page = currentPage(act);
            assertFalse(page.findViewById(R.id.no_data_view_first).isShown());
            assertEquals(pages[p][0], text(page, R.id.title_text));
            assertEquals(pages[p][2], text(page, R.id.temperature_number));
            assertFalse(text(page, R.id.temperature_description).isEmpty());
            assertTrue(imageRes(page, R.id.temperature) > 0);
            TextView aqi = (TextView) page.findViewById(R.id.air_quality_number);
            assertEquals(pages[p][3], aqi.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable, which must be set next to the
            // AQI number.
            assertNotNull(aqi.getCompoundDrawables()[0]);
            assertEquals(pages[p][4], text(page, R.id.air_quality_text));
            assertEquals(pages[p][5], text(page, R.id.air_grade_number));
            assertEquals("\t级", text(page, R.id.air_grade_text));
            assertEquals("刚刚发布", text(page, R.id.release_time));
            // Seven columns: yesterday, today, then the next five days.
            int[][] columns = {{R.id.week_1, R.id.temperature_pic_1, R.id.temperature_1},
                    {R.id.week_2, R.id.temperature_pic_2, R.id.temperature_2},
                    {R.id.week_3, R.id.temperature_pic_3, R.id.temperature_3},
                    {R.id.week_4, R.id.temperature_pic_4, R.id.temperature_4},
                    {R.id.week_5, R.id.temperature_pic_5, R.id.temperature_5},
                    {R.id.week_6, R.id.temperature_pic_6, R.id.temperature_6},
                    {R.id.week_7, R.id.temperature_pic_7, R.id.temperature_7}};
            for (int c = 0; c < 7; c++) {
                String week = text(page, columns[c][0]);
                // Column 1 is today; every other column shows a weekday name.
                assertTrue(week, c == 1 ? week.equals("今天") : week.matches("周[一二三四五六日]"));
                assertTrue(imageRes(page, columns[c][1]) > 0);
                assertFalse(text(page, columns[c][2]).isEmpty());
            }
            assertEquals(View.VISIBLE, page.findViewById(R.id.trend_view).getVisibility());
        }
        // 天河's chart: the two past days, then the seven forecast days; highs left to right, then
        // lows right to left.
        pager(act).setCurrentItem(0, false);
        // 18 labels: nine highs (two past days plus seven forecast days) from left to right, then
        // the nine lows from right to left, so the last label, 20°, is the final low drawn.
        assertEquals("[27°, 27°, 28°, 28°, 29°, 29°, 30°, 31°, 31°, 24°, 23°, 23°, 22°, 22°, 21°, 21°, 21°, 20°]",
                drawnTexts(currentPage(act).findViewById(R.id.trend_view)).toString());

        // Both series share one scale down from the top margin: the lowest low (20°, drawn last)
        // sits on the bottom margin, also when the two margins differ.
        TrendChartView chart = (TrendChartView) currentPage(act).findViewById(R.id.trend_view);
        chart.setChartTopMargin(40);
        chart.setChartBottomMargin(10);
        ShadowLegacyCanvas drawn = drawn(chart);
        // Bottom margin 10 on this chart's height puts the last drawn circle, the lowest low, at
        // height − 10, within 0.01.
        assertEquals(chart.getHeight() - 10,
                drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1).centerY, 0.01);
    }

    @Test
    public void nextStartShowsCachedWeatherBeforeTheNetworkAnswers() {
        ActivityController<MainAct> first = launch();
        final MainAct act = first.get();
        // The first launch must have shown 27° so that the second launch has something cached.
        waitFor(() -> shownTexts(act, R.id.temperature_number).contains("27°"));
        closeSeeded(first);

        // Port 1 on the local host refuses the connection, so any network request fails quickly.
        System.setProperty("narweather.server", "http://127.0.0.1:1");
        final MainAct next = launch().get();
        // 27° can only come from the cache here, and it is awaited independently of the failure
        // toast.
        assertTrue(waitFor(() -> shownTexts(next, R.id.temperature_number).contains("27°")));
        assertTrue(waitForToast("网络连接失败，请检查网络"));
        assertEquals("27°", text(currentPage(next), R.id.temperature_number));
    }

    @Test
    public void pullingDownPastTheThresholdRefreshes() {
        final MainAct act = launchWithPages();
        final CircleProgressBar circle = (CircleProgressBar) act.findViewById(R.id.progress_loadding);

        // A short pull springs back without a request.
        int requests = sentForFirstPage(act, "broadcast_action_show_progress");
        // An 80 px pull is below the refresh threshold.
        drag(pager(act), 360, 300, 380);
        idle(1500);
        assertFalse(circle.isRequesting());
        assertEquals(requests, sentForFirstPage(act, "broadcast_action_show_progress"));

        int answers = sentForFirstPage(act, "broadcast_action_hide_progress");
        // A 400 px pull crosses the threshold, and the circle starts requesting at once.
        drag(pager(act), 360, 300, 700);
        assertTrue(circle.isRequesting());
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(requests + 1, sentForFirstPage(act, "broadcast_action_show_progress"));
        assertTrue(waitFor(() -> !circle.isRequesting() && circle.getVisibility() != View.VISIBLE));
        // Exactly one more show and one more hide broadcast: one request and its answer.
        assertEquals(answers + 1, sentForFirstPage(act, "broadcast_action_hide_progress"));
        assertEquals("27°", text(currentPage(act), R.id.temperature_number));
    }

    @Test
    public void aQuickAnswerLeavesNoSpinnerBehindTheHiddenCircle() {
        final MainAct act = launchWithPages();
        final CircleProgressBar circle = (CircleProgressBar) act.findViewById(R.id.progress_loadding);
        // A request and its quick answer, as IamViewItem sends them.
        act.sendBroadcast(new Intent("broadcast_action_show_progress").putExtra("pager", 0));
        // The hide broadcast follows the show at once, before any delayed animation could have
        // run.
        act.sendBroadcast(new Intent("broadcast_action_hide_progress").putExtra("pager", 0));
        // After 3 s of main-looper time, any delayed work from the show must not have left the
        // circle requesting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(circle.isRequesting());
        // The fab's click reaches its toast, which requires the click to be handled once the
        // circle is idle.
        act.findViewById(R.id.fab).performClick();
        assertTrue(waitForToast("截图处理中..."));
    }

    @Test
    public void unknownCityEndsInTheAnalyticErrorAndTheNoDataView() {
        saveCity("火星", "火星");
        MainAct act = launch().get();
        assertTrue(waitForToast("数据解析失败，请稍后再试"));
        View page = currentPage(act);
        assertTrue(waitFor(() -> page.findViewById(R.id.no_data_view_first).isShown()));
        assertFalse(page.findViewById(R.id.has_data_view).isShown());
    }

    @Test
    public void silentServerEndsInTheNetworkErrorAndNoDataTapsCycleTheColour() {
        System.setProperty("narweather.server", "http://127.0.0.1:1");
        MainAct act = launch().get();
        assertTrue(waitForToast("网络连接失败，请检查网络"));
        View noData = currentPage(act).findViewById(R.id.no_data_view_first);
        assertTrue(waitFor(() -> noData.isShown()));
        // 700 ms lets the fade-in finish, because taps made during it are ignored.
        idle(700); // taps during its fade-in do not count
        final View root = act.findViewById(R.id.main_layout);
        for (int i = 0; i < 2; i++) {
            // Each of two taps must change the root's background colour from the value read just
            // before it.
            final int colour = ((ColorDrawable) root.getBackground()).getColor();
            tap(noData, 10, 10);
            assertTrue(waitFor(() -> ((ColorDrawable) root.getBackground()).getColor() != colour));
            idle(700); // nor during the colour change
        }
    }

    @Test
    public void parsingRules() throws Exception {
        new BaseNetworkRequest(app(), null, null);
        String json = Hosts.get(server.url() + "/onebox/weather/query?cityname=%E5%8C%97%E4%BA%AC");

        // History (two days ago, yesterday) goes before the seven forecast days: 9 entries.
        List<MyCityBean.WeekData> week = BaseNetworkRequest.analytic("北京", json).mWeekDatas;
        // Two history days plus seven forecast days give 9 entries, ordered oldest first.
        assertEquals(9, week.size());
        int[] highs = {29, 28, 26, 21, 19, 17, 16, 15, 14};
        for (int i = 0; i < 9; i++) {
            assertEquals(highs[i], week.get(i).mHTemperature);
        }
        assertEquals("晴", week.get(0).mTemperatureDescription);
        assertEquals("多云", week.get(1).mTemperatureDescription);
        // Each condition the API names has its own (thunder with hail counts as a thunder shower).
        assertEquals(R.string.weather_thundershower, MUtils.getWeatherStringFromAPIRes(app(), "雷阵雨伴有冰雹"));

        // 8 entries repeat the last, 10 drop the last: the pages always get 9.
        week = BaseNetworkRequest.analytic("北京", withForecastDays(json, 6)).mWeekDatas;
        assertEquals(9, week.size());
        assertEquals(week.get(7), week.get(8));
        // An 8-day forecast gives 10 entries, so the last is dropped; entry 8 keeps the 14 from
        // the unmodified list.
        week = BaseNetworkRequest.analytic("北京", withForecastDays(json, 8)).mWeekDatas;
        assertEquals(9, week.size());
        assertEquals(14, week.get(8).mHTemperature);

        // The refresh time wording.
        long now = System.currentTimeMillis();
        assertEquals("刚刚发布", refreshTime(now));
        assertEquals("10分钟前发布", refreshTime(now - 10 * 60000));
        // 150 minutes shows as 2 hours, so whole hours are counted down.
        assertEquals("2小时前发布", refreshTime(now - 150 * 60000));
        // 25 hours old is reported as expired.
        assertEquals("数据已过期", refreshTime(now - 25 * 3600000L));
        // A string that is not a yyyy-MM-dd HH:mm:ss time gives an empty string.
        assertEquals("", MUtils.calculationRefreshTime(app(), "today"));
    }

    /** How many broadcasts with this action the app has sent about page 0. */
    private static int sentForFirstPage(MainAct act, String action) {
        int count = 0;
        for (Intent intent : shadowOf(act.getApplication()).getBroadcastIntents()) {
            // A default of -1 leaves out intents that carry no pager extra, so only broadcasts
            // about page 0 count.
            if (action.equals(intent.getAction()) && intent.getIntExtra("pager", -1) == 0) {
                count++;
            }
        }
        return count;
    }

    /** The juhe answer with its forecast cut to, or extended to, this many days. */
    private static String withForecastDays(String json, int days) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject data = root.getJSONObject("result").getJSONObject("data");
        JSONArray weather = data.getJSONArray("weather");
        JSONArray out = new JSONArray();
        for (int i = 0; i < days; i++) {
            // Indexes past the end reuse the last day. With 7 days and a request for 8, index 7
            // copies day 6.
            out.put(weather.get(Math.min(i, weather.length() - 1)));
        }
        // Replacing the weather array in place leaves the rest of the answer untouched before it
        // is serialised.
        data.put("weather", out);
        return root.toString();
    }

    private static String refreshTime(long millis) {
        return MUtils.calculationRefreshTime(app(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)));
    }

    /** What a view draws, recorded. */
    private static ShadowLegacyCanvas drawn(View view) {
        // The bitmap matches the view's laid-out size, so coordinates drawn on it are the view's
        // own.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    /** The texts a view draws, in order. */
    private static List<String> drawnTexts(View view) {
        ShadowLegacyCanvas shadow = drawn(view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            // Text events are read back in the order drawText was called.
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
