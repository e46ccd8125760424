/*
 * Tests for the grid and list layouts, run under Robolectric against a content server and app that
 * are started fresh for each test and reset together afterwards. grid() opens a tab by index and
 * looks up a tagged view inside that tab's current fragment, and bounds() turns a cell's frame
 * into a string measured from the grid's content top. The tests check the two-column story cells,
 * the line-spacing decoration across restyles, scrolling an empty list, the gallery's template
 * geometry, and a picture opening the expanded activity and handing its index back.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODAnimationTransitionActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodserver.AODContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "Stories" list in two columns (listLayout), also served empty, the "Gallery"
 * grid laid out by its templates, and a gallery picture (grid style "dynamic") expanding into
 * AODAnimationTransitionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AODGridLayoutTest {

    /**
     * Created before each test and handed back to AODAppDriver.reset after it, so no test sees
     * another's server.
     */
    private AODContentServer mServer;
    private AODMainActivity mMain;

    /**
     * The server is started before the app, and both are started anew for every test.
     */
    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
        mMain = AODAppDriver.startApp();
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Only the current fragment's view is searched, so the tab must be tapped first; a missing tag
     * gives null, and a tagged view that is not a ViewGroup fails the cast.
     */
    private ViewGroup grid(int page, String tag) throws InterruptedException {
        AODAppDriver.tapTab(mMain, page);
        return (ViewGroup) ((AODTabView) AODAppDriver.view(mMain, "mainTabs")).getCurrentFragment().getView().findViewWithTag(tag);
    }

    /** The bounds of a cell, from the top of the grid's content (below its top padding). */
    private static String bounds(View v) {
        // Only the vertical values lose the parent's top padding; left and right stay raw. For
        // example, a cell at top 216 in a grid with 16 px top padding reports 200.
        int top = ((View) v.getParent()).getPaddingTop();
        return v.getLeft() + "," + (v.getTop() - top) + "," + v.getRight() + "," + (v.getBottom() - top);
    }

    @Test
    public void theStoriesListHasTwoColumns() throws Exception {
        ViewGroup list = grid(1, "storyListchild");

        // The four stories fill two rows: cells 0 and 1 share a top, and cell 2 starts the next
        // row under column 0.
        assertEquals(4, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        View third = list.getChildAt(2);
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
        assertEquals(first.getLeft(), third.getLeft());
        assertTrue(third.getTop() >= first.getBottom());
    }

    @Test
    public void restylingTheStoriesListKeepsOneLineSpacingOnlyInOneColumn() throws Exception {
        AODGridLayout list = (AODGridLayout) grid(1, "storyListchild");
        AODStyle twoColumns = list.getCurrentStyle();
        // A one-column list style with 8 px line spacing, built directly from JSON instead of the
        // config.
        AODStyle oneColumn = new AODStyle(new JSONObject("{\"layout\": \"list\", \"listLayout\": {\"columnCount\": 1, \"lineSpacing\": 8}}"));

        // Applying the same style twice must not stack a second decoration; switching back to two
        // columns must remove it, leaving 0.
        list.setAODStyle(oneColumn);
        list.setAODStyle(oneColumn);
        assertEquals(1, list.getItemDecorationCount());
        list.setAODStyle(twoColumns);
        assertEquals(0, list.getItemDecorationCount());
    }

    @Test
    public void aDragOnAnEmptyStoriesListScrollsNothing() throws Exception {
        // Rebuilding from the string gives a separate copy, so putting the empty items does not
        // change the shared model.
        JSONObject page = new JSONObject(AODAppDriver.model("storyList").toString()).put("storyList.items", new JSONArray());
        RecyclerView list = (RecyclerView) AODAppDriver.view(AODAppDriver.open(mMain, page), "storyListchild");
        assertEquals(0, list.getChildCount());

        // With no children, a 300 px drag must leave the scroll offset at 0.
        list.scrollBy(0, 300);

        assertEquals(0, list.computeVerticalScrollOffset());
    }

    @Test
    public void theGalleryFollowsItsTemplates() throws Exception {
        ViewGroup gallery = grid(2, "galleryGridchild");
        assertEquals(320, gallery.getWidth());

        // "200px" / "1fr"; then "120px 120px" / "2fr 1fr" with picture 2 over both rows
        // (columns 213 and 106 px)
        assertEquals("0,0,320,200", bounds(gallery.getChildAt(0)));
        // 320 split 2fr/1fr gives 213.3 and 106.6; each is cut to 213 and 106, so the second
        // column ends at 319, not 320. The rows run 200 to 320 and 320 to 440, and picture 2 spans
        // both (200 to 440).
        assertEquals("0,200,213,440", bounds(gallery.getChildAt(1)));
        assertEquals("213,200,319,320", bounds(gallery.getChildAt(2)));
        assertEquals("213,320,319,440", bounds(gallery.getChildAt(3)));
    }

    @Test
    public void aDynamicGalleryPictureExpandsAndBackReturnsItsIndex() throws Exception {
        ViewGroup gallery = grid(2, "galleryGridchild");

        // Cell 1 is picture 2; the carousel then opens on that same index 1.
        gallery.getChildAt(1).performClick();
        AODAnimationTransitionActivity expanded = AODAppDriver.startNext(mMain, AODAnimationTransitionActivity.class);

        AODCarouselView carousel = (AODCarouselView) AODAppDriver.view(expanded, "galleryGrid");
        assertEquals(1, carousel.getCurrentItem());

        // Back finishes the activity with RESULT_OK and curIndex 1; the default of -1 would show
        // up if the extra were missing.
        expanded.onBackPressed();
        assertTrue(expanded.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(expanded).getResultCode());
        assertEquals(1, shadowOf(expanded).getResultIntent().getIntExtra("curIndex", -1));
    }
}
