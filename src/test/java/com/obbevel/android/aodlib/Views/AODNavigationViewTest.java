/*
 * Tests for opening a story's detail page in each presentation mode and leaving it with back,
 * under Robolectric with a fresh content server and app for each test. setUp also opens tab 1, so
 * the stories list is the current fragment. tapStory clicks the cell at a position of a tagged
 * list, and the position decides the mode: 0 modal, 1 push, 2 overlay, 3 a modal page holding a
 * NavigationView. After each tap the tests check the view or dialog that appears, the title and
 * tab bar, and what back removes or finishes.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A story of the "Stories" page opens its detail page in each presentation mode, and
 * back leaves it: modal (AODContentActivity), push (a fragment inside the page's NavigationView,
 * or a view inside a NavigationView shown modally) and overlay (AODOverlayFragment's dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class AODNavigationViewTest {

    /**
     * Reset together with the app after each test.
     */
    private AODContentServer mServer;
    private AODMainActivity mMain;

    /**
     * Tab 1 is opened for every test, so each tap works on the stories list.
     */
    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
        mMain = AODAppDriver.startApp();
        AODAppDriver.tapTab(mMain, 1);
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** Taps the story cell at the given position of the list (the grid inside the tagged view). */
    private static void tapStory(View root, String list, int position) throws InterruptedException {
        // The grid's tag is the list tag with "child" appended, e.g. "storyList" becomes
        // "storyListchild"; the 500 ms idle lets the presentation finish before the asserts run.
        ViewGroup grid = (ViewGroup) root.findViewWithTag(list + "child");
        grid.getChildAt(position).performClick();
        AODAppDriver.idle(500);
    }

    private AODTabView tabs() {
        return (AODTabView) AODAppDriver.view(mMain, "mainTabs");
    }

    @Test
    public void modalOpensAContentActivityAndBackFinishesIt() throws Exception {
        // Position 0 opens the detail as a separate AODContentActivity.
        tapStory(tabs().getCurrentFragment().getView(), "storyList", 0);

        AODContentActivity detail = AODAppDriver.startNext(mMain, AODContentActivity.class);
        assertEquals("The modal story", AODAppDriver.text(detail.getWindow().getDecorView(), "detailText"));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pushAddsAFragmentToThePageAndBackRemovesIt() throws Exception {
        // Position 1 pushes the detail into the current page, changing the title to "Story" and
        // hiding the tab bar.
        tapStory(tabs().getCurrentFragment().getView(), "storyList", 1);

        // This view is kept so that, after back, the same page can be checked for the detail
        // having gone.
        View page = tabs().getCurrentFragment().getView();
        assertEquals("The pushed story", AODAppDriver.text(page, "detailText"));
        assertEquals("Story", AODTabViewTest.title(mMain));
        assertFalse(tabs().isTabBarVisible());

        // Back pops the pushed fragment instead of leaving, so the title and tab bar return and
        // the activity keeps running.
        mMain.onBackPressed();
        AODAppDriver.idle(500);

        assertNull(page.findViewWithTag("detailText"));
        assertEquals("Stories", AODTabViewTest.title(mMain));
        assertTrue(tabs().isTabBarVisible());
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void overlayShowsADialogAndBackDismissesIt() throws Exception {
        // Position 2 shows the detail in an AODOverlayDialog instead of starting an activity.
        tapStory(tabs().getCurrentFragment().getView(), "storyList", 2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AODOverlayDialog);
        assertTrue(dialog.isShowing());
        assertEquals("The overlay story", AODAppDriver.text(dialog.getWindow().getDecorView(), "detailText"));

        // Back is sent to the dialog itself, not to the activity.
        dialog.onBackPressed();
        AODAppDriver.idle(500);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anOverlayNavigationViewGetsATitleBarWithItsHoldersAtBothEnds() throws Exception {
        // The overlay is started directly from the "sectionNavigation" model, not by tapping a
        // story.
        new AODModel(AODAppDriver.model("sectionNavigation"), AODModelService.getInstance(mMain))
                .startNewViewWithOverlayMode(mMain, null);
        AODAppDriver.idle(500);

        View bar = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("titleBar");
        View navigationHolder = bar.findViewWithTag("navHolder");
        View menuHolder = bar.findViewWithTag("menuHolder");
        assertTrue(bar.getWidth() > 0);
        // The navigation holder starts at the bar's left edge, the menu holder ends at its right
        // edge, and the navigation holder is as tall as the bar.
        assertEquals(0, navigationHolder.getLeft());
        assertEquals(bar.getWidth(), menuHolder.getRight());
        assertEquals(bar.getHeight(), navigationHolder.getHeight());
    }

    @Test
    public void pushInsideAModalNavigationViewStacksTheViewAndBackPopsIt() throws Exception {
        // Position 3 opens a modal activity whose NavigationView starts with one item on its
        // stack.
        tapStory(tabs().getCurrentFragment().getView(), "storyList", 3);
        AODContentActivity section = AODAppDriver.startNext(mMain, AODContentActivity.class);
        AODNavigationView navigation = (AODNavigationView) AODAppDriver.view(section, "sectionNavigation");

        // Tapping a story inside the navigation view pushes it onto the view's own stack, giving
        // 2.
        tapStory(navigation, "sectionList", 0);

        assertEquals(2, navigation.getItemStackSize());
        assertEquals("The section story", AODAppDriver.text(navigation, "detailText"));

        // Back pops one item and leaves the activity open, since the stack still has more than
        // nothing.
        section.onBackPressed();
        AODAppDriver.idle(500);
        assertEquals(1, navigation.getItemStackSize());
        assertNull(navigation.findViewWithTag("detailText"));
        assertFalse(section.isFinishing());
    }

    @Test
    public void aModalNavigationViewRecreatedOnRotationKeepsItsStackOnce() throws Exception {
        tapStory(tabs().getCurrentFragment().getView(), "storyList", 3);
        AODContentActivity section = AODAppDriver.startNext(mMain, AODContentActivity.class);
        // The activity controller is read from the shadow by reflection so the activity can be
        // recreated, as a rotation would.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(section), "controller");

        // recreate yields a new instance; the old reference is replaced so later lookups use the
        // rebuilt views.
        section = (AODContentActivity) controller.recreate().get();
        AODAppDriver.idle(500);
        AODNavigationView navigation = (AODNavigationView) AODAppDriver.view(section, "sectionNavigation");

        // After recreation the stack and the children hold one item each, so the restored stack is
        // not added twice.
        assertEquals(1, navigation.getItemStackSize());
        assertEquals(1, navigation.getChildCount());
    }
}
