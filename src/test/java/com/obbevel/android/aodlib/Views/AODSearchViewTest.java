package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.inputmethod.EditorInfo;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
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
 * J11: the search page of the served config; its input (returnKeyType "search") asks for
 * suggestions as the text changes, and its search key opens the results or shows the
 * zeroResultsMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class AODSearchViewTest {

    private static final List<String> CITY = Arrays.asList("City council opens the new library",
            "City marathon closes the bridge", "City buses run late on Sunday");

    private AODContentServer mServer;
    private AODContentActivity mSearch;

    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        mSearch = AODAppDriver.open(main, AODAppDriver.model("searchPage"));
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static List<String> headlines(Activity page) {
        SparseArray<AODModel> models = ((AODGridLayoutAdapter) ((AODGridLayout) AODAppDriver.view(page, "headlineListchild"))
                .getAdapter()).getCollectionData().getModelCollection();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            titles.add(models.valueAt(i).getData().optString("headlineTitle.text"));
        }
        return titles;
    }

    private void search(String text) {
        AODInputView input = (AODInputView) AODAppDriver.view(mSearch, "q");
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typingSuggestsHeadlinesAndTheSearchKeyOpensTheResults() throws Exception {
        // setting up the search input changes its (empty) text: every headline is suggested
        assertTrue(AODAppDriver.until(() -> headlines(mSearch).size() == 8));
        ((AODInputView) AODAppDriver.view(mSearch, "q")).setText("city");
        assertTrue(AODAppDriver.until(() -> headlines(mSearch).equals(CITY)));

        search("city");

        assertTrue(AODAppDriver.until(() -> shadowOf(mSearch).peekNextStartedActivity() != null));
        Intent results = shadowOf(mSearch).peekNextStartedActivity();
        assertEquals(3, results.getIntExtra("resultsCount", 0));
        assertTrue(mSearch.isFinishing());
        AODContentActivity resultsPage = AODAppDriver.startNext(mSearch, AODContentActivity.class);
        assertEquals(CITY, headlines(resultsPage));
        assertEquals("city", AODAppDriver.text(resultsPage.getWindow().getDecorView(), "q"));
    }

    @Test
    public void aSearchWithoutResultsShowsTheZeroResultsMessageAndOpensNothing() throws Exception {
        search("volcano");

        assertTrue(AODAppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No results for \"volcano\"", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mSearch).getNextStartedActivity());
    }
}
