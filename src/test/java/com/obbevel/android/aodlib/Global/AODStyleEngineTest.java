/*
 * Tests how AODStyleEngine chooses among the styles registered on one view, and how it turns a
 * parsed frame into a size. register attaches to an empty style the conditions parsed from its
 * bracketed name, so "style[phone, selected]" matches only on a phone while the view is selected.
 * The engine returns a default style, and a valid style for the current device qualifiers and view
 * state. measure sets a parsed frame on a fresh text view and measures it against a 400 wide
 * parent (mode chosen by the caller) and a parent at most 300 high.
 */
package com.obbevel.android.aodlib.Global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.obbevel.android.aodlib.Helpers.AODParsers;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Views.AODTextView;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Style selection by condition (the default style, and the valid style for the view's state), and
 * the sizes that parsed frames give a view.
 */
@RunWith(RobolectricTestRunner.class)
public class AODStyleEngineTest {

    /**
     * The parser's result is cast to the set of conditions that setStyleCondition takes, hence the
     * unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static AODStyle register(AODTextView view, String name) throws Exception {
        AODStyle style = new AODStyle(new JSONObject());
        style.setStyleCondition(name, (HashSet<AODStyle.Condition>) AODParsers.styleConditionParser().parse(name));
        view.registerStyleToAODView(style);
        return style;
    }

    @Test
    public void theMostSpecificMatchingStyleIsValidAndTheDefaultIsTheFallback() throws Exception {
        AODTextView view = new AODTextView(RuntimeEnvironment.getApplication());
        AODStyle base = register(view, "style");
        AODStyle phone = register(view, "style[phone]");
        register(view, "style[tablet]");
        AODStyle phoneSelected = register(view, "style[phone, selected]");

        // The bare "style", with no conditions, is the default.
        assertEquals(base, AODStyleEngine.getDefaultStyle(view));
        // Under the default qualifiers the phone condition matches and tablet does not, so the
        // phone style is valid.
        assertEquals(phone, AODStyleEngine.getValidStyle(view));

        // Once the view is selected, the style that requires both phone and selected matches and
        // wins over the phone-only style.
        view.getAODViewState().setButtonState(view, AODViewState.ButtonState.SELECTED);
        assertEquals(phoneSelected, AODStyleEngine.getValidStyle(view));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onALandscapeTabletOnlyStylesOfThoseConditionsMatch() throws Exception {
        AODTextView view = new AODTextView(RuntimeEnvironment.getApplication());
        register(view, "style");
        register(view, "style[phone]");
        register(view, "style[portrait]");
        AODStyle android = register(view, "style[android]");
        AODStyle tablet = register(view, "style[landscape, tablet]");

        // On this device the default is the style conditioned only on android, not the bare style.
        assertEquals(android, AODStyleEngine.getDefaultStyle(view));
        // Both landscape and tablet hold, so that style is valid; the phone and portrait styles
        // fail.
        assertEquals(tablet, AODStyleEngine.getValidStyle(view));

        AODTextView plain = new AODTextView(RuntimeEnvironment.getApplication());
        register(plain, "style[phone]");
        // A view whose only style fails its condition has no valid style: the result is null.
        assertNull(AODStyleEngine.getValidStyle(plain));
    }

    private static int[] measure(String frame, int widthMode) {
        AODTextView view = new AODTextView(RuntimeEnvironment.getApplication());
        view.setAODFrame(AODParsers.framePropertyParser().parse(frame));
        return AODStyleEngine.measureSizeForView(view, View.MeasureSpec.makeMeasureSpec(400, widthMode),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void framesGiveSizesFromTheParentsSpace() {
        // A parent frame under exact specs takes all of both: 400 by 300.
        assertArrayEquals(new int[]{400, 300}, measure("parent", View.MeasureSpec.EXACTLY));
        // The insets come off each side: 400 - 2*8 = 384 wide and 300 - 2*4 = 292 high.
        assertArrayEquals(new int[]{384, 292}, measure("parent(8, 4)", View.MeasureSpec.EXACTLY));
        // A rect keeps the width and height it gives, 30 by 40, whatever the origin.
        assertArrayEquals(new int[]{30, 40}, measure("rect(10, 20, 30, 40)", View.MeasureSpec.AT_MOST));
        // an auto width takes what the insets leave, a percent height its share
        assertArrayEquals(new int[]{390, 150}, measure("size(auto, 50%).top(8).left(4).right(6)", View.MeasureSpec.AT_MOST));
        // Pixel and plain numbers both pass through unchanged.
        assertArrayEquals(new int[]{120, 48}, measure("size(120px, 48)", View.MeasureSpec.AT_MOST));
        // with an exact width an auto width keeps the size of the last pass (none yet)
        assertArrayEquals(new int[]{0, 48}, measure("size(auto, 48).left(4)", View.MeasureSpec.EXACTLY));
    }
}
