/*
 * Starts the app under Robolectric the way a launcher would and reports what the first screen
 * shows, asserting nothing. The single test method points the app at a stub server and a default
 * location unless system properties already name them. It resolves the launcher activity from the
 * manifest, then runs the main looper in short slices until a visible temperature view has text or
 * narweather.wait milliseconds pass. It then prints every visible text and renders the decor view
 * into a PNG under target/.
 */
package com.obbelix.narweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start command (see README), not a test: it does the host's part of starting the app. It
 * starts the stub server, launches the manifest's launcher activity as Android would (Robolectric
 * has already created MyApplication), lets the main looper run until the first page has loaded,
 * then prints the texts on screen and writes target/narweather-start.png.
 * Run: mvn -q test -Dtest=StartApp [-Dnarweather.location=...] [-Dnarweather.server=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty and an absent server property both count as unset, so the stub server starts on
        // a free port (0) only when no usable server was given.
        if (TextUtils.isEmpty(System.getProperty("narweather.server"))) {
            System.setProperty("narweather.server", StubServer.start(0).url());
        }
        // Unlike the server, an empty location is kept as given, because only null brings in the
        // default.
        if (System.getProperty("narweather.location") == null) {
            System.setProperty("narweather.location", "广东省,广州市,天河区");
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, so whichever activity the
        // manifest marks as launcher is started.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // The wait defaults to 60000 ms when narweather.wait is not set; the loop stops at that
        // deadline even if nothing loaded, and the screen is still printed.
        long end = System.currentTimeMillis() + Long.getLong("narweather.wait", 60000);
        while (System.currentTimeMillis() < end && !loaded(activity.getWindow().getDecorView())) {
            // Each pass advances the looper clock by 200 ms and then sleeps 100 ms of real time,
            // so worker threads answering network requests get wall-clock time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // Two more seconds of looper time let callbacks queued after the temperature appeared run
        // before the picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        print(root);
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what lets the draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/narweather-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== picture: target/narweather-start.png ====");
    }

    /**
     * Depth-first search that stops at the first temperature view that is shown and has a visible
     * rectangle; if that view's text is empty it yields false for that branch, and the parent's
     * loop goes on to the next sibling.
     */
    private static boolean loaded(View view) {
        if (view.getId() == R.id.temperature_number && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return !TextUtils.isEmpty(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loaded(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Prints each text that is on screen, in layout order. */
    private static void print(View view) {
        // A hidden or off-screen view cuts off its whole subtree, so texts on pager pages scrolled
        // out of view are not printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
