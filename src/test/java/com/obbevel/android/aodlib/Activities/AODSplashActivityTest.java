package com.obbevel.android.aodlib.Activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Managers.AODMetricsManager;
import com.obbevel.android.aodlib.Views.AODImageView;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * J1: from the splash to the main screen, with the config from the content server stand-in (on the
 * port of app_config_url), from res/raw, from the cache without network, and the error without
 * network or cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AODSplashActivityTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // Process-wide singletons: the next test's Application must build its own.
        ReflectionHelpers.setStaticField(AODModelService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AODMetricsManager.class, "sInstance", null);
    }

    /**
     * Runs the main looper, past the 2000 ms splash timer, while answers arrive on real sockets;
     * returns the activity the splash started, or null.
     */
    private static Intent runSplash(AODSplashActivity splash) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    private static View mainScreen(Intent next) {
        assertNotNull("the splash started no activity", next);
        assertEquals(AODMainActivity.class.getName(), next.getComponent().getClassName());
        AODMainActivity main = Robolectric.buildActivity(AODMainActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return main.getWindow().getDecorView();
    }

    private static String text(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull("no view " + tag, view);
        return ((TextView) view).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void reachesTheMainScreenOfTheServedConfigAndCachesIt() throws Exception {
        mServer = AODContentServer.start(Uri.parse(AODApplication.JSON_FILE_URL).getPort());

        View screen = mainScreen(runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        // the title bar with its navigation item, and the content of the main navigation item
        assertEquals("Today", text(screen, "homeTitle"));
        assertEquals("Served by the content server", text(screen, "homeHeadline"));
        assertTrue(screen.findViewWithTag("homeImage") instanceof AODImageView);
        assertNull(screen.findViewWithTag("bundledHeadline"));
        String cached = new String(Files.readAllBytes(app().getFileStreamPath("coreData").toPath()), StandardCharsets.UTF_8);
        assertTrue(cached.contains("Served by the content server"));
    }

    @Test
    public void reachesTheMainScreenOfTheBundledConfigWhenTheUrlIsNotHttp() throws Exception {
        ((AODApplication) app()).setJsonFileUrl("bundled");

        View screen = mainScreen(runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        assertEquals("Bundled with the app", text(screen, "bundledHeadline"));
        assertNull(screen.findViewWithTag("homeTitle"));
        assertNull(screen.findViewWithTag("homeHeadline"));
    }

    @Test
    public void withoutNetworkTheCachedConfigReachesTheMainScreen() throws Exception {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try (FileOutputStream out = app().openFileOutput("coreData", Context.MODE_PRIVATE)) {
            out.write(("{\"data\": {\"viewKey\": \"cachedHome\", \"cachedHeadline.text\": \"From the cache\"},"
                    + " \"views\": {\"cachedHome\": {\"type\": \"ContainerView\", \"cells\": [{\"viewKey\": \"cachedHeadline\"}],"
                    + " \"style\": {\"frame\": \"parent\"}}, \"cachedHeadline\": {\"type\": \"LabelView\","
                    + " \"style\": {\"frame\": \"size(auto, 48).top(24).left(16).right(16)\"}}}}").getBytes(StandardCharsets.UTF_8));
        }

        View screen = mainScreen(runSplash(Robolectric.buildActivity(AODSplashActivity.class).setup().get()));

        assertEquals("From the cache", text(screen, "cachedHeadline"));
    }

    @Test
    public void withoutNetworkOrCachedConfigTheSplashShowsTheNetworkErrorAndStays() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        AODSplashActivity splash = Robolectric.buildActivity(AODSplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = splash.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewWithTag("errorMessageView").getVisibility());
        assertEquals("Internet connection error", text(screen, "networkErrorViewText"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
