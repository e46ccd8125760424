package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.adform.adformtrackingsdk.AdformTrackingSdk;
import com.adform.adformtrackingsdk.TrackPoint;
import com.adobe.mobile.Config;
import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The metrics of the screens reach the content server's tracking urls, the Adobe library
 * (Omniture), Facebook's app events, Adform, and the BSP buffer, posted or on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class AODMetricsManagerTest {

    /**
     * The value the insightExpress tag's ADVERTISING_ID must carry when the advertising id limits
     * ad tracking, as the third test asserts.
     */
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Stays null in the disk-only test, so tearDown then passes null to reset.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits up to 5 s of the looper's clock and of wall-clock time (the app's timers run on the latter). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds of 100 ms on the looper plus 80 ms of sleep. It returns quietly on
        // timeout, and the assertions that follow each call report what never happened.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AODAppDriver.idle(100);
            Thread.sleep(80);
        }
    }

    /** The analytics hit the Adobe library queued with this text (it logs each with debug logging on), or null. */
    private static String adobeHit(String text) {
        // Finds entries only while Config.setDebugLogging(true) is on, which the first test sets
        // before the app starts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            if (item.msg.contains("Request Queued") && item.msg.contains(text)) {
                return item.msg;
            }
        }
        return null;
    }

    /** The last event time of Facebook's app session, which it records on each resume and pause. */
    private static long facebookSessionEvent() {
        // Reads 0 while nothing is recorded, so a comparison with a start time fails until
        // Facebook writes a session time.
        return PreferenceManager.getDefaultSharedPreferences(app()).getLong("com.facebook.appevents.SessionInfo.sessionEndTime", 0);
    }

    private List<String> hits(String text) {
        List<String> found = new ArrayList<>();
        // Loops over a copy, so hits the server records meanwhile can't disturb the iteration.
        for (String hit : new ArrayList<>(mServer.trackingHits)) {
            if (hit.contains(text)) {
                found.add(hit);
            }
        }
        return found;
    }

    private static JSONArray bspFile() throws Exception {
        File file = app().getFileStreamPath("bsp_metrics");
        // Null when no file exists; a file that isn't a JSON array makes the JSONArray constructor
        // throw.
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    @Test
    public void theMainScreensMetricsReachEachServiceAndGoToDiskInBackground() throws Exception {
        // Without debug logging the Adobe library logs no "Request Queued" lines for adobeHit to
        // find.
        Config.setDebugLogging(true);
        mServer = AODAppDriver.startServer();
        // The Facebook SDK keeps its state per process, bound to the first Application of the test JVM:
        // it is initialized for this test's Application as in a fresh process.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(ActivityLifecycleTracker.class, "tracking")).set(false);
        FacebookSdk.sdkInitialize(app());
        // The manager posts its BSP buffer every 10 s of wall-clock time; stopped, so that it can't
        // race this test.
        ((Timer) ReflectionHelpers.getField(AODModelService.getInstance(app()).getMetricsManager(), "mTimer")).cancel();

        // Taken before the splash runs, so any session time Facebook records from this launch is
        // at least this value.
        long started = System.currentTimeMillis();
        // runSplash returns the intent the splash would open, and the main screen is built from it
        // as a real launch would build it.
        Intent next = AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get());
        ActivityController<AODMainActivity> main = Robolectric.buildActivity(AODMainActivity.class, next).setup();
        await(() -> !hits("impression=home").isEmpty() && adobeHit("pageName=Today") != null
                && facebookSessionEvent() >= started);

        // the impression's tracking url, and its Omniture state under the mapped name
        assertFalse(hits("impression=home").isEmpty());
        assertNotNull(adobeHit("pageName=Today"));
        // no advertising id on a device without Play services: no insightExpress tag
        assertTrue(hits("insightExpress").isEmpty());
        assertTrue(facebookSessionEvent() >= started);

        // A second reference time: only a session time written at or after the pause proves that
        // Facebook saw it.
        long paused = System.currentTimeMillis();
        // Pausing and stopping the only screen sends the app to background, which is when the
        // buffer must reach the file.
        main.pause().stop();
        await(() -> app().getFileStreamPath("bsp_metrics").exists() && facebookSessionEvent() >= paused);

        assertTrue(facebookSessionEvent() >= paused);
        // Each combo in the file holds a deviceinfo object and an events array; the first combo
        // holds this launch's events.
        JSONObject combo = bspFile().getJSONObject(0);
        assertEquals("android", combo.getJSONObject("deviceinfo").getString("os"));
        JSONObject home = null;
        JSONArray events = combo.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // endsWith matches the home impression's url; the last matching event wins if several
            // match.
            if (events.getJSONObject(i).optString("trackingURL").endsWith("impression=home")) {
                home = events.getJSONObject(i);
            }
        }
        assertNotNull(events.toString(), home);
        assertEquals("impression", home.getString("event"));
        assertEquals("news", home.getJSONObject("metrics").getString("section"));
    }

    @Test
    public void theBufferedAndStoredBspEventsArePostedOnceAlsoAfterAScreenChange() throws Exception {
        mServer = AODAppDriver.startServer();
        // what an earlier run left on disk
        try (FileOutputStream out = app().openFileOutput("bsp_metrics", Context.MODE_PRIVATE)) {
            // A stored combo with one event, which must be posted exactly once, together with the
            // new events.
            out.write("[{\"events\": [{\"eventID\": \"stored event\"}], \"deviceinfo\": {}}]".getBytes(StandardCharsets.UTF_8));
        }
        AODMainActivity main = AODAppDriver.startApp();
        // a detail screen opens as the system opens one: the main screen pauses, the new one
        // starts, then the main screen stops
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause();
        AODAppDriver.open(main, AODAppDriver.model("aboutPage"));
        controller.stop();
        // the manager posts every 10 s of wall-clock time, past the 2 s after which the app
        // counts as gone to background
        for (int i = 0; i < 150 && !String.valueOf(mServer.bspPosts).contains("impression=home"); i++) {
            AODAppDriver.idle(100);
            Thread.sleep(80);
        }

        String posted = String.valueOf(mServer.bspPosts);
        assertTrue(posted, posted.contains("\"eventID\":\"app starts\"") && posted.contains("impression=home"));
        // The pause and stop around the new screen must not count as going to background.
        assertFalse(posted, posted.contains("app went to background"));
        // split with limit -1 keeps trailing empty parts, so parts − 1 is the count of
        // occurrences: one occurrence gives two parts, hence 1.
        assertEquals(posted, 1, posted.split("stored event", -1).length - 1);
    }

    @Test
    public void theAdvertisingIdFillsTheInsightExpressTagsAndAdformTracksOnlyWhenAllowed() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODModelService service = AODModelService.getInstance(main);
        // Drops the track points the app's startup sent, so only this test's points count.
        AdformTrackingSdk.getSentTrackPoints().clear();
        // A video page whose impression carries an insightExpress tag with the ADVERTISING_ID
        // placeholder in its url.
        String page = "{\"viewKey\": \"platformPage\", \"platformVideo.releaseUrl\": \"" + AODApplication.APP_DOMAIN + "/files/release-one.smil\","
                + " \"metrics\": {\"impression\": {\"insightExpress\": {\"tags\": [\"" + AODApplication.APP_DOMAIN + "/track?insightExpress=ADVERTISING_ID\"]}}}}";

        // a video page opened as the app opens a page: its model registered, its id passed
        service.setAdInfo(new AdvertisingIdClient.Info("ad-id-1", true));
        // The second Info argument is the limit-ad-tracking flag; set to true here, the tag must
        // get ZERO_ID and Adform must send nothing.
        AODModel limited = new AODModel(new JSONObject(page), service);
        service.registerModel(limited.getModelID(), limited);
        // The content screen finds the registered model through the "modelID" extra.
        Robolectric.buildActivity(AODContentActivity.class, new Intent(main, AODContentActivity.class).putExtra("modelID", limited.getModelID())).setup();
        await(() -> !hits("insightExpress").isEmpty());
        // An extra half second on the looper, so a late Adform point would still show up before
        // the emptiness check.
        AODAppDriver.idle(500);

        assertEquals(List.of("/aod.com/track?insightExpress=" + ZERO_ID), hits("insightExpress"));
        assertTrue(AdformTrackingSdk.getSentTrackPoints().isEmpty());

        // Same id with tracking allowed: now the real id fills the tag, and Adform tracks the
        // video start.
        service.setAdInfo(new AdvertisingIdClient.Info("ad-id-1", false));
        AODModel allowed = new AODModel(new JSONObject(page), service);
        service.registerModel(allowed.getModelID(), allowed);
        Robolectric.buildActivity(AODContentActivity.class, new Intent(main, AODContentActivity.class).putExtra("modelID", allowed.getModelID())).setup();
        await(() -> hits("insightExpress").size() == 2 && !AdformTrackingSdk.getSentTrackPoints().isEmpty());
        // only the quarters of a clip are Adform milestones
        service.getMetricsManager().logMediaProgressMilestone(30);
        service.getMetricsManager().logMediaProgressMilestone(25);

        // Index 1 is the hit from the second page; index 0 is the limited one checked above.
        assertEquals("/aod.com/track?insightExpress=ad-id-1", hits("insightExpress").get(1));
        List<String> sent = new ArrayList<>();
        for (TrackPoint point : AdformTrackingSdk.getSentTrackPoints()) {
            sent.add(point.getSectionName() + ": " + point.getAppName());
        }
        // 30 is skipped as not a quarter, so only the start and the 25% milestone remain.
        assertEquals(List.of("Custom Event: video start", "Custom Event: video completion 25%"), sent);
    }

    @Test
    public void theBspBufferIsWrittenNewestFirstAndReadBackOnTheNextStart() throws Exception {
        // No server here: the manager of the model service is driven directly.
        AODMetricsManager manager = AODModelService.getInstance(app()).getMetricsManager();
        // the first write also stops the periodic post; what that left unsent is dropped
        manager.writeBSPBufferToDisk();
        manager.clearCollectionInMemory();
        app().deleteFile("bsp_metrics");

        // With an empty buffer the write creates no file, and bspFile returns null.
        manager.writeBSPBufferToDisk();
        assertEquals("nothing buffered, no file", null, bspFile());

        manager.logBSPLifeCycleEvent("first");
        manager.writeBSPBufferToDisk();
        // Reading back brings the file's combo into memory, so the next write keeps it even when
        // nothing new has been logged.
        manager.readBSPBufferFromDisk();
        // what was read back goes to disk again, also with nothing new buffered
        manager.writeBSPBufferToDisk();
        // Still one combo: the combo read back is written once, not doubled.
        assertEquals(1, bspFile().length());
        manager.logBSPLifeCycleEvent("second");
        // The new combo goes in front of the one read back, so the file holds second, then first.
        manager.writeBSPBufferToDisk();

        JSONArray combos = bspFile();
        assertEquals(2, combos.length());
        assertEquals("second", combos.getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("eventID"));
        assertEquals("first", combos.getJSONObject(1).getJSONArray("events").getJSONObject(0).getString("eventID"));

        // a damaged file restores nothing
        manager.clearCollectionInMemory();
        try (FileOutputStream out = app().openFileOutput("bsp_metrics", Context.MODE_PRIVATE)) {
            out.write("[{\"events\": [".getBytes(StandardCharsets.UTF_8));
        }
        manager.readBSPBufferFromDisk();
        manager.logBSPLifeCycleEvent("third");
        // The damaged file contributed nothing, so the rewritten file holds only "third".
        manager.writeBSPBufferToDisk();

        combos = bspFile();
        assertEquals(1, combos.length());
        assertEquals("third", combos.getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("eventID"));
    }
}
