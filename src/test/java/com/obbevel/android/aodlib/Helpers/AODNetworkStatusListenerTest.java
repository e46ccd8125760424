/*
 * Drives connectivity changes by setting the shadow ConnectivityManager's active network and
 * broadcasting CONNECTIVITY_ACTION. It counts the AODConnectionBannerLayout children of the main
 * screen's root view. Two offline broadcasts in a row must leave exactly one banner with the
 * config's offline text and a DISCONNECTED status in AODModelService. A connected wifi network
 * removes the banner and has the config fetched again.
 */
package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Views.AODConnectionBannerLayout;
import com.obbevel.android.aodlib.Views.AODRootView;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Connectivity broadcasts reach AODNetworkStatusListener (manifest receiver), which shows the
 * config's screens.AODConnectionBanner on the running screen while offline and removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AODNetworkStatusListenerTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static void connectivity(NetworkInfo network) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network counts as offline; idle(200) lets the receiver's work on the main
        // thread finish before the caller asserts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AODAppDriver.idle(200);
    }

    private static int banners(ViewGroup root) {
        int count = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            // Counts only direct children of the root, so a second banner added by the repeated
            // offline broadcast would make 2.
            count += root.getChildAt(i) instanceof AODConnectionBannerLayout ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theBannerShowsWhileOfflineOnceAndGoesWhenTheConnectionReturns() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        // on Android 7+ (not the host) a receiver only in the manifest gets it only below target 24
        assertTrue(main.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N);
        AODRootView root = main.getRootView();
        // A connected wifi network, used as the connection coming back.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        connectivity(null);
        connectivity(null);

        assertEquals(1, banners(root));
        View banner = root.getConnectionBannerLayout();
        assertEquals("Offline: showing saved content", AODAppDriver.text(banner, "connectionBannerText"));
        assertEquals(AODModelService.NetworkStatus.DISCONNECTED, AODModelService.getInstance(main).getNetworkStatus());

        connectivity(wifi);

        assertEquals(0, banners(root));
        // The root also drops its reference to the banner, not only the view.
        assertNull(root.getConnectionBannerLayout());
        // back online, the config is fetched once more
        assertTrue(AODModelService.getInstance(main).isJsonFileDownloaded());
    }
}
