package com.obbelix.narweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.act.fragments.WhereAmIFragment;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.net.BaseNetworkRequest;
import com.rallanix.expand.views.IamViewItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the tests: one stub server for the whole run (narweather.server points at it), the
 * location stand-in set to 天河, and helpers that let the main looper and the app's threads run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("narweather.server", server.url());
        System.setProperty("narweather.location", "广东省,广州市,天河区");
    }

    /**
     * Each test is a new app process, but BaseNetworkRequest keeps its databases and parsed cities
     * in static fields: without this, a later test's weather would go to an earlier test's database.
     */
    @Before
    public void forgetEarlierProcess() throws Exception {
        // VelocityTracker's static pool (two trackers) outlives a test while each test's clock
        // starts again; a tracker recycled by an earlier test measured no velocity for this test's
        // gestures, so flings were lost. Taking both out leaves the gestures fresh trackers.
        VelocityTracker.obtain();
        VelocityTracker.obtain();
        for (String name : new String[]{"mUserDB", "mSettingsDB", "mBufferedBean", "mBufferedBean2"}) {
            Field field = BaseNetworkRequest.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    protected static ActivityController<MainAct> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainAct.class, intent).setup();
    }

    /**
     * Closes a first start once its seeding has sent the seeded cities' broadcasts and they have
     * reached the pages (Robolectric would still hand a pending broadcast to the closed page).
     */
    protected static void closeSeeded(ActivityController<MainAct> main) {
        assertTrue(waitFor(() -> !SettingsProperty.getInstance(app()).getBooleanProperties("isFirstUse", true)));
        idle(100);
        main.pause().stop().destroy();
    }

    /** Runs the main looper for the given time, in real time too, so worker threads can answer. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (checked on the main thread) or 20 s pass. */
    protected static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            idle(100);
        }
        return false;
    }

    /** The main pager's pages, as WhereAmIFragment holds them. */
    @SuppressWarnings("unchecked")
    protected static List<IamViewItem> pages(MainAct act) throws Exception {
        for (Fragment f : act.getFragmentManager().getFragments()) {
            if (f instanceof WhereAmIFragment) {
                Field pages = WhereAmIFragment.class.getDeclaredField("mListViews");
                pages.setAccessible(true);
                return (List<IamViewItem>) pages.get(f);
            }
        }
        return null;
    }

    /** Starts the app and waits until a page shows its temperature. */
    protected static MainAct launchLoaded() {
        final MainAct act = launch().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String text : shownTexts(act, R.id.temperature_number)) {
                    if (text.matches(".*\\d.*")) {
                        return true;
                    }
                }
                return false;
            }
        });
        return act;
    }

    /** The non-empty texts of the shown views with this id. */
    protected static List<String> shownTexts(Activity act, int id) {
        List<String> out = new ArrayList<>();
        collect(act.getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
