package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle whose color shows whether it is selected.
 */
public class AODCircleView extends View
{
    private final Paint mPaint = new Paint();
    private boolean mIsSelected = false;
    /**
     * These sizes are raw pixels, not dp, so the circle looks smaller on denser screens.
     */
    private static final int RADIUS = 10;
    private static final int SPACE_WIDTH = 5;
    private static final int SPACE_HEIGHT = 5;
    private int mSelectedColor = Color.WHITE;
    private int mUnSelectedColor = Color.GRAY;

    public AODCircleView(Context context, int selectedColor, int unselectedColor)
    {
        super(context);
        mSelectedColor = selectedColor;
        mUnSelectedColor = unselectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Get the width and height of the view
        int x = getWidth();
        int y = getHeight();

        // Set the background style for the circle
        mPaint.setStyle(Paint.Style.FILL);

        // Use the selected color when selected, otherwise the unselected color
        if (mIsSelected)
        {
            mPaint.setColor(mSelectedColor);
        }
        else
        {
            mPaint.setColor(mUnSelectedColor);
        }


        // Draw circle centered in the view
        canvas.drawCircle(x / 2, y / 2, RADIUS, mPaint);
    }

    // Fixed size around the circle
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // 2 * 10 + 5 = 25px in each direction. Both measure specs from the parent are ignored.
        int viewWidth = 2 * RADIUS + SPACE_WIDTH;
        int viewHeight = 2 * RADIUS + SPACE_HEIGHT;

        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setIsSelected(boolean isSelected)
    {
        // Does not invalidate, so the new color appears only on the next redraw.
        mIsSelected = isSelected;
    }
}
