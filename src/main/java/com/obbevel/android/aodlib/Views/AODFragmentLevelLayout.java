package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Models.AODToolBarModel;

import org.json.JSONObject;

/**
 * This class is intended to be the root level layout
 * for fragments
 */

public class AODFragmentLevelLayout extends AODContainerViewLayoutMatchParent implements AODLayoutTopGuideLengthProvider {

    //<editor-fold desc="Private properties">

    private static int mToolBarBottomOffset;
    private AODToolBarContainer mToolBarContainer;
    private AODModel mFragmentModel;

    //</editor-fold>

    //<editor-fold desc="Override methods">

    public AODFragmentLevelLayout(Context context) {
        super(context);
    }

    public AODFragmentLevelLayout(Context context, AODModel fragmentModel) {
        super(context);
        mFragmentModel = fragmentModel;
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String targetAction) {
        // Only the fragment model handles bubbled actions; caller and targetAction are ignored.
        // This needs the two-argument constructor, since the other one leaves mFragmentModel null.
        mFragmentModel.setClickAction(getContext(), sourceView);
    }

    @Override
    public int getLayoutTopGuideLength() {
        final ViewParent parent = getParent();
        int offset = 0;

        // This layout adds no length of its own. The value comes from the parent, or is 0 when the
        // parent is not a provider.
        if (parent instanceof AODLayoutTopGuideLengthProvider) {
            offset += ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
        }

        return offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
                if (child instanceof AODToolBarContainer) {
                    // The tool bar gets exactly AODToolBarContainer.HEIGHT. Every other child is
                    // forced to the full given size, so it lies under the tool bar. Constraint
                    // layouts use the bottom offset to stay clear of it.
                    child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(AODToolBarContainer.HEIGHT, View.MeasureSpec.EXACTLY));
                } else {
                    child.measure(View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY));
                }
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if(child instanceof AODToolBarContainer) {
                // Pins the tool bar to the bottom edge. With b - t = 1920 and a measured height of
                // 150, it spans 1770 to 1920.
                child.layout(0, (b - t) - child.getMeasuredHeight(), child.getMeasuredWidth(), b - t);
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Public methods">

    public void updateToolBarContent(AODToolBarModel model) {
        // The container is created and added once; later calls only replace its content.
        if (mToolBarContainer == null) {
            mToolBarContainer = new AODToolBarContainer(getContext());
            mToolBarContainer.setId(AODViewUtil.generateViewId());

            // Add the containers into parent view
            addView(mToolBarContainer);

            // Update the bottom offset
            updateToolBarBottomOffset(AODToolBarContainer.HEIGHT);
        }

        // Update the tool bar content in the container
        mToolBarContainer.updateContent(model);
    }

    public void removeToolBar() {
        // Remove the tool bar container from parent view
        removeView(mToolBarContainer);

        // Reset the container
        mToolBarContainer = null;

        // Update the bottom offset
        updateToolBarBottomOffset(0);
    }

    public void hideToolBar() {
        if (mToolBarContainer != null) {
            // INVISIBLE keeps the tool bar's space, and the bottom offset stays unchanged.
            mToolBarContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void showToolBar() {
        if (mToolBarContainer != null) {
            mToolBarContainer.setVisibility(View.VISIBLE);
        }
    }

    public JSONObject getFragmentModelActions() {
        final Context context = getContext();

        // Only an AODActivity context has actions
        if (context instanceof AODActivity) {
            // Returns null for a non-AODActivity context.
            return mFragmentModel.getActionsData();
        } else {
            // Other contexts have no actions
            return null;
        }
    }

    public AODModel getFragmentModel() {
        return mFragmentModel;
    }

    public static int getToolBarBottomOffset() {
        return mToolBarBottomOffset;
    }

    //</editor-fold>

    //<editor-fold desc="Private methods">

    // Update the bottom layout guide length for AODConstraintLayout children
    private static void updateBottomGuideLengthForConstraintLayout(ViewGroup parentView) {
        final int count = parentView.getChildCount();

        for (int i = 0; i < count; i ++) {
            final View child = parentView.getChildAt(i);

            // If it is a constraint layout class, update its length
            if (child instanceof AODConstraintLayout) {
                ((AODConstraintLayout)child).updateBottomLayoutGuideLength();
            }

            // If it is a view group, recursively update its children
            if (child instanceof  ViewGroup) {
                // Recurses into every view group, including constraint layouts, so nested
                // constraint layouts are updated too.
                updateBottomGuideLengthForConstraintLayout((ViewGroup)child);
            }
        }
    }

    // Update the offset
    private void updateToolBarBottomOffset(int newOffset) {
        // The static value is set before the walk, so any layout that reads getToolBarBottomOffset
        // during it sees the new offset.
        mToolBarBottomOffset = newOffset;
        updateBottomGuideLengthForConstraintLayout(this);
    }

    //</editor-fold>
}
