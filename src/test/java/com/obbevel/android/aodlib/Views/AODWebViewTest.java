/*
 * Checks under Robolectric that the page on tab 4, built from the content served locally, loads
 * the served page into its web view, places that view and its browser button where their frames
 * say, and that the button starts an ACTION_VIEW activity for the same URL. The server is started
 * before the app, and tearDown resets the driver with it.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "Web" page loads its web view at its frame and its button opens the page in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AODWebViewTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    @Test
    public void theWebViewLoadsItsUrlAtItsFrameAndTheBrowserViewOpensIt() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 4);
        // The page is the root view of the tab's current fragment; its children are found by tag.
        View page = ((AODTabView) AODAppDriver.view(main, "mainTabs")).getCurrentFragment().getView();
        String url = "http://localhost:" + Uri.parse(AODApplication.JSON_FILE_URL).getPort()
                + "/aod.com/files/page.html";

        WebView web = page.findViewWithTag("webPage");
        // getLastLoadedUrl is what loadUrl was last called with; Robolectric loads no page.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // at its frame, size(auto, 280).top(154), on the 320 px wide page
        assertEquals("0,154,320,434", web.getLeft() + "," + web.getTop() + "," + web.getRight() + "," + web.getBottom());

        // the button in its box at size(200, 40).top(106).left(16)
        View button = page.findViewWithTag("browserButton");
        View box = (View) button.getParent();
        // Left and top are the box's, inside the page; width and height are the button's own, so
        // 200,40 checks the size from its frame.
        assertEquals("16,106,200,40", box.getLeft() + "," + box.getTop() + "," + button.getWidth() + "," + button.getHeight());

        button.performClick();

        // getNextStartedActivity gives the intent the click started, without opening a browser.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
