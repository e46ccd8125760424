/*
 * Test-side driver that starts the content server on the config URL's port, runs the splash until
 * it starts an activity, builds the activities it starts, and finds views, items and models for
 * assertions. Time passes only through idle, which advances the main looper in 100 ms steps with a
 * short real sleep between them so socket threads can post their answers; every waiting helper
 * builds on it. reset must run after each test, stopping the server, cancelling timers and
 * clearing singletons so the next Application starts fresh.
 */
package com.obbevel.android.aodlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Managers.AODMetricsManager;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODTabView;
import com.obbevel.android.aodserver.AODContentServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user does, for the tests and the launcher: the content server stand-in on the
 * port of app_config_url, the splash until it starts the main screen, and the main looper while
 * answers arrive on real sockets.
 */
public final class AODAppDriver {

    private AODAppDriver() {
    }

    public static AODContentServer startServer() throws Exception {
        // The server listens on the port of JSON_FILE_URL, so the app's config request reaches it
        // without change.
        return AODContentServer.start(Uri.parse(AODApplication.JSON_FILE_URL).getPort());
    }

    /** Runs the main looper for about the given time of its clock, letting worker threads answer. */
    public static void idle(long millis) throws InterruptedException {
        // The step count rounds up: 250 ms runs three steps, which is 300 ms of looper time, and 0
        // or less runs none.
        for (long t = 0; t < millis; t += 100) {
            // idleFor advances the looper clock and runs whatever falls due, delayed posts
            // included.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The sleep is real time, so each 100 ms of looper time costs about 20 ms of wall time
            // plus the work done.
            Thread.sleep(20);
        }
    }

    /** Runs the looper, past the 2000 ms splash timer, until the splash starts an activity; null if none. */
    public static Intent runSplash(AODSplashActivity splash) throws InterruptedException {
        Intent next = null;
        // At most 300 steps, which is 30 s of looper time, ending at the first started activity.
        for (int i = 0; i < 300 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    /** From the launcher activity to the main screen. */
    public static AODMainActivity startApp() throws InterruptedException {
        // setup runs create, start and resume, so the splash has begun its work before the looper
        // runs.
        Intent next = runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get());
        assertNotNull("the splash started no activity", next);
        assertEquals(AODMainActivity.class.getName(), next.getComponent().getClassName());
        // The main activity is built from the splash's own intent, so it keeps the intent's
        // extras.
        AODMainActivity main = Robolectric.buildActivity(AODMainActivity.class, next).setup().get();
        idle(500);
        return main;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next one
        // started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle(500);
        return activity;
    }

    /** Runs the looper until the condition holds, for at most 10 s of real time; the last value. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in wall time, not looper time, so slow worker threads get the full 10 s.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle(100);
        }
        // The condition is checked once more, so one that becomes true at the deadline still
        // counts.
        return condition.getAsBoolean();
    }

    /** The model data with the given viewKey in the config as fetched ("coreData"), wherever it nests it. */
    public static JSONObject model(String viewKey) throws Exception {
        // The config is read from the app's private coreData file, so the app must already have
        // fetched and saved it.
        byte[] config = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("coreData").toPath());
        // The search starts at the config's top-level data entry.
        JSONObject found = find(new JSONObject(new String(config, StandardCharsets.UTF_8)).get("data"), viewKey);
        assertNotNull("no model " + viewKey, found);
        return found;
    }

    /**
     * Depth-first over objects and arrays: an object matches when its own viewKey equals the key;
     * otherwise its values, and an array's items in index order, are searched. The loops stop at
     * the first match, and any other value gives null.
     */
    private static JSONObject find(Object json, String viewKey) {
        JSONObject found = null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            found = viewKey.equals(object.optString("viewKey")) ? object : null;
            for (Iterator<String> keys = object.keys(); found == null && keys.hasNext(); ) {
                found = find(object.opt(keys.next()), viewKey);
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; found == null && i < ((JSONArray) json).length(); i++) {
                found = find(((JSONArray) json).opt(i), viewKey);
            }
        }
        return found;
    }

    /** Opens the model as a click opens one modally: AODContentActivity with its modelID. */
    public static AODContentActivity open(AODActivity from, JSONObject model) throws InterruptedException {
        // Starting the model records an Intent on the from activity; startNext then checks its
        // class and builds the AODContentActivity.
        new AODModel(model, AODModelService.getInstance(from)).startNewViewWithModalMode(from, false, null);
        return startNext(from, AODContentActivity.class);
    }

    /** The swipe gesture's end: the layout calls its refresh listener. */
    public static void pull(View swipeRefreshLayout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeRefreshLayout, "mListener")).onRefresh();
    }

    /** Taps the tab button of the given page of the root TabView. */
    public static void tapTab(AODMainActivity main, int page) throws InterruptedException {
        // The tab strip holds one group per page, and the group's first child is the tappable
        // button.
        AODTabView tabs = (AODTabView) view(main, "mainTabs");
        ((ViewGroup) tabs.getStrip().getChildAt(page)).getChildAt(0).performClick();
        idle(500);
    }

    /**
     * Searches the whole window by tag and fails the test if no view carries it.
     */
    public static View view(Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view " + tag, view);
        return view;
    }

    /**
     * Works like view but searches below the given root, and the view found must be a TextView.
     */
    public static String text(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull("no view " + tag, view);
        return ((TextView) view).getText().toString();
    }

    /** The process-wide singletons: the next test's Application builds its own. */
    public static void reset(AODContentServer server) {
        // Null when the test started no server.
        if (server != null) {
            server.stop();
        }
        // Read by reflection; it is null when nothing in the test created the manager.
        AODMetricsManager metrics = ReflectionHelpers.getStaticField(AODMetricsManager.class, "sInstance");
        if (metrics != null) {
            // its BSP timer would post to the next test's server
            ((Timer) ReflectionHelpers.getField(metrics, "mTimer")).cancel();
        }
        // a paused screen's timer would count the next test's app as gone to background
        ((AODApplication) RuntimeEnvironment.getApplication()).stopActivityTransitionTimer();
        // The singletons are cleared only after their timers are stopped, so the next getInstance
        // builds new ones against the next test's Application.
        ReflectionHelpers.setStaticField(AODModelService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AODMetricsManager.class, "sInstance", null);
    }

    /** Clicks the grid or list item showing this text, as a tap on it would. */
    public static void clickItem(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the string, ignoring case, so the
        // first match may be a longer label.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no item " + text, found.isEmpty());
        View item = found.get(0);
        // Climbs to the ancestor whose parent is the RecyclerView, so the text must lie inside one
        // of its rows.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        // The click goes to the whole row, as a tap on the row would, and not to the inner text.
        item.performClick();
    }
}
