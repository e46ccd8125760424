package com.obbevel.android.aodlib.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODTabViewAdapter;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForViewPager;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODTabView extends ViewGroup implements AODView, AODTopPaddingForTitleBarImp, AODBubbleActionChainNode, AODLayoutTopGuideLengthProvider {

    private static final String LOG_TAG = AODTabView.class.getSimpleName();

    /**
     * This value is in pixels, converted from 50dp once when the class loads.
     */
    public static final int TAB_BAR_HEIGHT = AODStyleEngine.dpToPixel(50);

    /**
     * This value is in dp and is converted to pixels at measure time.
     */
    private static final int TAB_INDICATOR_HEIGHT = 5;

    private AODViewPager mPager;
    private AODViewPagerTabStrip mTabStrip;
    private AODTabIndicator mTabIndicator;
    private AODViewPagerStripScrollingContainer mTabStripContainer;
    private int[] mTabCenterPositions;
    private int[] mTabStartPositions;
    private int[] mTabEndPositions;
    private int mTitleBarOffset;

    /**
     * Object that will hold all models with the properties for this View.
     */
    private AODModel[] mModels;

    /**
     * Set to true if the pager should display the TabBar
     */
    private boolean mIsTabBarVisible = true;

    /**
     * Set to true if the tabs should share the screen width evenly, false if they should be sized to their content
     */
    private boolean mIsTabsEvenlyDistributed = false;

    /**
     * Set to true if pager is swipeable/scrollable, false otherwise
     */
    private boolean mIsPagerSwipeEnabled = true;

    private boolean mIsBottomTabMode = false;

    /**
     * Set to true if the items that populate this view have a custom index ("key" property),
     * false otherwise
     */
    private boolean mIsIndexedArray = false;

    private boolean mIsRestore;

    /**
     * List that keeps all style states of this view.
     */
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();

    /**
     * Object that holds state of the view.
     */
    private AODViewState mViewState = new AODViewState();

    /**
     * Caches the last style applied to the view.
     */
    private AODStyle mCurrentStyle;

    /**
     * AODFrame that holds the size parameters for the view.
     */
    private AODStyle.AODFrame mFrame;

    /**
     * Margin parameters for the view.
     */
    private int[] mMargin;

    /**
     * AODBorder that holds border parameters for the view.
     */
    private AODStyle.AODBorder mBorder;

    /**
     * AODShadow that holds the shadow parameters for the view.
     */
    private AODStyle.AODShadow mShadow;

    /**
     * @param context The context of the application.
     */
    public AODTabView(Context context) {
        super(context);
        mPager = new AODViewPager(context);
        // Over-scroll effects are turned off for the pager.
        mPager.setOverScrollMode(OVER_SCROLL_NEVER);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The position arrays stay null until the tab bar is built and measured, and the
                // page count can exceed the tab count, so the indicator is left alone in those
                // cases.
                if (mTabStartPositions == null || mTabEndPositions == null || mTabEndPositions.length <= position ||
                        mTabStartPositions.length <= position) {
                    return;
                }
                int curTabWidth = mTabEndPositions[position] - mTabStartPositions[position];
                int nextTabWidth = curTabWidth;
                if (positionOffsetPixels > 0 && position + 1 < mTabEndPositions.length) {
                    nextTabWidth = mTabEndPositions[position + 1] - mTabStartPositions[position + 1];
                } else if (positionOffsetPixels < 0 && position - 1 >= 0) {
                    nextTabWidth = mTabEndPositions[position - 1] - mTabStartPositions[position - 1];
                }
                // The indicator's left edge moves by the current tab's width and its right edge by
                // the next tab's width, so it stretches between them during a swipe. With tab 0 at
                // 0..100, tab 1 at 100..250 and offset 0.5, it spans 50..175; at offset 1 it spans
                // 100..250, exactly tab 1.
                int startPos = mTabStartPositions[position] + (int) (curTabWidth * positionOffset);
                int endPos = mTabEndPositions[position] + (int) (nextTabWidth * positionOffset);
                mTabIndicator.updateLinePosition(startPos, endPos);

                mTabStripContainer.smoothScrollTo(mTabCenterPositions[position] + (int) (curTabWidth * positionOffset), 0);
            }

            @Override
            public void onPageSelected(int position) {
                // Each tab is a FrameLayout container whose first child is the button. Only the
                // selected page's button is put in the SELECTED state; all others go back to
                // DEFAULT.
                if (mTabStrip != null) {
                    int tabNum = mTabStrip.getChildCount();
                    for (int i = 0; i < tabNum; i++) {
                        View button = ((FrameLayout) mTabStrip.getChildAt(i)).getChildAt(0);
                        if (button instanceof AODView) {
                            if (i == position) {
                                ((AODView) button).getAODViewState().setButtonState((AODView) button, AODViewState.ButtonState.SELECTED);
                            } else {
                                ((AODView) button).getAODViewState().setButtonState((AODView) button, AODViewState.ButtonState.DEFAULT);
                            }
                        }
                    }
                }

                //log state
                if (AODModelService.getInstance(getContext()).getMetricsManager() != null) {
                    // mModels is indexed by page position, so this logs the model of the page that
                    // was selected.
                    AODModelService.getInstance(getContext()).getMetricsManager().logState(mModels[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pager gets a generated id, which is saved and restored along with the other child
        // ids.
        mPager.setId(AODViewUtil.generateViewId());
        addView(mPager);
    }

    // ********************************* AODView interface

    /**
     * Called when the Model is initialized, the AODView has been constructed, and we want to associate the
     * corresponding data to the AODView.
     *
     * @param data AODProperty list to apply to the view.
     */
    public void setAODData(HashMap<String, Object> data) {

        // Other item types leave the current models and adapter unchanged.
        if (data.get("items") instanceof AODModel[]) {

            mModels = (AODModel[]) data.get("items");
            AODCollectionData collectionData = new AODCollectionData(new WeakReference<>(this), 0);
            // A missing or non-Boolean "indexedArray" counts as false.
            mIsIndexedArray = data.get("indexedArray") instanceof Boolean ? (boolean) data.get("indexedArray") : false;
            collectionData.mergeData(mModels, true, mIsIndexedArray);
            AODTabViewAdapter sectionsPagerAdapter = new AODTabViewAdapter((AODActivity) getContext(), collectionData);

            mPager.setAdapter(sectionsPagerAdapter);

            //log state
            if (AODModelService.getInstance(getContext()).getMetricsManager() != null) {
                AODModelService.getInstance(getContext()).getMetricsManager().logState(mModels[0]);
            }
        }
    }

    /**
     * Called when the AODStyle is updated and we want to associate the corresponding style
     * to the AODView.
     *
     * @param style AODStyle object to apply to the view.
     */
    public void setAODStyle(AODStyle style) {
        mFrame = style.getFrame();
        //check for hamburgers
        if (!style.isHamburgerEnabled()) {
            mIsTabsEvenlyDistributed = style.isEvenlyDistributedTabs();
            mIsBottomTabMode = style.isBottomTabMode();
            setTabBar();
            if (style.getTabIndicatorColor() != null) {
                mTabIndicator.updatePaintColor(style.getTabIndicatorColor().getColorCode());
            }
            if (style.getTabBarColor() != null) {
                mTabStrip.setColor(style.getTabBarColor().getColorCode());
            }
            ((AODActivity) getContext()).removeNavigationDrawer();
        } else {
            //set up drawer
            ((AODActivity) getContext()).setNavigationDrawer(getTag().toString());
            // Hamburger mode uses the navigation drawer instead of a tab bar, and swiping is
            // turned off so pages change only through the drawer. The view's tag must be set
            // before this call.
            setHamburgerMenu();
            setSwipeDisabled(true);
        }
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> properties) {
        // Only the indexed flag is refreshed here; the adapter and the tabs are not rebuilt.
        mIsIndexedArray = properties.get("indexedArray") instanceof Boolean ? (boolean) properties.get("indexedArray") : false;
    }

    /**
     * Returns the AODFrame that describes the current position and size parameters.
     *
     * @return AODFrame that contains the size parameters of the view.
     */
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    /**
     * Sets the AODFrame parameters of the view.
     *
     * @param frame AODFrame that holds the size parameters of the view.
     */
    public void setAODFrame(AODStyle.AODFrame frame) {
        mFrame = frame;
    }

    /**
     * Gets the margins defined for this view
     *
     * @return margins defined for this view
     */
    public int[] getMargin() {
        return mMargin;
    }

    /**
     * Sets the margins defined for this view
     *
     * @param margin margins defined for this view
     */
    public void setMargin(int[] margin) {
        mMargin = margin;
    }

    /**
     * Gets the AODShadow that holds the shadow parameters for the view.
     *
     * @return AODShadow that contains the shadow parameters of the view.
     */
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

    /**
     * Sets the shadow parameters for this view as per the AODShadow object.
     *
     * @param shadow AODShadow that holds the shadow parameters for the view.
     */
    public void setAODShadow(AODStyle.AODShadow shadow) {
        mShadow = shadow;
    }

    /**
     * Gets the AODBorder that holds the border parameters for this view.
     *
     * @return AODBorder that contains the border parameter of the view.
     */
    @Override
    public AODStyle.AODBorder getAODBorder() {
        return mBorder;
    }

    /**
     * Sets the border parameters as per the AODBorder provided.
     *
     * @param border AODBorder that contains the border parameter of the view.
     */
    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    @Override
    public AODViewState saveAODViewState() {
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState) {
        mViewState = viewState;
    }

    /**
     * Adds an AODStyle instance to the AODView through the AODStyleEngine.
     *
     * @param aodStyle AODStyle to add.
     */
    public void registerStyleToAODView(AODStyle aodStyle) {

        AODStyleEngine.addStyle(this, aodStyle);
    }

    /**
     * Gets the list of styles registered to this view.
     *
     * @return the registered styles of this AODView.
     */
    public List<AODStyle> getRegisteredAODStyles() {

        return mRegisteredStyles;
    }

    /**
     * Gets the valid AODStyle object parameters based on the state of the view.
     *
     * @return best matching AODStyle possible
     */
    public AODStyle getValidStyle() {

        return AODStyleEngine.getValidStyle(this);
    }

    /**
     * Gets the AODStyle that is currently being used by the view.
     *
     * @return current AODStyle used by the view.
     */
    @Override
    public AODStyle getCurrentStyle() {

        return mCurrentStyle;
    }

    /**
     * Sets the current AODStyle property as provided.
     *
     * @param currentStyle AODStyle to set as current.
     */
    @Override
    public void setCurrentStyle(AODStyle currentStyle) {

        mCurrentStyle = currentStyle;
    }

    /**
     * Lets the AODStyleEngine apply cached styles to this view, if any apply.
     *
     * @return the result reported by the AODStyleEngine.
     */
    public boolean setStylesIfCached() {

        return AODStyleEngine.setStylesIfCached(this);
    }

    /**
     * This view has no model data to reset.
     */

    public void resetData() {

    }

    @Override
    public void updateTopPaddingForTitleBar(String title) {
        // The title is not used; any call reserves a full title bar height above a top tab strip.
        mTitleBarOffset = AODTitleBar.TITLE_BAR_HEIGHT;
    }

    // ********************************* end AODView interface

    @Override
    public int getLayoutTopGuideLength() {
        int layoutTopGuideLen = 0;
        // The tab bar adds to the guide only when it has been built, is visible, and sits at the
        // top. The parent's guide length is added on top of that.
        if (mTabStripContainer != null && mIsTabBarVisible && !mIsBottomTabMode) {
            layoutTopGuideLen += TAB_BAR_HEIGHT;
        }
        ViewParent parent = getParent();
        if (parent instanceof AODLayoutTopGuideLengthProvider) {
            layoutTopGuideLen += ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
        }
        return layoutTopGuideLen;
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childrenCount = getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < childrenCount; i++) {
            View child = getChildAt(i);
            //if is tabstrip, measure the specified tabbar height
            if (child instanceof AODViewPagerStripScrollingContainer) {
                // The strip container is exactly TAB_BAR_HEIGHT tall, while the pager gets the
                // full height and lies underneath the strip. getLayoutTopGuideLength reports the
                // covered part.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(TAB_BAR_HEIGHT, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

        }
        setMeasuredDimension(width, height);
        if (mTabStripContainer != null) {
            // This must follow the children's measure pass, because it reads the tabs' measured
            // widths and this view's measured width.
            calculateTabPositions();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof AODViewPagerStripScrollingContainer) {
                int verticalOffset = 0;
                //if is bottom tab mode, offset the strip
                if (mIsBottomTabMode) {
                    verticalOffset = (b - t) - TAB_BAR_HEIGHT;
                } else {
                    verticalOffset = mTitleBarOffset;
                }
                child.layout(0, verticalOffset, child.getMeasuredWidth(), verticalOffset + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
        // The indicator is re-placed under the current page after every layout, because no scroll
        // callback fires after a resize or restore.
        if (mTabStripContainer != null) {
            int curIndex = mPager.getCurrentItem();
            if (mTabEndPositions.length > curIndex && mTabStartPositions.length > curIndex) {
                mTabIndicator.updateLinePosition(mTabStartPositions[curIndex], mTabEndPositions[curIndex]);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("curPage", mPager.getCurrentItem());
        // Child ids are saved so the same ids can be put back on restore.
        int[] childrenIDs = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            childrenIDs[i] = getChildAt(i).getId();
        }
        bundle.putIntArray("childrenIDs", childrenIDs);
        bundle.putBoolean("tabBarVisible", mIsTabBarVisible);
        bundle.putBoolean("pagerSwipeEnabled", mIsPagerSwipeEnabled);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.getInt("curPage");
            int[] childrenIDs = bundle.getIntArray("childrenIDs");
            // Ids are reapplied only when the child count matches, meaning the tab bar has already
            // been built by then.
            if (childrenIDs != null && childrenIDs.length == getChildCount()) {
                for (int i = 0; i < childrenIDs.length; i++) {
                    getChildAt(i).setId(childrenIDs[i]);
                }
            }

            //the strip scroll position is restored in the scroll view onLayout()
            mIsRestore = true;
            state = bundle.getParcelable("superState");

            // Hiding and disabling happen after the flags are read, so a restored view keeps the
            // hidden bar and disabled swiping.
            if (!bundle.getBoolean("tabBarVisible")) {
                hideTabBar();
            }
            if (!bundle.getBoolean("pagerSwipeEnabled")) {
                setSwipeDisabled(true);
            }
        }
        super.onRestoreInstanceState(state);
    }

    public void hideTabBar() {
        // The strip slides out by its own height: upward in top mode and downward in bottom mode.
        int endingY = mIsBottomTabMode ? mTabStripContainer.getHeight() : -mTabStripContainer.getHeight();
        if (mTabStripContainer.getVisibility() == VISIBLE) {
            mTabStripContainer.animate().translationY(endingY).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The strip becomes GONE only when the slide ends, so it stays visible while
                    // it animates out.
                    mTabStripContainer.setVisibility(GONE);
                }
            });
            // The flag changes at once, before the animation finishes.
            mIsTabBarVisible = false;
        }
    }

    public void showTabBar() {
        if (!mIsTabBarVisible) {
            mTabStripContainer.animate().translationY(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The strip is made visible as the slide begins, so the slide-in can be seen.
                    mTabStripContainer.setVisibility(VISIBLE);
                }
            });
            mIsTabBarVisible = true;
        }
    }

    public boolean isTabBarVisible() {
        return mIsTabBarVisible;
    }

    public void setTabBarVisible(boolean tabBarVisible) {
        // Only the flag changes here; the strip is neither animated nor shown or hidden.
        mIsTabBarVisible = tabBarVisible;
    }

    /**
     * Gets the adapter currently associated with the view pager.
     *
     * @return the pager's adapter
     */
    public PagerAdapter getAdapter() {
        return mPager.getAdapter();
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    /**
     * Helper method to get the AODViewPagerTabStrip.
     *
     * @return the tab strip, or null if it has not been created
     */
    public AODViewPagerTabStrip getStrip() {
        return mTabStrip;
    }

    /**
     * Jumps to the page specified via index.
     *
     * @param pageToBeIndexed index of the page to show
     * @param isAnimatedScroll true to enable animated scrolling, false to jump immediately
     */
    public void setPageTo(int pageToBeIndexed, boolean isAnimatedScroll) {
        mPager.setCurrentItem(pageToBeIndexed, isAnimatedScroll);
    }

    public AODRootFragmentForViewPager getCurrentFragment() {
        // This assumes the adapter is an AODTabViewAdapter whose current fragment is an
        // AODRootFragmentForViewPager.
        return (AODRootFragmentForViewPager) ((AODTabViewAdapter) getAdapter()).getCurrentFragment();
    }

    /**
     * Enables or disables swiping for this pager
     *
     * @param isDisabled <code>true</code> to disable swiping, <code>false</code> to enable it
     */
    public void setSwipeDisabled(boolean isDisabled) {
        if (mPager != null) {
            mPager.setSwipeDisabled(isDisabled);
            // The flag is saved with the instance state and reapplied on restore.
            mIsPagerSwipeEnabled = !isDisabled;
        }
    }

    private void calculateTabPositions() {
        int tabNum = mTabStrip.getChildCount();
        int startPos = 0;
        int parentWidth = getMeasuredWidth();
        mTabCenterPositions = new int[tabNum];
        mTabStartPositions = new int[tabNum];
        mTabEndPositions = new int[tabNum];
        // Positions are cumulative in tab strip coordinates. Widths 120 and 80 give starts 0 and
        // 120 and ends 120 and 200.
        for (int i = 0; i < tabNum; i++) {
            int curWidth = mTabStrip.getChildAt(i).getMeasuredWidth();
            mTabStartPositions[i] = startPos;
            // This is the scroll x that centres tab i in a view parentWidth wide. With parent 400
            // and tab widths 120 and 80, tab 1 gets 120 - (400 - 80) / 2 = -40. Negative values
            // occur for early tabs; the scroll view clamps them to its range.
            mTabCenterPositions[i] = startPos - (parentWidth - curWidth) / 2;
            startPos += curWidth;
            mTabEndPositions[i] = startPos;
        }
    }

    private void setTabBar() {
        // The tab bar is built only once; later styles only recolour the existing indicator and
        // strip.
        if (mTabStripContainer == null) {
            Context context = getContext();
            mTabStrip = new AODViewPagerTabStrip(context);
            // mModels must already be set by setAODData, so the data has to arrive before the
            // first style.
            int tagNum = mModels.length;
            for (int i = 0; i < tagNum; i++) {
                AODModel subModel = mModels[i];
                View button;
                AODModel tabModel = subModel.getTabModel();
                // A model without a tab model gets no tab, and tab i matches page i only while
                // every model has one.
                if (tabModel != null) {
                    button = tabModel.createView(null, tabModel.getViewKey(), null, context, null);
                    AODViewPagerTabButtonContainer buttonContainer = new AODViewPagerTabButtonContainer(context);
                    // The container keeps the page index that the tab strip's bubble action jumps
                    // to.
                    buttonContainer.setPosition(i);
                    tabModel.mapProperties(button, false);
                    tabModel.mapStyles(button);
                    buttonContainer.addView(button);
                    mTabStrip.addView(buttonContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            mTabIndicator = new AODTabIndicator(context);
            // The hierarchy is scroll container, then vertical layout, then tab strip above
            // indicator. The indicator scrolls with the tabs, so tab strip coordinates can be used
            // directly.
            AODViewPagerVerticalLinearLayout verticalLinearLayout = new AODViewPagerVerticalLinearLayout(context);
            verticalLinearLayout.addView(mTabStrip);
            verticalLinearLayout.addView(mTabIndicator);
            mTabStripContainer = new AODViewPagerStripScrollingContainer(context);
            mTabStripContainer.addView(verticalLinearLayout);
            addView(mTabStripContainer);
        }
    }

    private void setHamburgerMenu() {

        int tagNum = mModels.length;
        AODModel[] models = new AODModel[tagNum];
        for (int i = 0; i < tagNum; i++) {
            AODModel subModel = mModels[i];
            AODModel itemModel = subModel.getNavigationDrawerItemModel();
            // The drawer list has one entry per model, in page order, including null item models.
            models[i] = itemModel;
        }
        ((AODActivity) getContext()).createNavigationDrawerList(models);
    }

    private class AODViewPagerVerticalLinearLayout extends LinearLayout {
        public AODViewPagerVerticalLinearLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int childCount = getChildCount();
            int tabIndicatorHeight = AODStyleEngine.dpToPixel(TAB_INDICATOR_HEIGHT);
            int totalHeight = TAB_BAR_HEIGHT;
            int totalWidth = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child instanceof AODViewPagerTabStrip) {
                    int verticalMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    // The strip gets an unbounded width and exactly the bar height minus the
                    // indicator, for example 50dp - 5dp = 45dp.
                    int horizontalMeasureSpec = MeasureSpec.makeMeasureSpec(totalHeight - tabIndicatorHeight, MeasureSpec.EXACTLY);
                    child.measure(verticalMeasureSpec, horizontalMeasureSpec);
                    totalWidth += child.getMeasuredWidth();
                }
                if (child instanceof AODTabIndicator) {
                    // The indicator is sized from the strip's measured width, so it must come
                    // after the strip in child order.
                    int verticalMeasureSpec = MeasureSpec.makeMeasureSpec(mTabStrip.getMeasuredWidth(), MeasureSpec.EXACTLY);
                    int horizontalMeasureSpec = MeasureSpec.makeMeasureSpec(tabIndicatorHeight, MeasureSpec.EXACTLY);
                    child.measure(verticalMeasureSpec, horizontalMeasureSpec);
                }
            }
            int parentWidth = ((View) getParent()).getMeasuredWidth();
            // When the tabs are narrower than the scroll container, the layout widens to fill it,
            // so the white or tab-bar background covers the whole bar.
            if (totalWidth < parentWidth) {
                setMeasuredDimension(parentWidth, totalHeight);
            } else {
                setMeasuredDimension(totalWidth, totalHeight);
            }
        }
    }

    public class AODViewPagerTabStrip extends LinearLayout implements AODBubbleActionChainNode {

        private int mTabNum;

        public AODViewPagerTabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        public void setColor(int color) {
            // The parent layout and each tab container are recoloured too, so no white background
            // shows around the tabs.
            setBackgroundColor(color);
            ((View) getParent()).setBackgroundColor(color);
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setBackgroundColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each tab is capped at the root view width.
            int measureSpec = MeasureSpec.makeMeasureSpec(((AODActivity) getContext()).getRootView().getMeasuredWidth(), MeasureSpec.AT_MOST);
            int width = 0;
            // mTabNum is refreshed here before the children are measured, so the containers' even
            // split uses the current count.
            mTabNum = getChildCount();
            for (int i = 0; i < mTabNum; i++) {
                View child = getChildAt(i);
                child.measure(measureSpec, heightMeasureSpec);
                width += child.getMeasuredWidth();
            }
            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        }

        public void performBubbleAction(View sourceView, View caller, String message) {
            // The caller must be a tab button container; its stored index selects the page.
            int pageNum = ((AODViewPagerTabButtonContainer) caller).getPosition();
            mPager.setCurrentItem(pageNum);
        }

        public int getTabNum() {
            return mTabNum;
        }
    }

    private static class AODTabIndicator extends View {

        private Paint mPaint = new Paint();
        private int mLineStart;
        private int mLineEnd;

        public AODTabIndicator(Context context) {
            super(context);
            // Cyan is used until a style supplies a tab indicator colour.
            mPaint.setColor(Color.CYAN);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int autHeight = getHeight();
            int midHeight = autHeight / 2;
            // The stroke is as thick as the view and drawn along its middle, so the line fills the
            // full height.
            mPaint.setStrokeWidth(autHeight);
            canvas.drawLine(mLineStart, midHeight, mLineEnd, midHeight, mPaint);
        }

        public void updatePaintColor(int color) {
            mPaint.setColor(color);
        }

        public void updateLinePosition(int startPos, int endPos) {
            mLineStart = startPos;
            mLineEnd = endPos;
            invalidate();
        }
    }

    private class AODViewPagerTabButtonContainer extends FrameLayout implements AODBubbleActionChainNode {

        private int mPosition;

        public AODViewPagerTabButtonContainer(Context context) {
            super(context);
        }

        @Override
        public void performBubbleAction(View sourceView, View caller, String message) {
            AODViewUtil.performDefaultBubbleAction(sourceView, this, message, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mIsTabsEvenlyDistributed && mTabStrip.getTabNum() > 0) {
                // In evenly distributed mode each tab gets an exact share of the root view width,
                // for example 1080 / 4 = 270 px. Otherwise its content decides the width.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((AODActivity) getContext()).getRootView().getMeasuredWidth() / mTabStrip.getTabNum(), MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            }
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    private class AODViewPagerStripScrollingContainer extends HorizontalScrollView {

        private int mInitialPosition;

        public AODViewPagerStripScrollingContainer(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int finalHeight = TAB_BAR_HEIGHT;

            int hMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            int vMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
            View firstChild = getChildAt(0);
            // The height is fixed at the tab bar height whatever the parent asks for.
            setMeasuredDimension(finalWidth, finalHeight);
            if (firstChild != null) {
                firstChild.measure(hMeasureSpec, vMeasureSpec);
            }

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // This runs once after a state restore and scrolls the strip to the centre position
            // computed in the outer onMeasure. mInitialPosition is 0 unless setInitialPosition was
            // called.
            if (mIsRestore) {
                scrollTo(mTabCenterPositions[mInitialPosition], 0);
                mIsRestore = false;
            }
        }

        public void setInitialPosition(int initialPosition) {
            mInitialPosition = initialPosition;
        }
    }
}
