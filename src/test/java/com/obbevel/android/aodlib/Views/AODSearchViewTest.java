/*
 * Opens the tab at index 10, whose page holds a search input tagged "q", and checks the
 * suggestions shown while typing and the results shown on the search key. headlines reads the
 * titles from the grid adapter of the topmost child of the tab. It therefore reports suggestions
 * while only one page is shown, and results once a second page has been pushed on top. The tests
 * act on the input directly and wait through AODAppDriver.until, since suggestions do not arrive
 * within the same call.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodserver.AODContentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Search tab of the served config; its input (returnKeyType "search") asks for
 * suggestions as the text is typed, and its search key opens the results inside the tab or shows
 * the zeroResultsMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class AODSearchViewTest {

    /**
     * The three headlines expected for "city", in this order, both as suggestions and as results.
     */
    private static final List<String> CITY = Arrays.asList("City council opens the new library",
            "City marathon closes the bridge", "City buses run late on Sunday");

    private AODContentServer mServer;
    private AODMainActivity mMain;
    /**
     * The root view of the search tab's fragment. Its child count tells how many pages are
     * stacked.
     */
    private ViewGroup mTab;

    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
        mMain = AODAppDriver.startApp();
        AODAppDriver.tapTab(mMain, 10);
        mTab = (ViewGroup) ((AODTabView) AODAppDriver.view(mMain, "mainTabs")).getCurrentFragment().getView();
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** The headlines of the page on top of the tab. */
    private List<String> headlines() {
        // The last child is the page on top: the suggestions page alone, or the results page after
        // a search.
        View page = mTab.getChildAt(mTab.getChildCount() - 1);
        SparseArray<AODModel> models = ((AODGridLayoutAdapter) ((AODGridLayout) page.findViewWithTag("headlineListchild"))
                .getAdapter()).getCollectionData().getModelCollection();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            // Each model's data holds its title under the key "headlineTitle.text".
            titles.add(models.valueAt(i).getData().optString("headlineTitle.text"));
        }
        return titles;
    }

    /** Types the text a letter at a time, as a keyboard does, with suggestions arriving between letters. */
    private void type(String text) throws InterruptedException {
        AODInputView input = (AODInputView) mTab.findViewWithTag("q");
        for (char letter : text.toCharArray()) {
            // Inserting at the selection end adds each letter at the cursor, so the text changes
            // once per letter. The 400 ms pause between letters lets each suggestion request
            // answer.
            input.getText().insert(input.getSelectionEnd(), String.valueOf(letter));
            AODAppDriver.idle(400);
        }
    }

    /**
     * Sends the search action straight to the input, as the keyboard's search key would.
     */
    private void searchKey() {
        ((AODInputView) mTab.findViewWithTag("q")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typingSuggestsHeadlinesAndTheSearchKeyOpensTheResultsInsideTheTab() throws Exception {
        // setting up the search input changes its (empty) text: every headline is suggested
        assertTrue(AODAppDriver.until(() -> headlines().size() == 8));
        type("city");
        assertTrue(AODAppDriver.until(() -> headlines().equals(CITY)));

        searchKey();

        // Results are pushed as a second child of the tab rather than started as a new activity,
        // which the next lines confirm.
        assertTrue(AODAppDriver.until(() -> mTab.getChildCount() == 2));
        assertEquals(CITY, headlines());
        assertFalse(mMain.isFinishing());
        assertNull(shadowOf(mMain).getNextStartedActivity());

        mMain.onBackPressed();
        AODAppDriver.idle(500);
        // Back removes the results page, and the typed text is still in the input.
        assertEquals(1, mTab.getChildCount());
        assertEquals("city", AODAppDriver.text(mTab, "q"));
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void aSearchWithoutResultsShowsTheZeroResultsMessageWithTheWholeTypedText() throws Exception {
        type("volcano");
        searchKey();

        assertTrue(AODAppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No results for \"volcano\"", ShadowToast.getTextOfLatestToast());
        // A search with no results pushes no page.
        assertEquals(1, mTab.getChildCount());
        assertFalse(mMain.isFinishing());
    }
}
