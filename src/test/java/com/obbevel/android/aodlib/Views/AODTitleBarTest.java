/*
 * Checks the title bar on the start page and after switching to tab index 1: the navigation title,
 * the two menu items in the menu holder, and the page each item opens. The menu holder is looked
 * up once and reused, so its children must be replaced in place when the page changes. Every menu
 * click starts an AODContentActivity whose aboutText shows which action ran.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.android.aod_support_google_cast.AODMediaRouteButton;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The title bar shows the page's navigation item and its menu items (a text item and the cast
 * button on "Today", an image item and a text item on "Stories"); each menu item opens its own
 * action's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AODTitleBarTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    @Test
    public void showsThePageItemsAndEachMenuItemOpensItsOwnPage() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        ViewGroup menu = main.getRootView().getTitleBar().findViewById(R.id.title_bar_menu_holder);

        assertEquals("Today", AODTabViewTest.title(main));
        assertEquals(2, menu.getChildCount());
        // Each menu item is a wrapper whose first child is the actual text, image or cast view.
        assertEquals("About", ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0)).getText().toString());
        assertTrue(((ViewGroup) menu.getChildAt(1)).getChildAt(0) instanceof AODMediaRouteButton);

        // The click goes to the wrapper, not to its inner view.
        menu.getChildAt(0).performClick();
        AODContentActivity about = AODAppDriver.startNext(main, AODContentActivity.class);
        assertEquals("About this app", AODAppDriver.text(about.getWindow().getDecorView(), "aboutText"));

        AODAppDriver.tapTab(main, 1);
        assertEquals("Stories", AODTabViewTest.title(main));
        // There are still two items, now the Stories page's own.
        assertEquals(2, menu.getChildCount());
        ImageView image = (ImageView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        // The image item's picture is loaded from the server, so a second of idling comes before
        // its drawable is checked.
        AODAppDriver.idle(1000);
        assertNotNull("the image item is loaded from the server", image.getDrawable());

        menu.getChildAt(0).performClick();
        about = AODAppDriver.startNext(main, AODContentActivity.class);
        assertEquals("About the stories", AODAppDriver.text(about.getWindow().getDecorView(), "aboutText"));
        menu.getChildAt(1).performClick();
        about = AODAppDriver.startNext(main, AODContentActivity.class);
        assertEquals("Map of the stories", AODAppDriver.text(about.getWindow().getDecorView(), "aboutText"));
    }
}
