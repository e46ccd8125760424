/*
 * Opens the Stories tab and checks where the bottom toolbar sits and what its button does. The
 * button is three levels below the AODToolBarContainer, which must end at its parent's bottom
 * edge. The button's box must be 96 wide and flush with the toolbar's right edge, and a click
 * shows a dialog with the help page.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The "Stories" page has a bottom toolbar whose button opens the page's action. */
@RunWith(RobolectricTestRunner.class)
public class AODToolBarContainerTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    @Test
    public void theToolbarButtonOpensItsAction() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 1);
        View page = ((AODTabView) AODAppDriver.view(main, "mainTabs")).getCurrentFragment().getView();
        View button = page.findViewWithTag("toolbarButton");

        // in its box at the toolbar's right: size(96, 33).right(0)
        View toolbar = (View) button.getParent().getParent().getParent();
        assertTrue(toolbar instanceof AODToolBarContainer);
        assertEquals(((View) toolbar.getParent()).getHeight(), toolbar.getBottom());
        assertEquals(96, button.getWidth());
        assertEquals(toolbar.getWidth(), ((View) button.getParent()).getRight());

        button.performClick();
        AODAppDriver.idle(500);

        // The action's page is shown as a dialog, so it is read as the latest dialog rather than
        // as a started activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Help for the stories", AODAppDriver.text(dialog.getWindow().getDecorView(), "aboutText"));
    }
}
