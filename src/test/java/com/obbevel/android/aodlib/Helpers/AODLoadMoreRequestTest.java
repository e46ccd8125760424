/*
 * Each test starts the content server and the app through AODAppDriver, and drives a list, grid or
 * carousel by a pull, a scroll or a page change. It then polls with until for the adapter's
 * AODCollectionData to reach the expected items, because the server answers asynchronously. The
 * helpers read titles from the collection data under a given item key, in item order. tearDown
 * hands the server to AODAppDriver.reset after every test.
 */
package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.android.volley.error.VolleyError;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCarouselViewAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODListViewAdapter;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODCarouselView;
import com.obbevel.android.aodlib.Views.AODGridLayout;
import com.obbevel.android.aodlib.Views.AODListView;
import com.obbevel.android.aodserver.AODContentServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Pull to refresh and load more, through AODActivity.fetchMoreData and AODLoadMoreRequest
 * against the content server: a refresh (offset -1) replaces the items with the server's page (an
 * empty one empties the grid on screen), a load more (offset = the items so far) adds the next
 * page; both data forms of the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AODLoadMoreRequestTest {

    private AODContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static List<String> titles(AODCollectionData data, String key) {
        List<String> titles = new ArrayList<>();
        // valueAt walks the SparseArray in ascending key order, so titles follow item positions;
        // optString gives "" for a missing key instead of throwing.
        SparseArray<AODModel> models = data.getModelCollection();
        for (int i = 0; i < models.size(); i++) {
            titles.add(models.valueAt(i).getData().optString(key));
        }
        return titles;
    }

    private static List<String> listTitles(Activity page) {
        // The adapter sits on the inner view tagged with "child" after the list's tag, while pulls
        // go to the outer view tagged articleList.
        AODListView list = (AODListView) AODAppDriver.view(page, "articleListchild");
        return titles(((AODListViewAdapter) list.getAdapter()).getCollectionData(), "articleTitle.text");
    }

    private static List<String> gridTitles(Activity page, String tag, String key) {
        AODGridLayout grid = (AODGridLayout) AODAppDriver.view(page, tag);
        return titles(((AODGridLayoutAdapter) grid.getAdapter()).getCollectionData(), key);
    }

    @Test
    public void pullToRefreshReplacesTheItemsOfAListAndOfAGridWithTheServersForTheirDataKey() throws Exception {
        AODMainActivity main = AODAppDriver.startApp();

        // Tab 8 holds the article list, first filled from the saved stories in the cached config.
        AODAppDriver.tapTab(main, 8);
        assertEquals("Saved story: market day", listTitles(main).get(0));
        AODAppDriver.pull(AODAppDriver.view(main, "articleList"));
        // Polled, since the refresh answers later; the server's articles at the top and no saved
        // story left show that the items were replaced, not merged.
        assertTrue(AODAppDriver.until(() -> listTitles(main).get(0).equals("Article 1: city news")));
        assertEquals("Article 2: science news", listTitles(main).get(1));
        assertTrue(listTitles(main).stream().noneMatch(title -> title.startsWith("Saved")));

        AODAppDriver.tapTab(main, 9);
        assertEquals(Arrays.asList("Saved picture A", "Saved picture B"), gridTitles(main, "articleGridchild", "galleryTitle.text"));
        AODAppDriver.pull(AODAppDriver.view(main, "articleGrid"));
        List<String> firstPage = Arrays.asList("Picture 1", "Picture 2", "Picture 3", "Picture 4");
        assertTrue(AODAppDriver.until(() -> gridTitles(main, "articleGridchild", "galleryTitle.text").equals(firstPage)));
    }

    @Test
    public void aRefreshThatBringsNoItemsEmptiesTheGridOnScreen() throws Exception {
        AODMainActivity main = AODAppDriver.startApp();
        // A copy of the galleryPage model whose grid data key searches for a picture title none
        // has, so the server's first page is empty.
        JSONObject page = new JSONObject(AODAppDriver.model("galleryPage").toString())
                .put("articleGrid.dataKey", "{\"id\": \"gallery\", \"search\": {\"galleryTitle\": \"none\"}}");

        AODContentActivity gallery = AODAppDriver.open(main, page);
        RecyclerView grid = (RecyclerView) AODAppDriver.view(gallery, "articleGridchild");
        // The two grid children are the saved pictures drawn before the refresh.
        assertEquals(2, grid.getChildCount());
        AODAppDriver.pull(AODAppDriver.view(gallery, "articleGrid"));

        assertTrue(AODAppDriver.until(() -> grid.getChildCount() == 0));
    }

    @Test
    public void scrollingOnAppendsTheNextPageFromTheOffsetOfTheItemsShownUpToTheEnd() throws Exception {
        AODMainActivity main = AODAppDriver.startApp();

        // two saved stories do not fill the list: it asks at once for the items from offset 2
        AODAppDriver.tapTab(main, 8);
        AODListView list = (AODListView) AODAppDriver.view(main, "articleListchild");
        // Two saved stories plus the page asked from offset 2 make 12 items, so "Article 3" lands
        // right after the two saved ones at index 2.
        assertTrue(AODAppDriver.until(() -> listTitles(main).size() == 12));
        assertEquals(Arrays.asList("Saved story: market day", "Saved story: harbour", "Article 3: sports news"),
                listTitles(main).subList(0, 3));
        assertTrue(AODAppDriver.until(() -> {
            // Selecting the last row on every poll keeps reaching the end, so each page shown asks
            // for the next one until 25 items; titles 12 and 25 at indexes 11 and 24 show that
            // each item kept its position.
            list.setSelection(list.getCount() - 1);
            return listTitles(main).size() == 25;
        }));
        List<String> titles = listTitles(main);
        assertEquals(25, titles.size());
        assertEquals("Article 12: science news", titles.get(11));
        assertEquals("Article 25: weather news", titles.get(24));

        AODAppDriver.tapTab(main, 9);
        AODAppDriver.pull(AODAppDriver.view(main, "articleGrid"));
        // The pull first replaces the saved pictures with a page of 4; scrolling 2000 px past the
        // end then asks from offset 4 and gives 8.
        assertTrue(AODAppDriver.until(() -> gridTitles(main, "articleGridchild", "galleryTitle.text").size() == 4));
        ((RecyclerView) AODAppDriver.view(main, "articleGridchild")).scrollBy(0, 2000);
        assertTrue(AODAppDriver.until(() -> gridTitles(main, "articleGridchild", "galleryTitle.text").size() == 8));
        assertEquals("Picture 8", gridTitles(main, "articleGridchild", "galleryTitle.text").get(7));

        AODCarouselView carousel = (AODCarouselView) AODAppDriver.view(main, "articleCarousel");
        AODCollectionData slides = ((AODCarouselViewAdapter) carousel.getAdapter()).getCollectionData();
        // Of two saved slides, the second is the last, so reaching it asks from offset 2 and
        // slides 3 to 5 follow the saved ones.
        carousel.setCurrentItem(1);
        assertTrue(AODAppDriver.until(() -> slides.getNumberOfItem() == 5));
        assertEquals(Arrays.asList("Saved slide A", "Saved slide B", "Slide 3", "Slide 4", "Slide 5"), titles(slides, "slideTitle.text"));
    }

    @Test
    public void aDataKeyTheServerDoesNotKnowReachesTheErrorListenerAndKeepsTheItems() throws Exception {
        AODMainActivity main = AODAppDriver.startApp();
        // A data key the server holds no data for, so the load answers 404.
        JSONObject page = new JSONObject(AODAppDriver.model("articlesPage").toString()).put("dataKey", "retired");

        AODContentActivity articles = AODAppDriver.open(main, page);
        AODAppDriver.pull(AODAppDriver.view(articles, "articleList"));

        // Waits for at least two log entries under the listener's tag; the first carries the
        // failure message and the VolleyError with the response.
        assertTrue(AODAppDriver.until(() -> ShadowLog.getLogsForTag("AODLoadMoreResponseListener").size() >= 2));
        ShadowLog.LogItem failure = ShadowLog.getLogsForTag("AODLoadMoreResponseListener").get(0);
        assertEquals("fetching data failed for view: articleList", failure.msg);
        VolleyError error = (VolleyError) failure.throwable;
        assertEquals(404, error.networkResponse.statusCode);
        assertTrue(new String(error.networkResponse.data, StandardCharsets.UTF_8).contains("No data for retired"));
        // After the failure the list still shows the two saved stories.
        assertEquals(Arrays.asList("Saved story: market day", "Saved story: harbour"), listTitles(articles));
    }

    @Test
    public void inTheVersion2FormTheItemsComeUnderTheViewKeyAndReplaceTheGridsOnRefresh() throws Exception {
        ((AODApplication) RuntimeEnvironment.getApplication()).setJsonFileUrl(AODApplication.JSON_FILE_URL.replace("app=main", "app=v2"));
        AODMainActivity main = AODAppDriver.startApp();
        // In the version 2 form the title is a JSON object, so optString returns its JSON text
        // rather than a plain string.
        assertEquals(Arrays.asList("{\"text\":\"Saved in version 2\"}"), gridTitles(main, "v2Gridchild", "v2Title"));
        AODAppDriver.pull(AODAppDriver.view(main, "v2Grid"));
        assertTrue(AODAppDriver.until(() -> gridTitles(main, "v2Gridchild", "v2Title").size() == 3));
        assertEquals("{\"text\":\"Version 2 story 3\"}", gridTitles(main, "v2Gridchild", "v2Title").get(2));
    }
}
