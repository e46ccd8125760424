/*
 * Draws an AODMarkableSeekBar into a 400×20 bitmap and checks its yellow tick markers by reading
 * single pixels on the middle row (y = 10). A tick's x is its time divided by the duration, times
 * the width. So a bar with no duration must draw no markers.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AODMarkableSeekBarTest {

  /**
   * Padding is cleared so the track spans all 400 pixels and a tick's x maps straight onto a
   * bitmap column.
   */
  private Bitmap draw(AODMarkableSeekBar bar) {
    bar.setPadding(0, 0, 0, 0);
    bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
    bar.layout(0, 0, 400, 20);
    Bitmap bitmap = Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888);
    bar.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void drawsAMarkerAtEachTickInProportionToTheDuration() {
    AODMarkableSeekBar bar = new AODMarkableSeekBar(RuntimeEnvironment.getApplication());
    bar.addTicks(Arrays.asList(30, 90));
    bar.setDuration(120);
    Bitmap bitmap = draw(bar);
    // Ticks 30 and 90 out of 120 land at 30/120 × 400 = 100 and 90/120 × 400 = 300. Column 200
    // lies between them and must not be marked.
    assertEquals(Color.YELLOW, bitmap.getPixel(100, 10));
    assertEquals(Color.YELLOW, bitmap.getPixel(300, 10));
    assertNotEquals(Color.YELLOW, bitmap.getPixel(200, 10));
  }

  @Test
  public void drawsNoMarkerWithoutADuration() {
    AODMarkableSeekBar bar = new AODMarkableSeekBar(RuntimeEnvironment.getApplication());
    bar.addTicks(Arrays.asList(30));
    // With setDuration never called, column 0, where tick 30 would have nothing to divide by, must
    // stay free of yellow.
    assertNotEquals(Color.YELLOW, draw(bar).getPixel(0, 10));
  }
}
