/*
 * Checks that the scheduled config refresh caches a config that differs from the one in the
 * private file coreData, and flags a restart. It then checks that the next return from the
 * background restarts into the splash screen through the shadowed ProcessPhoenix, and that an
 * unchanged config does neither. setUp starts the app as it would start for real: the content
 * server, then the splash activity, then the main activity it hands over to. runScheduledRefresh
 * makes the refresh happen at once and on this thread. goToBackgroundAndReturn moves the main
 * activity through its lifecycle until AODApplication reports the background, then back.
 */
package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The config refresh the app schedules (every start and return to the foreground, run after
 * 10 minutes) compares the served config with the cached one; a change is cached and flags a
 * restart, which the next return from the background performs through ProcessPhoenix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AODFetchAppConfigurationTaskTest.ShadowProcessPhoenix.class, instrumentedPackages = "com.jakewharton.processphoenix")
public class AODFetchAppConfigurationTaskTest {

    /** The process restart, which would end the test JVM: keeps the intents it would start. */
    @Implements(ProcessPhoenix.class)
    public static class ShadowProcessPhoenix {
        /**
         * Static because triggerRebirth is static; it stays null while no restart is asked for,
         * which the unchanged-config test asserts, so setUp clears it before every test.
         */
        static Intent[] sRebirth;

        @Implementation
        protected static void triggerRebirth(Context context, Intent... nextIntents) {
            sRebirth = nextIntents;
        }
    }

    private final Context mApp = RuntimeEnvironment.getApplication();
    private AODContentServer mServer;
    private ActivityController<AODMainActivity> mMain;
    private AODModelService mService;

    @Before
    public void setUp() throws Exception {
        ShadowProcessPhoenix.sRebirth = null;
        mServer = AODAppDriver.startServer();
        // runSplash gives back the intent the splash screen would start, and the main activity is
        // built from that intent so it starts as it does after the splash.
        Intent next = AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get());
        mMain = Robolectric.buildActivity(AODMainActivity.class, next).setup();
        mService = AODModelService.getInstance(mApp);
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private String cached() throws Exception {
        // The same file the first test seeds with an older config, read back as UTF-8 text so the
        // tests can compare it or search it.
        return new String(Files.readAllBytes(mApp.getFileStreamPath("coreData").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the scheduled refresh now rather than in 10 minutes, its fetch on this thread. */
    private void runScheduledRefresh() throws InterruptedException {
        // With AsyncTask work run inline, the fetch has finished when run() returns; the timer
        // task is private state of the service and is taken by reflection; the idle lets posted
        // main-thread work settle before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((TimerTask) ReflectionHelpers.getField(mService, "mRootConfigDownloaderTimerTask")).run();
        AODAppDriver.idle(200);
    }

    /** The main screen stops, the app counts as in the background 2 s later, and it comes back. */
    private void goToBackgroundAndReturn() throws InterruptedException {
        mMain.pause().stop();
        // Polls up to 50 × 100 ms = 5 s for the app's background flag, which turns about 2 s after
        // the stop; start comes only afterwards, so it counts as a return from the background.
        for (int i = 0; i < 50 && !((AODApplication) mApp).wasInBackground(); i++) {
            Thread.sleep(100);
        }
        mMain.start();
    }

    @Test
    public void aChangedConfigIsCachedAndRestartsTheAppOnItsReturnToTheForeground() throws Exception {
        // MODE_PRIVATE replaces the cached file, so the served config is sure to differ from it.
        try (FileOutputStream out = mApp.openFileOutput("coreData", Context.MODE_PRIVATE)) {
            out.write("{\"data\": {\"viewKey\": \"home\", \"homeHeadline.text\": \"An older config\"}, \"views\": {}}".getBytes(StandardCharsets.UTF_8));
        }

        runScheduledRefresh();

        assertTrue(mService.isNeedRestartUI());
        assertTrue(cached().contains("Served by the content server"));
        goToBackgroundAndReturn();
        // The first intent handed to the rebirth names the splash activity, so the app starts over
        // from the splash; the flag is then cleared and the root model dropped.
        assertEquals(AODSplashActivity.class.getName(), ShadowProcessPhoenix.sRebirth[0].getComponent().getClassName());
        assertFalse(mService.isNeedRestartUI());
        assertNull(mService.getRootModel());
    }

    @Test
    public void anUnchangedConfigNeitherFlagsNorRestarts() throws Exception {
        // The fetch at startup has already cached the served config, so the refresh finds it equal
        // and the file stays byte for byte the same.
        String before = cached();

        runScheduledRefresh();

        assertFalse(mService.isNeedRestartUI());
        assertEquals(before, cached());
        goToBackgroundAndReturn();
        assertNull(ShadowProcessPhoenix.sRebirth);
    }
}
