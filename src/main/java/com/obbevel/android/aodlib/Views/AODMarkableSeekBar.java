/*
 * Draws a small yellow dot on the seek bar for each tick, placing ticks given in 0..duration units
 * along the track width.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.List;

public class AODMarkableSeekBar extends SeekBar {
  private List<Integer> mTicks;
  private int mDuration;
  private Paint mPaint = new Paint();

  public AODMarkableSeekBar(Context context) {
    this(context, null);
  }

  public AODMarkableSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setColor(Color.YELLOW);
  }

  public void addTicks(List<Integer> position) {
    mTicks = position;
  }

  public void setDuration(int duration) {
    mDuration = duration;
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    if (mTicks != null && mDuration != 0) {
      for (Integer pos : mTicks) {
        // Integer arithmetic, e.g. tick 30, duration 120, width 400 and left padding 16 give x =
        // 30 * 400 / 120 + 16 = 116. Nothing is drawn while the ticks are null or the duration is
        // 0.
        canvas.drawCircle(pos * width / mDuration + getPaddingLeft(),
            (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2, 3, mPaint);
      }
    }
  }
}
