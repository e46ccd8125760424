/*
 * Builds a dialog around a vertical container that shows one model's view. onCreate creates the
 * content view from the model; if it is an AODNavigationView, it switches that view to overlay
 * mode and puts a black title bar above it. The navigation view finds that bar through its parent
 * by the "titleBar" tag, so the bar and the content must share the same container. The container's
 * id is saved with the dialog state and read back in onCreate. OverlayContainerLayout gives the
 * bar a fixed height and stacks its children top to bottom.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Models.AODMenuModel;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

/*
Dialog that shows the view of a model as an overlay; a navigation view content gets its
own title bar and is popped on dismiss while more than one item is on its stack.
*/
@SuppressWarnings("WeakerAccess")
public class AODOverlayDialog extends Dialog {
    private static final String LOG_TAG = AODOverlayDialog.class.getSimpleName();
    private AODModel mModel;
    private View mDialogContentView;
    private OverlayContainerLayout mLayout;


    public AODOverlayDialog(AODActivity sourceContext, AODModel contentModel, int themeResId) {
        super(sourceContext, themeResId);
        mModel = contentModel;
        // The feature must be requested before any content is set, so it is done here in the
        // constructor rather than after setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int generatedID;
        // A new dialog gets a fresh id, and a recreated dialog reuses the id saved by
        // onSaveInstanceState, so the container keeps the same id across recreation.
        if (savedInstanceState == null) {
            generatedID = AODViewUtil.generateViewId();
        } else {
            generatedID = savedInstanceState.getInt("mLayoutID");
        }
        mLayout = new OverlayContainerLayout(getContext(), mModel);
        mLayout.setId(generatedID);
        // With a null model the container stays empty but is still set as the content view.
        if (mModel != null) {
            mDialogContentView = mModel.createView(null, mModel.getViewKey(), savedInstanceState, getContext(), null);
            // The title bar is added before the content, so it becomes child 0 and onLayout places
            // it at the top.
            if (mDialogContentView instanceof AODNavigationView) {
                ((AODNavigationView) mDialogContentView).setOverlayMode(true);
                AODOverlayNavigationTitleBar titleBar = getTitleBarForNavigationView();
                if (titleBar != null) mLayout.addView(titleBar);
            }
            mModel.mapProperties(mDialogContentView, false);
            mModel.mapStyles(mDialogContentView);
            mLayout.addView(mDialogContentView);
        }
        setContentView(mLayout);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle currentState = super.onSaveInstanceState();
        // The key must match the one read in onCreate.
        currentState.putInt("mLayoutID", mLayout.getId());
        return currentState;
    }

    @Override
    public void dismiss() {
        // With three items on the stack, the first two calls pop down to one item and only the
        // third call closes the dialog.
        if (mDialogContentView instanceof AODNavigationView && ((AODNavigationView) mDialogContentView).getItemStackSize() > 1) {
            ((AODNavigationView) mDialogContentView).popViewOff();
        } else super.dismiss();
    }

    /**
     * This is null until onCreate has run.
     */
    public OverlayContainerLayout getDialogContainer() {
        return mLayout;
    }

    private AODOverlayNavigationTitleBar getTitleBarForNavigationView() {
        // The resolver is created first because the bar's constructor takes it, and it is bound to
        // the bar only once the bar exists.
        KiwiViewIdResolver idResolverForTitleBar = new KiwiViewIdResolver();
        AODOverlayNavigationTitleBar bar = new AODOverlayNavigationTitleBar(getContext(), idResolverForTitleBar);
        idResolverForTitleBar.setContainer(bar);
        return bar;
    }

    public static class OverlayContainerLayout extends AODFragmentLevelLayout {
        /**
         * 44dp is converted to pixels once, when the class loads; at a density of 2 this gives the
         * 88px used in the measuring example.
         */
        private static final int TITLE_BAR_HEIGHT = AODStyleEngine.dpToPixel(44.0F);

        public OverlayContainerLayout(Context sourceContext, AODModel model) {
            super(sourceContext, model);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The child tagged "titleBar" gets exactly TITLE_BAR_HEIGHT. Every other child gets
            // the full height minus that amount when the bar is present, e.g. 800px minus 88px
            // gives 712px, and the full height otherwise.
            int count = getChildCount();
            int reservedHeight = 0;
            for (int i = 0; i < count; i++) {
                // All children are scanned first, so the reserved height is known before any child
                // is measured, whatever the child order.
                if ("titleBar".equals(getChildAt(i).getTag())) reservedHeight = TITLE_BAR_HEIGHT;
            }
            for (int i = 0; i < count; i++) {
                View curView = getChildAt(i);
                if ("titleBar".equals(curView.getTag())) {
                    curView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(TITLE_BAR_HEIGHT, MeasureSpec.EXACTLY));
                } else {
                    curView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - reservedHeight, MeasureSpec.EXACTLY));
                }
            }
            // The container always takes the full size offered by its parent and ignores the sizes
            // of its children.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            // Each child starts at the bottom of the one before it, at the left edge; a 88px bar
            // is laid out over 0 to 88 and a 712px content view over 88 to 800.
            int topLimit = 0;
            for (int i = 0; i < count; i++) {
                View curView = getChildAt(i);
                int curViewMeasuredHeight = curView.getMeasuredHeight();
                curView.layout(0, topLimit, curView.getMeasuredWidth(), topLimit + curViewMeasuredHeight);
                topLimit += curViewMeasuredHeight;
            }
        }
    }

    /**
     * Wraps its width to the summed widths of its children and keeps the height that LinearLayout
     * measured.
     */
    static class OverlayMenuHolder extends LinearLayout {
        public OverlayMenuHolder(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int count = getChildCount();
            // The width is replaced by the sum of the child widths, so the holder is exactly as
            // wide as its menu items; the trailing constraint then pins it to the right edge.
            int maxHeight = getMeasuredHeight();
            int totalWidth = 0;
            for (int i = 0; i < count; i++) {
                View curView = getChildAt(i);
                totalWidth += curView.getMeasuredWidth();
            }
            setMeasuredDimension(totalWidth, maxHeight);
        }
    }

    /**
     * A non-static inner class, so setMenuItem can reach the enclosing dialog's
     * mDialogContentView.
     */
    class AODOverlayNavigationTitleBar extends AODConstraintLayout {
        private AODFrameLayout navigationItemHolder;
        private OverlayMenuHolder menuItemHolder;
        private int currentTintColor = Color.WHITE;

        public AODOverlayNavigationTitleBar(Context sourceContext, KiwiViewIdResolver idResolver) {
            super(sourceContext, idResolver);
            // AODNavigationView and OverlayContainerLayout both find this bar by the "titleBar"
            // tag, and its constraints name the bar's own frame by it.
            setTag("titleBar");
            setupContentLayout();
            setId(AODViewUtil.generateViewId());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        public void setNavigationItem(AODModel navModel) {
            // Clears the previous navigation view, so only the item for the current model is
            // shown.
            navigationItemHolder.removeAllViews();
            View navView = navModel.createView(null, navModel.getViewKey(),
                    null, getContext(), null);
            navModel.mapProperties(navView, false);
            navModel.mapStyles(navView);
            navigationItemHolder.addView(navView);
        }

        public void setMenuItem(AODMenuModel menuModel) {
            // The dialog's content view, which is the navigation view in this case, is passed
            // along with the holder that receives the menu items.
            menuModel.setMenuItems(menuItemHolder, mDialogContentView, -1);
        }

        private void setupContentLayout() {
            navigationItemHolder = new AODFrameLayout(getContext());
            // Ids and tags are set before registerConstraints, because the constraint strings
            // refer to the holders by these tags.
            navigationItemHolder.setId(AODViewUtil.generateViewId());
            navigationItemHolder.setTag("navHolder");
            menuItemHolder = new OverlayMenuHolder(getContext());
            menuItemHolder.setOrientation(LinearLayout.HORIZONTAL);
            menuItemHolder.setId(AODViewUtil.generateViewId());
            menuItemHolder.setTag("menuHolder");
            addView(navigationItemHolder);
            addView(menuItemHolder);
            setBackgroundColor(Color.BLACK);
            // The menu is pinned to the top, bottom and trailing margins, and the navigation
            // holder to the top, bottom and leading margins. The navigation holder's trailing edge
            // may not pass the menu's leading edge, so the two never overlap.
            String[] constraintStrings = {"menuHolder.top = super.topMargin", "menuHolder.bottom = super.bottomMargin",
                    "menuHolder.trailing = super.trailingMargin", "navHolder.top = super.topMargin", "navHolder.bottom = super.bottomMargin",
                    "navHolder.leading = super.leadingMargin", "navHolder.trailing <= menuHolder.leading"};
            registerConstraints(constraintStrings);
        }
    }
}
