/*
 * Tests for AODTextLayoutView built directly on the main activity, with a fresh content server and
 * app for each test. data() builds the model map, with an optional "html" string and an "items"
 * object whose index keys each point to the story title view. tag() writes the matching
 * placeholder into the HTML. show() measures, lays out and draws the view twice, like a screen
 * would. Child 0 is the text view, and any enhancement views follow it. The tests check where the
 * enhancement views sit, how new data or a reset changes them, and which pieces of style text get
 * a colour span.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodserver.AODContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * A "TextView" of the config: HTML whose enhancement tags hold the views of its "items", and
 * attributed style text.
 */
@RunWith(RobolectricTestRunner.class)
public class AODTextLayoutViewTest {

    private AODContentServer mServer;
    private AODMainActivity mMain;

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
     * The data-index value must match an items key for a view to be placed over the tag.
     */
    private static String tag(int index) {
        return "<aod:enhancement data-index=\"" + index + "\" />";
    }

    /** The model data: the html and, for each index, an item of the config's story title view. */
    private static HashMap<String, Object> data(String html, int... indexes) throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        // Null html leaves the key out entirely, which lets an update change only the items.
        if (html != null) {
            data.put("html", html);
        }
        JSONObject items = new JSONObject();
        // Each index becomes a string key, e.g. 1 gives "1": {"viewKey": "storyTitle"}; with no
        // indexes the items object is empty.
        for (int index : indexes) {
            items.put(String.valueOf(index), new JSONObject().put("viewKey", "storyTitle"));
        }
        data.put("items", items);
        return data;
    }

    /** Measures, lays out at 20,30 in its parent and draws the view twice, as a screen does. */
    private static void show(AODTextLayoutView view) {
        // Both the measure specs and the layout frame (20,30 to 320,430) are exactly 300 by 400,
        // the size of the bitmap drawn into.
        for (int i = 0; i < 2; i++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(20, 30, 320, 430);
            view.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void eachEnhancementViewSitsOverItsTagInsideThePadding() throws Exception {
        AODTextLayoutView single = new AODTextLayoutView(mMain);
        single.setTag("article");
        // With padding 0, 24, 10, 0 the element's top is 24 (the top padding) and its right is 290
        // (300 minus the right padding of 10).
        single.setTextViewPadding(0, 24, 10, 0);
        single.setAODData(data(tag(1), 1));
        show(single);

        View text = single.getChildAt(0);
        // The text child fills the whole 300 by 400 regardless of the padding.
        assertEquals(300, text.getWidth());
        assertEquals(400, text.getHeight());
        View element = single.getChildAt(1);
        assertEquals(24, element.getTop());
        assertEquals(290, element.getRight());
        // the story title's frame height
        assertEquals(64, element.getHeight());

        // tags 2 and 3 end the html; tag 4 has no item and item 5 no tag
        AODTextLayoutView several = new AODTextLayoutView(mMain);
        several.setTag("article");
        // Only indexes 2 and 3 have both a tag and an item.
        several.setAODData(data("Intro<br/>" + tag(2) + tag(3) + tag(4), 2, 3, 5));
        show(several);

        assertEquals(64, several.getChildAt(2).getHeight());
        // The enhancement view at child 2 sits below the top, after the "Intro" line.
        assertTrue(several.getChildAt(2).getTop() > 0);
    }

    @Test
    public void newItemsReplaceTheEnhancementViewsAndAResetDropsThem() throws Exception {
        AODTextLayoutView view = new AODTextLayoutView(mMain);
        view.setTag("article");
        view.setAODData(data(tag(1), 1));
        show(view);

        // An update with items only and the same index 1 keeps two children, so the enhancement
        // view is replaced rather than added.
        view.onModelDataUpdated(data(null, 1));
        show(view);
        assertEquals(2, view.getChildCount());
        assertTrue(view.getChildAt(1).getMeasuredWidth() > 0);
        assertTrue(view.getChildAt(1).getHeight() > 0);

        // A reset leaves only the text child.
        view.resetData();
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void styleTextColoursOnlyThePiecesThatSetAColourWhiteIncluded() throws Exception {
        // Only the first piece, "White", has a foregroundColor object after it, so exactly one
        // span is expected, starting at 0, with the colour white (0xFFFFFFFF).
        AODStyle style = new AODStyle(new JSONObject("{\"text\": [\"White\", {\"foregroundColor\": \"white\"}, \"Plain\"]}"));
        AODTextLayoutView view = new AODTextLayoutView(mMain);
        view.setAODStyle(style);
        AODInputView input = new AODInputView(mMain);
        input.setAODStyle(style);

        // The same style is checked on both the layout view's text child and an AODInputView.
        for (TextView text : new TextView[]{(TextView) view.getChildAt(0), input}) {
            ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
            assertEquals(1, spans.length);
            assertEquals(0xFFFFFFFF, spans[0].getForegroundColor());
            assertEquals(0, ((Spanned) text.getText()).getSpanStart(spans[0]));
        }
    }
}
