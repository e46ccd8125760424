/*
 * Checks how the root TabView presents its pages depending on screen width. A phone gets a tab
 * strip and no hamburger menu. The sw600dp qualifier gives the tablet layout, where the strip is
 * null and the pages are listed in a DrawerLayout's drawer. Other tests reuse the two helpers:
 * title reads the title bar's navigation text, and frames advances the main looper by hand so that
 * drawer slides complete.
 */
package com.obbevel.android.aodlib.Views;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The root TabView of the served config shows its pages as tabs on a phone
 * ("style[phone]") and, by its default style (layout "burger"), in a navigation drawer on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class AODTabViewTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** The title bar's navigation item, which follows the page shown. */
    static String title(AODMainActivity main) {
        // The nav holder's first child is the TextView carrying the title.
        View title = main.getRootView().getTitleBar().findViewById(R.id.title_bar_nav_holder);
        return ((android.widget.TextView) ((ViewGroup) title).getChildAt(0)).getText().toString();
    }

    /** The display's frames, which Robolectric does not draw: they move the drawer as it slides. */
    static void frames(View view) {
        // 40 steps of 16 ms give 640 ms of frames. Each computeScroll call moves the drawer's
        // scroller one step before the looper runs.
        for (int i = 0; i < 40; i++) {
            view.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void onAPhoneChoosingATabShowsItsPage() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODTabView tabs = (AODTabView) AODAppDriver.view(main, "mainTabs");
        assertEquals("Today", title(main));
        assertFalse(main.hasHamburgerMenu());

        AODAppDriver.tapTab(main, 1);

        assertEquals(1, tabs.getCurrentItem());
        assertEquals("Stories", title(main));
        assertNotNull(tabs.getCurrentFragment().getView().findViewWithTag("storyList"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletChoosingADrawerRowShowsItsPage() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODTabView tabs = (AODTabView) AODAppDriver.view(main, "mainTabs");
        assertNull(tabs.getStrip());
        assertTrue(main.hasHamburgerMenu());

        // On a tablet the root view sits inside a DrawerLayout. The leading icon opens the drawer,
        // and the frames let it finish sliding before isDrawerOpen is asked.
        DrawerLayout drawer = (DrawerLayout) main.getRootView().getParent();
        main.getRootView().getTitleBar().findViewById(R.id.title_bar_leading_icon).performClick();
        frames(drawer);
        AODNavigationDrawerList rows = (AODNavigationDrawerList) drawer.getChildAt(1);
        assertTrue(drawer.isDrawerOpen(rows));
        // Row 2 must have been laid out with a height. The click goes to the row's first child,
        // and choosing it must select tab 2 and close the drawer.
        View row = rows.getChildAt(2);
        assertTrue(row.getHeight() > 0);
        assertEquals("Gallery", AODAppDriver.text(row, "drawerLabel"));
        ((ViewGroup) row).getChildAt(0).performClick();
        frames(drawer);

        assertEquals(2, tabs.getCurrentItem());
        assertFalse(drawer.isDrawerOpen(rows));
        assertEquals("Gallery", title(main));
    }
}
