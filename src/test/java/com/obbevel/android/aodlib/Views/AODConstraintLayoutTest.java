/*
 * Two Robolectric tests of constraint layout. The first opens the served "Layout" page on tab 6
 * and checks the positions of its badge, title and note against the page's padding insets. The
 * second builds AODSplashLayout on its own, without an activity. It measures and lays it out at
 * 400×600 and then at 300×1000 through exactly, and checks how the placement of its views changes.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodserver.AODContentServer;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Layout" page and the rules AODConstraintLayout rests on: children placed by constraint
 * strings, solved by the kiwi solver.
 */
@RunWith(RobolectricTestRunner.class)
public class AODConstraintLayoutTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * EXACTLY specs give the layout precisely this size, as a parent would, and layout then places
     * it at the origin.
     */
    private static void exactly(View layout, int width, int height) {
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
    }

    @Test
    public void theServedConstraintLayoutPlacesItsChildrenWhereItsConstraintsSay() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 6);

        View page = AODAppDriver.view(main, "kiwiPage");
        View badge = AODAppDriver.view(main, "kiwiBadge");
        AODTextView title = (AODTextView) AODAppDriver.view(main, "kiwiTitle");
        View note = AODAppDriver.view(main, "kiwiNote");
        assertTrue(page instanceof AODConstraintLayout);
        // the style's padding insets(114, 16, 16, 16) gives the margins
        assertEquals(page.getWidth() - 16 - 48, badge.getLeft());
        assertEquals(114, badge.getTop());
        assertEquals(48, badge.getHeight());
        assertEquals(16, title.getLeft());
        assertEquals(114, title.getTop());
        // The title stretches to 8 px before the badge.
        assertEquals(badge.getLeft() - 8, title.getRight());
        // the title is as high as its one line of text, and the note follows it
        assertEquals(1, title.getLineCount());
        // The title's height is the height of its one-line text layout, with no extra room.
        assertEquals(title.getLayout().getHeight(), title.getHeight());
        assertEquals(title.getBottom() + 8, note.getTop());
        assertEquals(16, note.getLeft());
        assertEquals(page.getWidth() - 16, note.getRight());
    }

    @Test
    public void theSplashConstraintsPlaceItsViewsAndTheWeakTopsGiveWayToTheBottomBounds() {
        // as AODSplashActivity builds it
        KiwiViewIdResolver resolver = new KiwiViewIdResolver();
        AODSplashLayout splash = new AODSplashLayout(context(), resolver);
        // The resolver is given the layout after it has been built, in the order the existing
        // comment refers to.
        resolver.setContainer(splash);

        // At 400×600 the logo fills the layout. The error view starts at 450 with a height of 150,
        // so it ends at the bottom. The spinner's left is 175, 25 px short of the centre at 200.
        exactly(splash, 400, 600);
        View logo = splash.findViewWithTag("logoImage");
        View error = splash.findViewWithTag("errorMessageView");
        View spinner = splash.findViewWithTag("progressBar");
        assertEquals(400, logo.getWidth());
        assertEquals(600, logo.getHeight());
        assertEquals(450, error.getTop());
        assertEquals(150, error.getHeight());
        assertEquals(175, spinner.getLeft());
        assertEquals(545, spinner.getTop());
        // inside the error view, "super" is the error view itself
        View image = splash.findViewWithTag("networkErrorViewImage");
        View text = splash.findViewWithTag("networkErrorViewText");
        // The image sits at the error view's top with its left at 175. The text starts at 55 and
        // is 95 high, so it ends at 150, the error view's height, and spans the full 400.
        assertEquals(0, image.getTop());
        assertEquals(175, image.getLeft());
        assertEquals(55, text.getTop());
        assertEquals(95, text.getHeight());
        assertEquals(400, text.getWidth());

        // The same instance is measured again at a new size: every asserted value changes, so each
        // measure solves the constraints afresh. The spinner's left is again 25 px short of the
        // centre, 150 − 25 = 125.
        exactly(splash, 300, 1000);
        assertEquals(1000, logo.getHeight());
        assertEquals(500, error.getTop());
        assertEquals(125, spinner.getLeft());
        assertEquals(600, spinner.getTop());
    }
}
