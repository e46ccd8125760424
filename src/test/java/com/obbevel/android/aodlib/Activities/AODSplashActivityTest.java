/*
 * Drives the splash activity under Robolectric through each source of the config and checks where
 * it leads. Most tests build the splash, let AODAppDriver.runSplash return the intent it started,
 * and pass that intent to mainScreen, which builds the main activity and returns its decor view
 * for tag lookups. Tests that need the served config start the content server first. tearDown
 * always hands the field to AODAppDriver.reset, even when it is still null. Loss of network is
 * simulated by clearing the active network of the shadow ConnectivityManager.
 */
package com.obbevel.android.aodlib.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Views.AODImageView;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the splash to the main screen, with the config from the content server stand-in (on the
 * port of app_config_url), from res/raw, from the cache without network, and the error without
 * network or cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AODSplashActivityTest {

    /**
     * Set only by tests that start the content server, so it is null for the bundled, cached and
     * error tests.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Fails unless the splash started AODMainActivity, then builds that activity from the very
     * same intent, so it receives whatever extras the splash passed. It idles once before
     * returning the decor view, so its views are in place when the tag lookups run.
     */
    private static View mainScreen(Intent next) throws InterruptedException {
        assertNotNull("the splash started no activity", next);
        assertEquals(AODMainActivity.class.getName(), next.getComponent().getClassName());
        AODMainActivity main = Robolectric.buildActivity(AODMainActivity.class, next).setup().get();
        AODAppDriver.idle(100);
        return main.getWindow().getDecorView();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void reachesTheMainScreenOfTheServedConfigAndCachesIt() throws Exception {
        mServer = AODAppDriver.startServer();

        View screen = mainScreen(AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        // the title bar with its navigation item, and the content of the main navigation item
        assertEquals("Today", AODAppDriver.text(screen, "homeTitle"));
        // This headline comes only from the served config, and the bundled headline must be
        // absent, so the res/raw config was not used.
        assertEquals("Served by the content server", AODAppDriver.text(screen, "homeHeadline"));
        assertTrue(screen.findViewWithTag("homeImage") instanceof AODImageView);
        assertNull(screen.findViewWithTag("bundledHeadline"));
        // The served config is also written to the private file coreData, the same file the
        // offline test seeds and expects the splash to read.
        String cached = new String(Files.readAllBytes(app().getFileStreamPath("coreData").toPath()), StandardCharsets.UTF_8);
        assertTrue(cached.contains("Served by the content server"));
    }

    @Test
    public void aSplashLeftBeforeItsTimerOpensTheMainScreenOnlyOnceItIsBack() throws Exception {
        mServer = AODAppDriver.startServer();
        ActivityController<AODSplashActivity> splash = Robolectric.buildActivity(AODSplashActivity.class).setup();
        // Waits until the model service holds a root model, so the config has loaded before the
        // splash is left and the test checks only the timer, not the download.
        assertTrue(AODAppDriver.until(() -> AODModelService.getInstance(app()).getRootModel() != null));

        // Paused and stopped before its timer, then idled past it, the splash must have started
        // nothing: it does not navigate while it is in the background.
        splash.pause().stop();
        AODAppDriver.idle(3000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Brought back to the foreground, the same splash now opens the main screen of the served
        // config.
        splash.restart().resume();
        assertEquals("Today", AODAppDriver.text(mainScreen(AODAppDriver.runSplash(splash.get())), "homeTitle"));
    }

    @Test
    public void reachesTheMainScreenOfTheBundledConfigWhenTheUrlIsNotHttp() throws Exception {
        ((AODApplication) app()).setJsonFileUrl("bundled");

        // With a url that is not http, the config comes from res/raw: the bundled headline shows
        // and the served views are absent.
        View screen = mainScreen(AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        assertEquals("Bundled with the app", AODAppDriver.text(screen, "bundledHeadline"));
        assertNull(screen.findViewWithTag("homeTitle"));
        assertNull(screen.findViewWithTag("homeHeadline"));
    }

    @Test
    public void withoutNetworkTheCachedConfigReachesTheMainScreen() throws Exception {
        // With no active network the splash cannot fetch, so it falls back to the coreData file
        // written below.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try (FileOutputStream out = app().openFileOutput("coreData", Context.MODE_PRIVATE)) {
            // A minimal config: "data" names cachedHome as the root view and gives cachedHeadline
            // its text through the "cachedHeadline.text" key, and "views" defines cachedHome as a
            // container holding that label.
            out.write(("{\"data\": {\"viewKey\": \"cachedHome\", \"cachedHeadline.text\": \"From the cache\"},"
                    + " \"views\": {\"cachedHome\": {\"type\": \"ContainerView\", \"cells\": [{\"viewKey\": \"cachedHeadline\"}],"
                    + " \"style\": {\"frame\": \"parent\"}}, \"cachedHeadline\": {\"type\": \"LabelView\","
                    + " \"style\": {\"frame\": \"size(auto, 48).top(24).left(16).right(16)\"}}}}").getBytes(StandardCharsets.UTF_8));
        }

        View screen = mainScreen(AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        assertEquals("From the cache", AODAppDriver.text(screen, "cachedHeadline"));
    }

    @Test
    public void withoutNetworkOrCachedConfigTheSplashShowsTheNetworkErrorAndStays() throws Exception {
        // No network and no coreData file, so the splash has no config from either source.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        AODSplashActivity splash = Robolectric.buildActivity(AODSplashActivity.class).setup().get();
        // Idles for 3000, the same wait that is past the timer in the background test, so any
        // navigation would have happened by now.
        AODAppDriver.idle(3000);

        View screen = splash.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewWithTag("errorMessageView").getVisibility());
        assertEquals("Internet connection error", AODAppDriver.text(screen, "networkErrorViewText"));
        // The splash stays open showing the error and starts no activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
