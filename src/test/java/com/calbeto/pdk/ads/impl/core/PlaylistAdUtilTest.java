/*
 * Builds a PlaylistAdUtil over a playlist whose clips carry only an index and an ad flag. The
 * tests then check the type each ad index gets, its slot within that type's run, and whether a
 * clip ends its group. Every test resets the app driver's singletons afterwards.
 */
package com.calbeto.pdk.ads.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.obbevel.android.aodlib.AODAppDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad index mapping of a release: prerolls before the first content, postrolls after the last. */
@RunWith(RobolectricTestRunner.class) // for the SDK's debug log
public class PlaylistAdUtilTest {

    @After
    public void tearDown() {
        // No server was started, so null only skips the stop; the metrics timer and singletons
        // still need clearing for the next test.
        AODAppDriver.reset(null);
    }

    /**
     * Clip i gets index i and the i-th flag, so the arguments read left to right in the release's
     * order; the second Clip list of the Playlist is left empty.
     */
    private static PlaylistAdUtil util(boolean... ads) {
        List<BaseClip> clips = new ArrayList<>();
        for (int i = 0; i < ads.length; i++) {
            clips.add(new BaseClip(i, ads[i]));
        }
        return new PlaylistAdUtil(new Playlist("account", "release", clips, new ArrayList<Clip>()));
    }

    /**
     * Only the index differs between these clips, so isLastAdInGroup can tell them apart by
     * position alone.
     */
    private static Clip clip(int index) {
        return new Clip(index, true, 0, 1000, "http://localhost/ad", "video/mp4", null);
    }

    @Test
    public void mapsEachAdToItsTypeAndItsSlotWithinTheType() {
        // ad, ad, content, ad, content, ad
        PlaylistAdUtil util = util(true, true, false, true, false, true);

        assertEquals(AdType.PREROLL, util.getAdType(0));
        assertEquals(AdType.PREROLL, util.getAdType(1));
        // Index 2 is content, so it has no ad type and gets null.
        assertNull(util.getAdType(2));
        // The ad at 3 lies between two contents, so it is a midroll; the ad at 5 follows the last
        // content, so it is a postroll.
        assertEquals(AdType.MIDROLL, util.getAdType(3));
        assertEquals(AdType.POSTROLL, util.getAdType(5));
        assertEquals(0, util.getIndexInAdType(0));
        assertEquals(1, util.getIndexInAdType(1));
        // Each type counts its slots from 0 on its own: index 3 is the first midroll and index 5
        // the first postroll.
        assertEquals(0, util.getIndexInAdType(3));
        assertEquals(0, util.getIndexInAdType(5));

        // Clip 0 is followed by another preroll, so only clip 1 closes the preroll run.
        assertFalse(util.isLastAdInGroup(clip(0)));
        assertTrue(util.isLastAdInGroup(clip(1)));
        assertTrue(util.isLastAdInGroup(clip(5)));
    }

    @Test
    public void aReleaseOfAdsOnlyIsAllPostrolls() {
        // With no content at all there is nothing for an ad to come before, so every ad counts as
        // a postroll and the slots run 0 and 1.
        PlaylistAdUtil util = util(true, true);

        assertEquals(AdType.POSTROLL, util.getAdType(0));
        assertEquals(AdType.POSTROLL, util.getAdType(1));
        assertEquals(1, util.getIndexInAdType(1));
    }
}
