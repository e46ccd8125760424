package com.obbevel.android.aodlib.CollectionViewAccessories;

import static org.junit.Assert.assertArrayEquals;

import android.view.View;

import com.obbevel.android.aodlib.Helpers.AODParsers;
import com.obbevel.android.aodlib.Views.AODGridLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Grid track sizes: pixel, percent (of the layout's width when it scrolls vertically) and fr tracks. */
@RunWith(RobolectricTestRunner.class)
public class AODGridTrackSizeCalculatorTest {

    private static AODGridTrackSizeCalculator calculator(int layoutWidth) {
        AODGridLayout layout = new AODGridLayout(RuntimeEnvironment.getApplication());
        layout.measure(View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        return new AODGridTrackSizeCalculator(new JSONArray(), new WeakReference<>(layout), 0, true, null);
    }

    private static AODGridTrackSizeCalculator.AODGridTrack[] tracks(String text) {
        return AODParsers.trackParser().parse(text);
    }

    @Test
    public void fixedTracksComeFirstAndFrTracksShareTheRestByTheirValues() {
        assertArrayEquals(new int[]{200, 100, 350, 350}, calculator(1000).getLaneSpace(tracks("200px 10% 1fr 1fr"), 1000));
        assertArrayEquals(new int[]{200, 100}, calculator(300).getLaneSpace(tracks("2fr 1fr"), 300));
        assertArrayEquals(new int[]{50, 25}, calculator(1000).getLaneSpace(tracks("5% 25px"), 500));
    }
}
