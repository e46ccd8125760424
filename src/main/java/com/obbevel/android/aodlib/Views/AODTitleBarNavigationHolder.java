/*
 * A FrameLayout that lets its children take their full desired width while keeping the parent's
 * height constraint.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AODTitleBarNavigationHolder extends FrameLayout
{
    public AODTitleBarNavigationHolder(Context context)
    {
        super(context);
    }

    public AODTitleBarNavigationHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public AODTitleBarNavigationHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure the width without constraint
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0 /* size */, MeasureSpec.UNSPECIFIED /* mode */);
        // With UNSPECIFIED, a child that wants 300px gets 300px even if the parent offered 200px,
        // so the holder can report a width wider than its slot.
        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
    }
}
