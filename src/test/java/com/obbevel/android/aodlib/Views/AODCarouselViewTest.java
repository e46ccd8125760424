/*
 * A Robolectric test on tab 3's "Highlights" page that crosses two screens. A thumbnail tapped in
 * a separate AODContentActivity must move the carousel on the main screen, which shows that the
 * two stay bound. The same page's expandable header must change its title on one click and restore
 * it on the next.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * The "Highlights" page's carousel with its page indicators, the thumbnails page bound to
 * that carousel, and the expandable sections.
 */
@RunWith(RobolectricTestRunner.class)
public class AODCarouselViewTest {

    /**
     * Set in the test and handed to AODAppDriver.reset by tearDown.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** The page indicators: one dot a slide. */
    private static int circles(View view) {
        // Counts AODCircleView instances in the whole subtree by recursion, so dots nested at any
        // depth inside the carousel count.
        int count = view instanceof AODCircleView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += circles(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void aThumbnailMovesTheCarouselAndASectionHeaderToggles() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 3);
        View page = ((AODTabView) AODAppDriver.view(main, "mainTabs")).getCurrentFragment().getView();
        AODCarouselView carousel = (AODCarouselView) page.findViewWithTag("highlightCarousel");
        // Three slides and three dots, starting on the first slide.
        assertEquals(0, carousel.getCurrentItem());
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals(3, circles(carousel));

        page.findViewWithTag("thumbnailsButton").performClick();
        // startNext returns the activity that the button's click started.
        AODContentActivity thumbnails = AODAppDriver.startNext(main, AODContentActivity.class);
        ViewGroup grid = (ViewGroup) AODAppDriver.view(thumbnails, "thumbnailGrid");
        assertEquals(3, grid.getChildCount());
        // The third thumbnail must move the carousel to index 2; idling lets the page change run.
        grid.getChildAt(2).performClick();
        AODAppDriver.idle(500);

        assertEquals(2, carousel.getCurrentItem());

        View header = page.findViewById(R.id.expandable_header);
        TextView state = page.findViewById(R.id.header_title);
        String before = state.getText().toString();
        header.performClick();
        // The first click must change the title text, and the second must restore exactly the text
        // it had before.
        assertTrue(!before.equals(state.getText().toString()));
        header.performClick();
        assertEquals(before, state.getText().toString());
    }
}
