/*
 * A FrameLayout that passes bubble actions to AODViewUtil's default handler and can be pinned to a
 * fixed size. Until setSize is called it measures itself to the exact sizes of the incoming specs;
 * after setSize, every child and the layout itself are measured to that width and height, whatever
 * the specs say. Instance state records the children's ids in child order and reapplies them on
 * restore.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;

public class AODFrameLayout extends FrameLayout implements AODBubbleActionChainNode {

    //<editor-fold desc="Properties">

    private int[] mSize;

    //</editor-fold>

    //<editor-fold desc="Override methods">

    public AODFrameLayout(Context context) {
        super(context);
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String targetAction) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, targetAction, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no fixed size, both specs are made EXACTLY at their given sizes, so an AT_MOST 1080
        // by 1920 spec still makes this layout 1080 by 1920.
        if (mSize == null) {
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY));
        } else {
            final int childCount = getChildCount();

            // After setSize(300, 200), each child is measured at exactly 300 by 200 and this
            // layout reports 300 by 200.
            for (int i = 0; i < childCount; i ++) {
                final View child = getChildAt(i);
                child.measure(
                        MeasureSpec.makeMeasureSpec(mSize[0], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mSize[1], MeasureSpec.EXACTLY));
            }

            setMeasuredDimension(mSize[0], mSize[1]);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        // Store the children view's ids
        final int[] childrenIDs = new int[getChildCount()];
        // Ids are stored by child index, which is how the restore step matches them back.
        for (int i = 0; i < getChildCount(); i ++) {
            final View child = getChildAt(i);
            childrenIDs[i] = child.getId();
        }

        bundle.putIntArray("childrenIDs", childrenIDs);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            final int[] childrenIDs = bundle.getIntArray("childrenIDs");
            // The ids are reapplied only when the saved count equals the current child count;
            // otherwise the current ids are left alone.
            if (childrenIDs != null && childrenIDs.length == getChildCount()) {
                for (int i = 0; i < childrenIDs.length ; i ++) {
                    final View child = getChildAt(i);
                    child.setId(childrenIDs[i]);
                }
            }
            // Unwraps the parent's state so super receives what it saved.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    //</editor-fold>

    //<editor-fold desc="Public methods">

    public void setSize(int width, int height) {
        // Only stores the size, without requesting a layout, so it takes effect at the next
        // measure pass.
        mSize = new int[2];
        mSize[0] = width;
        mSize[1] = height;
    }

    //</editor-fold>
}
