/*
 * Turns on app-switching mode by setting the application's static flag, then drives the splash's
 * environment picker. The first test picks the second row and checks that the splash restarts
 * itself with readyToProceed, that JSON_FILE_URL now holds that row's url, and that the restarted
 * splash reaches the main screen. The second test taps the QR row and checks that the picker
 * stays. tearDown clears the flag because it is static and would otherwise carry into later tests.
 */
package com.obbevel.android.aodlib.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * In app-switching mode (bool isAppSwitchingMode, read by AODApplication into its flag) the
 * splash first lists the environments of appNames/appUrls; choosing one restarts the splash with
 * that url, which then loads its config.
 */
@RunWith(RobolectricTestRunner.class)
public class AODEnvironmentSwitchingFragmentTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AODApplication.class, "mAppSwitchingMode", false);
        AODAppDriver.reset(mServer);
    }

    /**
     * Depth-first search for the first RecyclerView, which is the picker's list; null if the
     * splash shows none.
     */
    private static RecyclerView picker(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void choosingAnEnvironmentRestartsTheSplashWithItsUrlAndLoadsItsConfig() throws Exception {
        mServer = AODAppDriver.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Set before the splash is built, so it starts in picker mode.
        ReflectionHelpers.setStaticField(AODApplication.class, "mAppSwitchingMode", true);

        AODSplashActivity splash = Robolectric.buildActivity(AODSplashActivity.class).setup().get();
        AODAppDriver.idle(200);

        RecyclerView environments = picker(splash.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < environments.getChildCount(); i++) {
            // Each row is itself a TextView, so the row's own text is read.
            rows.add(((TextView) environments.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Production", "Staging", "QR Code"), rows);
        // nothing is loaded before a choice
        assertNull(AODModelService.getInstance(app).getRootModel());

        // Index 1 is the "Staging" row.
        environments.getChildAt(1).performClick();

        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(AODSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("readyToProceed", false));
        assertTrue(splash.isFinishing());
        // appUrls is indexed like appNames, so index 1 is the url for the row clicked.
        String staging = app.getResources().getStringArray(R.array.appUrls)[1];
        // JSON_FILE_URL is static and the choice overwrites it, so the restarted splash fetches
        // from that url.
        assertEquals(staging, AODApplication.JSON_FILE_URL);

        // The restarted splash is built from its restart intent, and runSplash waits for it to
        // start the main activity.
        Intent next = AODAppDriver.runSplash(Robolectric.buildActivity(AODSplashActivity.class, restart).setup().get());
        AODMainActivity main = Robolectric.buildActivity(AODMainActivity.class, next).setup().get();
        // The headline is read by tag from the loaded config, which shows the staging config was
        // the one fetched.
        assertEquals("Staging environment", AODAppDriver.text(main.getWindow().getDecorView(), "stagingHeadline"));
    }

    @Test
    public void theQrCodeRowWithoutTheQrModuleLeavesThePickerShowing() throws Exception {
        ReflectionHelpers.setStaticField(AODApplication.class, "mAppSwitchingMode", true);
        // The camera is granted beforehand, so the outcome does not depend on a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AODSplashActivity splash = Robolectric.buildActivity(AODSplashActivity.class).setup().get();
        AODAppDriver.idle(200);

        // Row 2 is "QR Code"; no server is started, since nothing is fetched while the picker
        // shows.
        picker(splash.getWindow().getDecorView()).getChildAt(2).performClick();
        AODAppDriver.idle(200);

        // Without the QR module the click starts nothing, and the picker keeps all three rows.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(3, picker(splash.getWindow().getDecorView()).getChildCount());
    }
}
