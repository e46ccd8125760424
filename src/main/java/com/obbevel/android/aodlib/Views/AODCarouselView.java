/*
 * Shows collection items as a swipeable ViewPager carousel, with a row of dot indicators drawn as
 * a decor child and an optional circular mode. Data arrives through setAODData or setData, which
 * build an AODCarouselViewAdapter over an AODCollectionData. Later it arrives through
 * onDataFetchingComplete, which merges fetched items into that same adapter and rebuilds the dots.
 * setAODStyle reads the frame, full-screen and circular flags, creates the indicator frame on its
 * first call and picks the page listener. That listener keeps the dots, the collection's current
 * item and metrics logging in step with swipes, and near the end of a non-circular list it asks
 * the hosting AODActivity for more data. In circular mode pager positions are one higher than item
 * indices, and CircularViewPagerHandler moves the pager from the edge pages to the matching real
 * pages.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCarouselViewAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODContentRefreshableView;
import com.obbevel.android.aodlib.Interfaces.AODDataFetchingApplicant;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODCarouselView extends ViewPager implements
        AODView, AODBubbleActionChainNode, AODDataFetchingApplicant, AODContentRefreshableView, KiwiAndroidView {

    private static final String LOG_TAG = AODCarouselView.class.getSimpleName();

    /**
     * Converted from dp to pixels once, when the class is loaded, and used as the padding around
     * the row of dots.
     */
    private static final int INDICATOR_VERTICAL_PADDING                     = AODStyleEngine.dpToPixel(4);
    private static final int INDICATOR_HORIZONTAL_PADDING                   = AODStyleEngine.dpToPixel(7);

    /**
     * Written from the saved Bundle in onRestoreInstanceState; the page that onLayout reselects
     * comes from the collection data instead.
     */
    private int currentPosition;

    /**
     * Sent to AODActivity.fetchMoreData by refreshContent and loadMore; resetData sets it back to
     * an empty string.
     */
    private           String mDataKey                               = "";
    private           AODStyle.AODBorder mBorder;
    private           AODStyle.AODShadow mShadow;
    private           int[]              mMargin;
    /**
     * Holds one dot per collection item, in the same order as the children of mIndicatorContainer;
     * updateIndicators rebuilds both together.
     */
    private           List<AODCircleView> mIndicators                   = new ArrayList<>();
    private           int                 mSelectedIndicatorColor       = Color.WHITE;
    private           int                 mUnselectedIndicatorColor     = Color.GRAY;
    /**
     * Created by setIndicator; callers treat null as meaning the indicators do not exist yet.
     */
    private           AODCarouselIndicatorContainerFrame mIndicatorContainerFrame;
    private           AODModel            mModel;
    private LinearLayout mIndicatorContainer;
    private AODStyle mCurrentStyle;
    private AODStyle.AODFrame mFrame;
    private boolean mIsFullScreen;
    /**
     * When true, pager page p shows item p-1, and page 0 and page n+1 stand for the last and first
     * items.
     */
    private boolean mIsCircular;
    /**
     * Set by either restore path and cleared by the next onLayout, which then reselects the stored
     * item.
     */
    private boolean mIsRestore;

    /**
     * When false, both touch hooks return false, so the pager neither intercepts nor handles
     * swipes.
     */
    private boolean mIsSwipeEnabled = true;

    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    /**
     * Passed to every adapter this view creates, and replaced by restoreAODViewState.
     */
    private AODViewState mViewState = new AODViewState();

    /**
     * Only a Context constructor is defined, so the carousel is built in code and cannot be
     * inflated from XML.
     */
    public AODCarouselView(Context context) {
        super(context);
    }

    /**
     * When the context is an AODActivity, collection data already registered under this view's tag
     * is reused and pointed at this view. Otherwise a new collection is filled from the "items"
     * entry, using an optional Boolean "indexedArray" flag. The adapter is then installed, its
     * current item selected and, if a metrics manager exists and the index is in range, logged.
     */
    @Override
    public void setAODData(HashMap<String, Object> dataHash) {
        Context aodContext = this.getContext();

        AODCollectionData aodCollectionData = null;
        // "model" and "dataKey" are overwritten only when present, so earlier values survive a
        // hash that omits them.
        if (dataHash.containsKey("model")) {
            mModel = (AODModel) dataHash.get("model");
        }
        if (dataHash.containsKey("dataKey")) {
            mDataKey = (String) dataHash.get("dataKey");
        }

        if (aodContext instanceof AODActivity) {
            aodCollectionData = AODModelService.getInstance(this.getContext()).getFromCollectionDataRouter((String) this.getTag());
        }
        if (aodCollectionData != null) {
            // The weak reference stops collection data held by the model service from keeping this
            // view alive.
            aodCollectionData.setTargetView(new WeakReference<>(this));
        } else {
            aodCollectionData = new AODCollectionData(new WeakReference<>(this), 0);
            if (dataHash.get("items") != null) {
                Object aodJsonData = dataHash.get("items");
                if (AODCollectionData.isDataValid(aodJsonData)) {
                    boolean indexed = false;
                    Object indexedObject = dataHash.get("indexedArray");
                    if (indexedObject instanceof Boolean) {
                        indexed = (Boolean)indexedObject;
                    }
                    aodCollectionData.mergeData(aodJsonData, true, indexed);
                } else {
                    // Invalid inline items fall back to asking the activity for data keyed by
                    // mDataKey, which is why "dataKey" is read before this point.
                    refreshContent(false);
                }
            }
        }

        AODCarouselViewAdapter carouselViewCollectionAdaptor = new AODCarouselViewAdapter(aodCollectionData, mViewState, -1);

        this.setAdapter(carouselViewCollectionAdaptor);
        this.setCurrentItem(aodCollectionData.getCurrentItem());

        // The bounds check keeps the lookup from failing on an empty collection, for example
        // current item 0 with 0 items.
        if (AODModelService.getInstance(this.getContext()).getMetricsManager() != null
                && aodCollectionData.getCurrentItem() < aodCollectionData.getNumberOfItem()) {
            AODModel m = ((AODCarouselViewAdapter)this.getAdapter()).getCollectionData().getModelCollection().get(aodCollectionData.getCurrentItem());
            AODModelService.getInstance(this.getContext()).getMetricsManager().logState(m);
        }
    }


    /**
     * The circular flag must be set before setIndicator runs, because setIndicator picks the page
     * listener from it.
     */
    @Override
    public void setAODStyle(AODStyle styleObject) {
        mFrame = styleObject.getFrame();
        mIsFullScreen = styleObject.isFullScreen();
        mIsCircular = styleObject.isCircularCarousel();

        // In circular mode page 0 is the copy of the last item, so a carousel still on page 0
        // moves to page 1, the first real item.
        if (mIsCircular && this.getCurrentItem() == 0) {
            this.setCurrentItem(1);
        }

        // The frame is created only on the first call; later style calls only restyle it.
        if (mIndicatorContainerFrame == null) {
            setIndicator();
        }

        String indicatorPosition = styleObject.getPageIndicatorPosition();
        if (mIndicatorContainerFrame != null) {
            // getPageIndicatorPosition must not return null here. "none" hides the dots, "top"
            // pins them to the top, and any other value pins them to the bottom.
            if (indicatorPosition.equals("none")) {
                mIndicatorContainerFrame.setVisibility(GONE);
            }
            else if( indicatorPosition.equals("top")){

                ((LayoutParams) mIndicatorContainerFrame.getLayoutParams()).gravity = Gravity.TOP;
            }else{
                ((LayoutParams) mIndicatorContainerFrame.getLayoutParams()).gravity = Gravity.BOTTOM;

            }
        }

        if (styleObject.getPageIndicatorBackgroundColor() != null && mIndicatorContainer != null) {
            // Draws a rounded 10dp pill behind the dots, only when a background colour is given.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AODStyleEngine.dpToPixel(10));
            gd.setColor(styleObject.getPageIndicatorBackgroundColor().getColorCode());
            mIndicatorContainer.setBackground(gd);
        }

        // Each colour change rebuilds the dots, because updateIndicators passes both colours to
        // every new AODCircleView as it creates it.
        if (styleObject.getPageIndicatorTintColor() != null) {
            mUnselectedIndicatorColor = styleObject.getPageIndicatorTintColor().getColorCode();
            updateIndicators(this.getCurrentItem());
        }
        if (styleObject.getCurrentPageIndicatorTintColor() != null) {
            mSelectedIndicatorColor = styleObject.getCurrentPageIndicatorTintColor().getColorCode();
            updateIndicators(this.getCurrentItem());
        }

        // This needs to be happened last
        AODStyleEngine.applyGeneralStyles(this, styleObject, this.getWindowAttachCount() != 0);
    }


    /**
     * Merges pushed items without clearing the current data; a hash with no "items" entry changes
     * nothing.
     */
    @Override
    public void onModelDataUpdated(HashMap<String, Object> dataHash) {
        Object aodJsonData = dataHash.get("items");
        Object indexedObject = dataHash.get("indexedArray");
        boolean indexed = false;
        if (indexedObject instanceof Boolean) {
            indexed = (Boolean)indexedObject;
        }
        if (aodJsonData != null) {
            this.onDataFetchingComplete(aodJsonData, false, indexed);
        }
    }


    @Override
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {
        mFrame = frame;
    }

    @Override
    public int[] getMargin() {
        return mMargin;
    }

    @Override
    public void setMargin(int[] margin) {
        mMargin = margin;
    }

    @Override
    public AODStyle.AODShadow getAODShadow() { return mShadow; }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        mShadow = shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder() {
        return mBorder;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState() {
        return this.mViewState;
    }

    /**
     * Returns the same object the adapters were given, not a copy.
     */
    @Override
    public AODViewState saveAODViewState() {
        return mViewState;
    }

    /**
     * Marks the view so that the next onLayout reselects the collection's current item.
     */
    @Override
    public void restoreAODViewState(AODViewState aodViewState) {
        mViewState = aodViewState;
        mIsRestore = true;
    }

    @Override
    public void registerStyleToAODView(AODStyle styleObject) {
        AODStyleEngine.addStyle(this, styleObject);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        return mRegisteredStyles;
    }

    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    @Override
    public void setCurrentStyle(AODStyle currentStyle) {
        mCurrentStyle = currentStyle;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }

    /**
     * After this, refreshContent and loadMore send an empty data key, and onDataFetchingComplete
     * skips the model update.
     */
    @Override
    public void resetData() {
        mDataKey = "";
        mModel = null;
    }

    /**
     * Works on the adapter already installed, so setAODData or setData must have run first.
     * Invalid items leave the adapter untouched but are still handed to the model under the view's
     * tag. The dots are rebuilt afterwards so their count matches the new item count.
     */
    @Override
    public void onDataFetchingComplete(Object items, boolean needClearCurrentData, boolean isIndexed) {

        AODCarouselViewAdapter carouselViewAdapter = (AODCarouselViewAdapter)this.getAdapter();
        if (needClearCurrentData) {
            carouselViewAdapter.clearData();
        }
        if (AODCollectionData.isDataValid(items)) {
            carouselViewAdapter.getCollectionData().mergeData(items, true, isIndexed);
            carouselViewAdapter.notifyDataSetChanged();
        }
        if (mModel != null) {
            mModel.updateModelItemsData(this.getTag().toString(), items);
        }

        carouselViewAdapter.getCollectionData().setNotifyAdapterRequested(true);

        this.updateIndicators(this.getCurrentItem());
    }


    /**
     * The id must parse as an int, otherwise parseInt throws NumberFormatException; the number is
     * used as a pager page as given, with no circular offset.
     */
    @Override
    public void setSelectedItem(String id) {
        this.setCurrentItem(Integer.parseInt(id));
    }

    @Override
    public void setDataKey(String dataKey) {
        mDataKey = dataKey;
    }

    /**
     * Passes -1 as the position argument, where loadMore passes the item count.
     */
    @Override
    public void refreshContent(boolean displayLoader) {
        // Only an AODActivity can fetch data, as in loadMore.
        if (this.getContext() instanceof AODActivity) {
            AODActivity aodActivity = (AODActivity) this.getContext();
            aodActivity.fetchMoreData(mDataKey, -1, new WeakReference<>(this));
        }
    }

    /**
     * Padding is returned in the order left, top, right, bottom, widened to double.
     */
    @Override
    public double[] getViewPaddingForKiwi() {
        return new double[]{this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom()};
    }

    /**
     * The tag must be set, which setData does with the data key, or toString throws.
     */
    @Override
    public String getViewNameForKiwi() {
        return this.getTag().toString();
    }

    /**
     * Delegates to the shared default handling, naming this view as the handler and attaching its
     * model.
     */
    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, mModel);
    }

    /**
     * In circular mode the adapter is notified on every measure and layout pass. The sizes used
     * for decor children come from getMeasuredWidth and getMeasuredHeight read before
     * super.onMeasure, so they are the dimensions left by the previous pass, and zero on the first
     * one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsCircular && this.getAdapter() != null) {
            this.getAdapter().notifyDataSetChanged();
        }

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        int childWidthSize = getMeasuredWidth() - widthPadding;
        int childHeightSize = getMeasuredHeight() - heightPadding;

        // Full-screen mode measures pages with AT_MOST bounds taken from the incoming sizes and
        // takes those sizes as its own; it skips the super call when the adapter has no pages.
        if (mIsFullScreen) {
            if (this.getAdapter().getCount() != 0) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        // Without a frame the incoming specs are used as they are; with one,
        // AODStyleEngine.measureSizeForView sets the final size after the pager has measured
        // itself.
        if (mFrame == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int sizes[] = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(sizes[0], sizes[1]);
        }

        // Decor views are measured from their gravity and layout params, other children with the pager's specs
        int maxChildCount = getChildCount();
        for(int childIndex=0; childIndex<maxChildCount; ++childIndex) {
            final View child = this.getChildAt(childIndex);

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if(lp==null||lp.isDecor==false) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                final int hgrav = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                final int vgrav = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;

                int widthMode = MeasureSpec.AT_MOST;
                int heightMode = MeasureSpec.AT_MOST;
                // Example for the indicator frame: gravity BOTTOM makes consumeVertical true, so
                // width becomes EXACTLY. MATCH_PARENT keeps widthSize at childWidthSize, and
                // WRAP_CONTENT height leaves an AT_MOST bound of childHeightSize.
                boolean consumeVertical = vgrav==Gravity.TOP || vgrav==Gravity.BOTTOM;
                boolean consumeHorizontal = hgrav==Gravity.LEFT || hgrav==Gravity.RIGHT;

                if(consumeVertical) {
                    widthMode = MeasureSpec.EXACTLY;
                }
                else if(consumeHorizontal) {
                    heightMode = MeasureSpec.EXACTLY;
                }

                int widthSize = childWidthSize;
                int heightSize = childHeightSize;
                // A fixed pixel size replaces the available size, so lp.width of 120 measures the
                // child at exactly 120 pixels.
                if(lp.width != LayoutParams.WRAP_CONTENT) {
                    widthMode = MeasureSpec.EXACTLY;
                    if (lp.width != LayoutParams.MATCH_PARENT) {
                        widthSize = lp.width;
                    }
                }
                if(lp.height != LayoutParams.WRAP_CONTENT) {
                    heightMode = MeasureSpec.EXACTLY;
                    if (lp.height != LayoutParams.MATCH_PARENT) {
                        heightSize = lp.height;
                    }
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                child.measure(widthSpec, heightSpec);
            }

        }
    }

    /**
     * bringToFront moves the indicator frame to the end of the child list, so it is drawn above
     * page views added after it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mIsCircular && this.getAdapter() != null) {
            this.getAdapter().notifyDataSetChanged();
        }

        super.onLayout(changed, l, t, r, b);

        if (this.mIndicatorContainerFrame != null) {
            this.mIndicatorContainerFrame.bringToFront();
        }

        // Reselects the stored item, one page higher in circular mode because page 0 holds the
        // copy of the last item; for example, stored item 2 becomes page 3.
        if (mIsRestore) {
            mIsRestore = false;
            AODCollectionData aodCollectionData = ((AODCarouselViewAdapter) getAdapter()).getCollectionData();
            this.setCurrentItem(mIsCircular ? aodCollectionData.getCurrentItem() + 1 : aodCollectionData.getCurrentItem());
        }
    }

    /**
     * Returning false without calling super means disabled swiping consumes nothing and the pager
     * never starts a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsSwipeEnabled) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mIsSwipeEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * While a TouchImageView reports it can still scroll in the drag direction, ViewPager leaves
     * the drag to it instead of changing page. dx is passed to that method negated.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        }
        else{
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    /**
     * Wraps the super state and current page in a Bundle; onRestoreInstanceState reads the same
     * two keys back.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("currentPosition", this.getCurrentItem());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mIsRestore = true;

            currentPosition = bundle.getInt("currentPosition");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Looks up collection data registered under dataModelItemKey and does nothing unless the
     * context is an AODActivity. The key also becomes the view's tag, which onDataFetchingComplete
     * and getViewNameForKiwi read.
     */
    public void setData(String dataModelItemKey) {
        Context context = this.getContext();

        if (context instanceof AODActivity) {
            AODCollectionData aodCollectionData = AODModelService.getInstance(this.getContext()).getFromCollectionDataRouter(dataModelItemKey);
            mDataKey = aodCollectionData.getDataKey();

            AODCarouselViewAdapter carouselViewCollectionAdaptor = new AODCarouselViewAdapter(aodCollectionData, mViewState, aodCollectionData.getCurrentItem());

            this.setAdapter(carouselViewCollectionAdaptor);
            // Circular pages are item index plus one; for example, item 0 shows on page 1.
            this.setCurrentItem(mIsCircular ? aodCollectionData.getCurrentItem() + 1 : aodCollectionData.getCurrentItem());

            // Creating the indicators also installs the page listener, so on a first call the
            // listener type follows mIsCircular as it stands at that moment.
            if (mIndicatorContainerFrame == null) {
                this.setIndicator();
            } else {
                this.updateIndicators(this.getCurrentItem());
            }

            this.setTag(dataModelItemKey);

            if (AODModelService.getInstance(this.getContext()).getMetricsManager() != null) {
                AODModel m = ((AODCarouselViewAdapter)this.getAdapter()).getCollectionData().getModelCollection().get(aodCollectionData.getCurrentItem());
                AODModelService.getInstance(this.getContext()).getMetricsManager().logState(m);
            }
        }
    }

    /**
     * In circular mode the pager page is offset, so the real index comes from the collection data,
     * which CircularViewPagerHandler updates. In the other mode the pager page is the item index.
     */
    public void logClickMetricsForCurrentItem() {
        AODCollectionData collectionData = ((AODCarouselViewAdapter)this.getAdapter()).getCollectionData();
        AODModel m = collectionData.getModelCollection().get(mIsCircular ? collectionData.getCurrentItem() : this.getCurrentItem());
        if (AODModelService.getInstance(this.getContext()).getMetricsManager() != null) {
            AODModelService.getInstance(this.getContext()).getMetricsManager().logAction(m, null);
        }
    }

    /**
     * Recreates every dot instead of adjusting existing ones, so the dot count always equals the
     * collection's item count and the current colours apply. currentPosition is a pager page,
     * converted below in circular mode.
     */
    public void updateIndicators(int currentPosition) {
        if (mIndicatorContainer != null) {
            mIndicators.clear();
            mIndicatorContainer.removeAllViews();

            AODCarouselViewAdapter adapter = (AODCarouselViewAdapter)this.getAdapter();
            int count = adapter.getCollectionData().getNumberOfItem();

            for (int i = 0; i < count; i++) {
                AODCircleView previousIndicator = new AODCircleView(this.getContext(), mSelectedIndicatorColor, mUnselectedIndicatorColor);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                previousIndicator.setLayoutParams(params);
                previousIndicator.setId(AODViewUtil.generateViewId());
                previousIndicator.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
                mIndicators.add(previousIndicator);
                mIndicatorContainer.addView(previousIndicator);
            }

            // Example with 3 items: page 0 selects dot 2, page 4 selects dot 0 and page 2 selects
            // dot 1. In the other mode a page past the last dot selects no dot.
            if (mIsCircular && !mIndicators.isEmpty()) {
                int i;
                if (currentPosition == 0) {
                    i = mIndicators.size() - 1;
                }
                else if (currentPosition == mIndicators.size() + 1) {
                    i = 0;
                }
                else {
                    i = currentPosition - 1;
                }

                mIndicators.get(i).setIsSelected(true);
            }
            else if (currentPosition < mIndicators.size()) {
                mIndicators.get(currentPosition).setIsSelected(true);
            }

            // The frame is not null here, because setIndicator creates it together with
            // mIndicatorContainer.
            mIndicatorContainerFrame.requestLayout();
        }
    }

    /**
     * Looks for an enclosing AODFragmentLevelLayout through AODViewUtil and does nothing if none
     * is found.
     */
    public void displayToolBar() {
        View parentLayout = AODViewUtil.findOuterViewBasedOnType(AODFragmentLevelLayout.class, this);
        if (parentLayout != null) {
            ((AODFragmentLevelLayout)parentLayout).showToolBar();
        }
    }

    public void hideToolBar() {
        View parentLayout = AODViewUtil.findOuterViewBasedOnType(AODFragmentLevelLayout.class, this);
        if (parentLayout != null) {
            ((AODFragmentLevelLayout)parentLayout).hideToolBar();
        }
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setSwipingEnabled(boolean isSwipeEnabled) {
        mIsSwipeEnabled = isSwipeEnabled;
    }

    public boolean isCircular() {
        return mIsCircular;
    }

    /**
     * Fetching needs an AODActivity context; in any other context the call does nothing.
     */
    private void loadMore(int currentItem) {
        Context aodContext = this.getContext();
        if (aodContext instanceof AODActivity) {
            AODActivity aodActivity = (AODActivity)aodContext;
            aodActivity.fetchMoreData(mDataKey, currentItem, new WeakReference<>(this));
        }
    }

    /**
     * Nests a centred horizontal LinearLayout of dots inside a full-width frame. The frame is
     * added as a decor view, so ViewPager places it by gravity instead of treating it as a page.
     * The dots are then filled and the page listener that keeps them in step is attached.
     */
    private void setIndicator() {
        mIndicatorContainerFrame = new AODCarouselIndicatorContainerFrame(this.getContext());

        mIndicatorContainer = new LinearLayout(this.getContext());

        mIndicatorContainer.setId(AODViewUtil.generateViewId());
        mIndicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        mIndicatorContainer.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        mIndicatorContainer.setPadding(INDICATOR_HORIZONTAL_PADDING, INDICATOR_VERTICAL_PADDING, INDICATOR_HORIZONTAL_PADDING, INDICATOR_VERTICAL_PADDING);

        mIndicatorContainerFrame.addView(mIndicatorContainer);

        // The cast holds because RelativeLayout gives a child added without layout params
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams indcatorParam = (RelativeLayout.LayoutParams) mIndicatorContainer.getLayoutParams();
        indcatorParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mIndicatorContainer.setLayoutParams(indcatorParam);

        // The divider drawable spaces the dots without padding at the ends.
        mIndicatorContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        Drawable divider = getContext().getResources().getDrawable(R.drawable.linear_layout_divider);
        mIndicatorContainer.setDividerDrawable(divider);

        // Raw pixels, unlike the dp-based constants used for the inner padding.
        mIndicatorContainerFrame.setPadding(0, 20, 0, 20);

        LayoutParams mIndicatorLayoutParams;
        mIndicatorLayoutParams = new LayoutParams();
        mIndicatorLayoutParams.height = LayoutParams.WRAP_CONTENT;
        mIndicatorLayoutParams.width = LayoutParams.MATCH_PARENT;
        mIndicatorLayoutParams.isDecor = true;

        this.addView(mIndicatorContainerFrame, mIndicatorLayoutParams);

        this.updateIndicators(this.getCurrentItem());


        // Only one listener is installed, since callers run setIndicator only while the frame is
        // null. The circular handler also moves the pager to page 1.
        if (mIsCircular) {
            this.addOnPageChangeListener(new CircularViewPagerHandler(this));
        }
        else {
            this.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                // In this mode the pager page is the item index, so it is used directly for dots,
                // the current item and metrics.
                @Override
                public void onPageSelected(int position) {

                    for (int i = 0; i < mIndicators.size(); i++) {
                        if (i == position) {
                            mIndicators.get(i).setIsSelected(true);
                            mIndicators.get(i).invalidate();
                        }
                        else {
                            mIndicators.get(i).setIsSelected(false);
                            mIndicators.get(i).invalidate();
                        }
                    }

                    AODCarouselViewAdapter adapter = (AODCarouselViewAdapter) getAdapter();
                    adapter.getCollectionData().setCurrentItem(position);

                    // Prefetches once within the last two items: with 10 items, selecting page 8
                    // or 9 calls loadMore(10), and does so again on every such selection until the
                    // count grows.
                    if (position >= ((AODCarouselViewAdapter) getAdapter()).getNumberOfItem() - 2) {
                        loadMore(((AODCarouselViewAdapter) getAdapter()).getNumberOfItem());
                    }

                    if (AODModelService.getInstance(AODCarouselView.this.getContext()).getMetricsManager() != null) {
                        AODModel m = ((AODCarouselViewAdapter)getAdapter()).getCollectionData().getModelCollection().get(position);
                        AODModelService.getInstance(AODCarouselView.this.getContext()).getMetricsManager().logState(m);
                    }
                }
            });
        }
    }


    /**
     * Transparent RelativeLayout, so the row of dots can be centred horizontally inside a
     * full-width decor view.
     */
    private static class AODCarouselIndicatorContainerFrame extends RelativeLayout {
        public AODCarouselIndicatorContainerFrame(Context context) {
            super(context);
            this.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Treats page 0 as the last item and page n+1 as the first of n items. After each selection it
     * schedules a jump off an edge page onto the matching real page, and it reaches into the
     * carousel's dots and adapter directly.
     */
    private static class CircularViewPagerHandler implements OnPageChangeListener {
        /**
         * Delay in milliseconds before the jump from an edge page.
         */
        public static final int SET_ITEM_DELAY = 300;
        private AODCarouselView mCarouselView;
        private OnPageChangeListener mListener;

        /**
         * Creating the handler moves the pager to page 1 without animation.
         */
        public CircularViewPagerHandler(AODCarouselView viewPager) {
            mCarouselView = viewPager;
            mCarouselView.setCurrentItem(1, false);
        }

        /**
         * The listener set here receives page events with positions lowered by one.
         */
        public void setOnPageChangeListener(OnPageChangeListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onPageSelected(int position) {
            // The jump is only scheduled here, so the edge page is fully handled first: dots,
            // current item and forwarding.
            handleSetCurrentItemWithDelay(position);
            invokeOnPageSelected(position);

            int actualIndex;
            int n_item = 0;

            if (mCarouselView.getAdapter() instanceof AODCarouselViewAdapter) {
                n_item = ((AODCarouselViewAdapter) mCarouselView.getAdapter()).getNumberOfItem();
            }

            // Example with 3 items: page 0 gives index 2, page 4 gives index 0 and page 2 gives
            // index 1.
            if (position == 0) {
                actualIndex = n_item - 1;
            }
            else if (position == n_item + 1) {
                actualIndex = 0;
            }
            else {
                actualIndex = position - 1;
            }

            for (int i = 0; i < mCarouselView.mIndicators.size(); i++) {
                if (i == actualIndex) {
                    mCarouselView.mIndicators.get(i).setIsSelected(true);
                    mCarouselView.mIndicators.get(i).invalidate();
                }
                else {
                    mCarouselView.mIndicators.get(i).setIsSelected(false);
                    mCarouselView.mIndicators.get(i).invalidate();
                }
            }

            // n_item stays 0 when the adapter is not an AODCarouselViewAdapter, and then no index
            // passes this check.
            if (actualIndex >= 0 && actualIndex < n_item) {
                ((AODCarouselViewAdapter) mCarouselView.getAdapter()).getCollectionData().setCurrentItem(actualIndex);
            }

            // Edge pages are not logged; the delayed jump selects the matching real page, and that
            // later selection logs it.
            if (actualIndex >= 0 && actualIndex < n_item && position != 0 && position != (mCarouselView.mIndicators.size() + 1) &&
                    AODModelService.getInstance(mCarouselView.getContext()).getMetricsManager() != null) {
                AODModel m = ((AODCarouselViewAdapter)mCarouselView.getAdapter()).getCollectionData().getModelCollection().get(actualIndex);

                AODModelService.getInstance(mCarouselView.getContext()).getMetricsManager().logState(m);
            }
        }

        private void handleSetCurrentItemWithDelay(final int position) {
            mCarouselView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleSetCurrentItem(position);
                }
            }, SET_ITEM_DELAY);
        }

        /**
         * Uses the adapter's page count: with a count of 5, landing on page 0 moves to page 3 and
         * landing on page 4 moves to page 1, both without animation.
         */
        private void handleSetCurrentItem(int position) {
            int count = mCarouselView.getAdapter().getCount();
            int lastPostion = count - 1;

            if (position == 0) {
                mCarouselView.setCurrentItem(lastPostion - 1, false);
            }
            else if (position == lastPostion) {
                mCarouselView.setCurrentItem(1, false);
            }
        }

        private void invokeOnPageSelected(int position) {
            if (mListener != null) {
                // Page 1 is reported as 0, and page 0 as -1.
                mListener.onPageSelected(position - 1);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            invokeOnPageScrollStateChanged(state);
        }

        private void invokeOnPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            invokeOnPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        private void invokeOnPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) {
                mListener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
            }
        }
    }
}
