package com.valvitor.programaciontv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import guia.GuideServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Base of the tests that use the guide server stand-in: starts it for the class, and helpers that
 * drive the app as a user would while its background work runs.
 */
public abstract class TestSupport {

    static GuideServer server;
    /**
     * Captured when the class loads, before any test changes the zone, so restoreTimeZone can undo
     * setLocalTime after each test.
     */
    private static final TimeZone ZONA = TimeZone.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GuideServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(ZONA);
    }

    /** Runs the main looper until the value is there (not null, not false). */
    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // The 30 s limit is wall time. Each round advances the main looper by 100 ms of shadow
        // time, and the sleep lets background threads make progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            // A Boolean counts only when true. Any other non-null value is returned as it is.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Makes the app's clock read hh:mm now, by a default time zone of the right offset. */
    protected static void setLocalTime(int hh, int mm) {
        long now = System.currentTimeMillis();
        int nowMinutes = (int) ((now / 60000) % 1440);
        // Wanted minutes minus current UTC minutes, wrapped into -720..719. Example: at UTC 23:50
        // (1430), asking for 00:10 gives floorMod(10 - 1430 + 720, 1440) - 720 = 20, so the zone
        // is UTC+00:20.
        int offset = Math.floorMod(hh * 60 + mm - nowMinutes + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
    }

    /** Home, started as the launcher does, once its grid shows the stand-in's channels. */
    static ActivityController<Home> openHome() throws InterruptedException {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        GridView grid = home.get().findViewById(R.id.gridiew);
        // The grid is filled by background work, so this waits for its first child.
        waitFor(() -> grid.getChildCount() > 0);
        return home;
    }

    static void tapStar(Home home, int channel) {
        GridView grid = home.findViewById(R.id.gridiew);
        // channel is a child index, so it reaches only the views currently laid out in the grid.
        grid.getChildAt(channel).findViewById(R.id.star).performClick();
    }

    static void tapMenu(Home home, int entry) {
        // Menu entries are found by a tag that holds their index as a string.
        home.findViewById(R.id.menu).findViewWithTag(String.valueOf(entry)).performClick();
    }

    /** The screen that the last tap started, created from its own Intent. */
    static <A extends Activity> A openStarted(Activity from, Class<A> screen) {
        // Takes the next started Intent off the queue. When nothing was started it is null and the
        // next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static View tap(View v) {
        v.performClick();
        // Runs what the click posted to the main looper before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }
}
