package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutManager;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODStaggeredGridLayoutManager;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODContentRefreshableView;
import com.obbevel.android.aodlib.Interfaces.AODDataFetchingApplicant;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODScrollableView;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Adapted view to layout single column list, multi column list and grid layout
 * <ul>
 * <li>
 * Support {@link com.obbevel.android.aodlib.Interfaces.AODView} interface
 * <li>
 * Overriding from {@link RecyclerView}
 * <li>
 * Note: Custom made divider of single column list
 * </ul>
 */
public class AODGridLayout extends RecyclerView implements AODView, AODTopPaddingForTitleBarImp,
        AODContentRefreshableView, AODBubbleActionChainNode, AODDataFetchingApplicant, AODScrollableView {

    private static final String LOG_TAG = AODGridLayout.class.getSimpleName();
    private AODStyle mCurrentStyle;
    private RecyclerView.LayoutManager mManager;
    private boolean mIsRestore;
    /**
     * Units depend on the manager: pixel offsets for AODGridLayoutManager and
     * AODStaggeredGridLayoutManager, but the first visible item index for LinearLayoutManager.
     * onLayout restores each kind differently, so keep saver and restorer in step when adding a
     * manager type.
     */
    private int mSavedHorizontalScrollPosition;
    private int mSavedVerticalScrollPosition;
    private int mTopLayoutGuide;
    private VerticalSpaceItemDecoration mVerticalSpaceItemDecoration;
    private int[] mMargin;
    private boolean mModelUpdateDisabled;
    private int mLayoutType;
    private boolean mIsDynamicEnabled;
    private boolean mNeedLoadMore;
    private boolean mIsPaginationDisabled;
    private int mPreviousWidth;
    private String mDataKey = "";
    private boolean mNeedAutoPlaySelectedItemAfterLazingLoading;
    private Point mTouchStartPoint = new Point(0, 0);


    private AODGridLayoutOnScrollListener mScrollListener;
    private AODModel mModel;
    private int mNumberOfItem;

    private AODViewState mViewState = new AODViewState();
    private AODGridLayoutAdapter mAdapter;
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODStyle.AODFrame mFrame;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;

    /**
     * construction method
     * @param context current context
     */
    public AODGridLayout(Context context) {
        this(context, null);
    }

    /**
     * construction method
     * @param context current context
     * @param attrs AttributeSet
     */
    public AODGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * construction method
     * @param context current context
     * @param attrs AttributeSet
     * @param defStyle style of defination
     */
    public AODGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //disable over scroll drawing effect
        setOverScrollMode(OVER_SCROLL_NEVER);

        //Note: scroll listener to assist metrics logging
        setMyOnScrollListener(new AODGridLayoutOnScrollListener());

        // handle layout manager
        if(mManager == null){
            // mManager is always null in the constructor, so a new view always starts as a
            // vertical single column list.
            mManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            mLayoutType = AODGridLayoutAdapter.GridLayoutType.singleColumnList();
            setLayoutManager(mManager);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning false reports that no descendant took focus, so the list is not scrolled to
        // bring a focusable child into view.
        return false; //Prevent auto scroll to focused view by itself
    }

    /**
     * bind data to AODGridLayout
     * @param data memory data to bind, read from the keys "model", "dataKey", "forceReload",
     *             "items", "indexedArray" and "selectedItem"
     */
    @Override
    public void setAODData(HashMap<String, Object> data) {
        if(data.containsKey("model")){
            mModel = (AODModel) data.get("model");
        }
        if(data.containsKey("dataKey")){
            mDataKey = (String) data.get("dataKey");
        }

        //force reload
        boolean forceReload = false;
        if(data.containsKey("forceReload")) {
            // The value must be a Boolean; null would fail on unboxing.
            forceReload = (Boolean) data.get("forceReload");
        }

        AODCollectionData collectionData = new AODCollectionData(new WeakReference<>(this), 0);
        Object items = data.get("items");

        //Note: request data if empty initially
        //Note: Indexed array is for use when item index is needed, for example setting of selected item index
        Object indexedArray = data.get("indexedArray");
        boolean isIndexedArray = false;
        if(indexedArray instanceof Boolean) {
            isIndexedArray = (Boolean) indexedArray;
        }
        // When items are usable and no reload is forced, they are merged now. Otherwise a fetch is
        // started with the spinner, and its result later arrives through onDataFetchingComplete
        // into the adapter created below, which is empty for now.
        if(AODCollectionData.isDataValid(items) && !forceReload) {
            collectionData.mergeData(items, true, isIndexedArray);
        }else{
            refreshContent(true);
        }

        // adapter
        AODGridLayoutAdapter adapter = new AODGridLayoutAdapter(collectionData, mViewState);
        // A new adapter is built on every call, so items bound earlier are dropped unless they are
        // passed in again.
        setAdapter(adapter);
        mAdapter = adapter;

        // data config
        mNumberOfItem = collectionData.getNumberOfItem();
        collectionData.setDataKey(mDataKey);

        // set grid layout type
        mAdapter.setGridLayoutType(mLayoutType);
        mAdapter.setDynamic(mIsDynamicEnabled);

        // set current item if needed
        Object selIndex = data.get("selectedItem");
        if(selIndex instanceof String) {
            // The value must be a numeric String, or parseInt throws; other types are ignored.
            setCurrentItem(Integer.parseInt((String) selIndex));
        }
    }

    /**
     * set Style to AODGridLayout: frame, general styles, grid layout type ("list" or "grid"),
     * line spacing, column count, scroll indicators, pagination and over scroll glow
     * @param style style to apply
     */
    @Override
    public void setAODStyle(AODStyle style) {
        mFrame = style.getFrame();

        //apply general styles
        AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);

        if(style.getGridLayoutType() != null) {
            // The divider of an earlier single column style is taken off before the new layout.
            if (mVerticalSpaceItemDecoration != null) {
                removeItemDecoration(mVerticalSpaceItemDecoration);
                mVerticalSpaceItemDecoration = null;
            }
            if (style.getGridLayoutType().equals("list")) { //only applied for list based Grid layout

                int columnNumber = style.getmColumnCount();
                int verticalSpace = AODStyleEngine.dpToPixel(style.getLineSpacing());
                int horizontalSpace = AODStyleEngine.dpToPixel(style.getLineSpacing()); //line spacing is used for the column spacing as well
                //set layout manager
                if(columnNumber == 1) { //single column
                    mManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    mLayoutType = AODGridLayoutAdapter.GridLayoutType.singleColumnList();

                    //add divider
                    if(verticalSpace != 0) {
                        mVerticalSpaceItemDecoration = new VerticalSpaceItemDecoration(verticalSpace);
                        addItemDecoration(mVerticalSpaceItemDecoration);
                    }
                }else{ //multi column
                    mLayoutType = AODGridLayoutAdapter.GridLayoutType.multiColumnList();
                    mManager = new AODStaggeredGridLayoutManager(AODGridLayout.this, AODStaggeredGridLayoutManager.Orientation.VERTICAL, columnNumber, verticalSpace, horizontalSpace);
                }

                //replace layout manager
                setLayoutManager(mManager);

            }else if (style.getGridLayoutType().equals("grid")) {
                mLayoutType = AODGridLayoutAdapter.GridLayoutType.gridLayout();
                // An existing grid manager is kept and only recalculated. A new one receives the
                // mNumberOfItem from the last setAODData, which is 0 if the style comes first.
                if(mManager instanceof AODGridLayoutManager) {
                    ((AODGridLayoutManager) mManager).recalculate(style.getGridTemplates());
                }else {
                    try {
                        mManager = new AODGridLayoutManager(new WeakReference<AODGridLayout>(AODGridLayout.this), style.getGridTemplates(), mNumberOfItem, style.canScrollVertically());

                        //replace layout manager
                        setLayoutManager(mManager);
                    } catch (JSONException e) {
                        // On failure mManager keeps its previous value; if that is null, the
                        // fallback below installs a single column list.
                        Log.e(LOG_TAG, "grid templates not setup correctly: " + style.toString(), e);
                    }
                }
            }
        }
        // Also covers styles with no grid layout type and a manager nulled by resetData.
        if(mManager == null){
            mManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            mLayoutType = AODGridLayoutAdapter.GridLayoutType.singleColumnList();
            setLayoutManager(mManager);
        }
        //if adapter is ready, share the dynamic effects to it
        mIsDynamicEnabled = style.isDynamicAnimation();
        // With no adapter yet, data is requested through the hosting AODActivity, so the context
        // must be one. The index -1 matches refreshContent, whereas load-more passes the current
        // item count.
        if(mAdapter != null) {
            mAdapter.setDynamic(mIsDynamicEnabled);
            mAdapter.setGridLayoutType(mLayoutType);
        }else{ //fetch data if adapter is not set up yet
            ((AODActivity) getContext()).fetchMoreData(mDataKey, -1, new WeakReference<View>(this));
        }

        //set scroll indicator
        setHorizontalScrollBarEnabled(style.isHorizontalScrollIndicatorEnabled());
        setVerticalScrollBarEnabled(style.isVerticalScrollIndicatorEnabled());

        mIsPaginationDisabled = style.isPaginationDisabled();

        // over scroll mode - flag set up
        if(style.isOverScrollGlowEnabled()) {
            // Glow can only be switched on here. A style without it leaves the current mode
            // unchanged, which is OVER_SCROLL_NEVER from the constructor unless an earlier style
            // enabled it.
            setOverScrollMode(OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {

        Object items = data.get("items");
        Object indexedArray = data.get("indexedArray");
        boolean isIndexedArray;
        if(indexedArray instanceof Boolean) {
            isIndexedArray = (Boolean) indexedArray;
        }else {
            isIndexedArray = false;
        }

        //compose model data into onDataFetchingComplete format
        if(items != null) {
            // A single model contributes its data, while a model array is passed as it is. Other
            // types and null are ignored, and existing items are never cleared on this path.
            if (items instanceof AODModel) {
                onDataFetchingComplete(((AODModel) items).getData(), false, isIndexedArray);
            } else if (items instanceof AODModel[]) {
                onDataFetchingComplete(items, false, isIndexedArray);
            }
        }

    }

    /**
     * @see #setAODFrame(AODStyle.AODFrame)
     * @return {@link com.obbevel.android.aodlib.Helpers.AODStyle.AODFrame}
     */
    @Override
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    /**
     * sets the frame required by Interface {@link AODView}.
     * @param frame frame of the view
     */
    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {
        this.mFrame = frame;
    }

    /** @return the margin array*/
    @Override
    public int[] getMargin() {
        return mMargin;
    }

    /** sets the margin array*/
    @Override
    public void setMargin(int[] margin) {
        this.mMargin = margin;
    }

    /** @return the view's shadow settings*/
    @Override
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }
    /** set the view's shadow settings */
    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        this.mShadow = shadow;
    }

    /** @return the view's border settings */
    @Override
    public AODStyle.AODBorder getAODBorder() {
        return mBorder;
    }
    /** sets the view's border settings */
    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        this.mBorder = border;
    }

    /**
     * registe corresponsing style to AODView
     * @param style
     * add register styles, to participate in the style engine
     */
    @Override
    public void registerStyleToAODView(AODStyle style) {
        AODStyleEngine.addStyle(this, style);
    }

    /** @return a list of registered styles*/
    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        return mRegisteredStyles;
    }

    /**
     * @see #restoreAODViewState(AODViewState)
     * @return {@link AODViewState}
     */
    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    /**
     * @see #getAODViewState()
     * @return instance of {@link AODViewState}
     */
    @Override
    public AODViewState saveAODViewState() {
        return mViewState;
    }

    /**
     * @see #saveAODViewState()
     */
    @Override
    public void restoreAODViewState(AODViewState viewState) {
        mViewState = viewState;
    }

    /** @return the valid Style object resolved by {@link AODStyleEngine}*/
    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    /**
     * For caching control purpose {@link AODStyleEngine}
     * @see #setAODStyle(AODStyle)
     * @return the most recent styles applied to this AODView
     */
    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    /**
     * For caching control purpose {@link AODStyleEngine}
     * @see #setAODStyle(AODStyle)
     * @param style
     */
    @Override
    public void setCurrentStyle(AODStyle style) {
        this.mCurrentStyle = style;
    }

    /**
     * Applies cached styles through {@link AODStyleEngine#setStylesIfCached}.
     * @see #setAODStyle(AODStyle)
     * @return true if success, false otherwise
     */
    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }

    /** Reset object default data, in order to support the long life-time of this object*/
    @Override
    public void resetData(){
        // getAdapter() still returns the old adapter until setAODData installs a new one. The
        // nulled manager makes the next setAODStyle build or fall back to a fresh one.
        mModel = null;
        mNumberOfItem = 0;
        mSavedVerticalScrollPosition = 0;
        mSavedHorizontalScrollPosition = 0;
        mDataKey = "";
        mAdapter = null;
        mManager = null;
    }

    /**
     * Once the data fetching is complete, proceed with the the merging of data
     * and perform required actions for re-render. Will notify the model about the
     * data updates through {@link AODModel#updateModelItemsData(String, Object)}, if a
     * valid model is assigned.
     * @param items The data fetched based on the request
     * @param needClearCurrentData true if original data needed to be cleared before inserting the new data
     */
    @Override
    public void onDataFetchingComplete(Object items, boolean needClearCurrentData, boolean isIndexedArray) {
        // Requires setAODData to have installed an AODGridLayoutAdapter first, since clearData and
        // getCollectionData are called on it directly.
        AODGridLayoutAdapter adapter = (AODGridLayoutAdapter) getAdapter();
        //reset the data to empty if needed
        if(needClearCurrentData) {
            adapter.clearData();
        }

        //merge data and notify adapter
        if(AODCollectionData.isDataValid(items)) {
            // Invalid items skip only the merge; the steps below still run, so the adapter and the
            // manager are notified (a cleared grid shows no cells) and the refresh spinner stops.
            adapter.getCollectionData().mergeData(items, true, isIndexedArray);
        }
        adapter.notifyDataSetChanged();


        //update the model items data unless model updates are disabled
        if(mModel != null && !mModelUpdateDisabled) {
            // Requires the parent to be a View with a non-null tag, because its string form is the
            // key the model stores the items under. This runs even when items failed isDataValid,
            // so the model receives whatever was fetched.
            mModel.updateModelItemsData(((View) getParent()).getTag().toString(), items);
        }

        //notify grid layout manager manually
        if(mManager instanceof AODGridLayoutManager) {
            ((AODGridLayoutManager) mManager).notifyDataSetChanged();
        }

        //all view sizes of the staggered grid layout need to be invalidated
        if(mManager instanceof AODStaggeredGridLayoutManager) {
           ((AODStaggeredGridLayoutManager) mManager).setViewSizeInvalidated(true);
        }

        //stop swipe refresh layout
        if(getParent() instanceof AODSwipeRefreshLayout) {
            ((AODSwipeRefreshLayout) getParent()).setRefreshing(false);
        }
    }

    @Override
    public void setSelectedItem(String index) {
        setCurrentItem(Integer.parseInt(index));
        //auto play the selected item once, if requested
        if(mNeedAutoPlaySelectedItemAfterLazingLoading) {
            // The overlay is the grandparent. The flag is cleared whether or not an overlay was
            // found, so auto play is attempted at most once per request.
            if(getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof AODVideoOverlayLayout) {
                ((AODVideoOverlayLayout) getParent().getParent()).autoPlaySelectedItem();
            }
            mNeedAutoPlaySelectedItemAfterLazingLoading = false;
        }
    }

    @Override
    public void setDataKey(String key) {
        mDataKey = key;
    }

    /** Refresh the content of AODBaseView by fetching the data again.*/
    @Override
    public void refreshContent(boolean showSpinner){

        //change swipeRefreshLayout status
        if(getParent() instanceof AODSwipeRefreshLayout && showSpinner) {
            ((AODSwipeRefreshLayout) getParent()).setRefreshing(true);
        }
        ((AODActivity) getContext()).fetchMoreData(mDataKey, -1, new WeakReference<View>(AODGridLayout.this));
    }

    /** Restore the saved scroll position on next layout*/
    @Override
    public void restoreScrollPosition(){
        mIsRestore = true;
    }

    /**
     * Update the top padding for the title bar.
     * @param update New top padding needs to be applied
     */
    @Override
    public void updateTopPaddingForTitleBar(String update) {
        AODViewUtil.updateTopPaddingForTitleBar(this, update);
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, mModel);
    }

    // methods for all other uses

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        //set up padding top when running under andvanced layout
        if (parent instanceof AODLayoutTopGuideLengthProvider){
            // The guide length replaces the one added on the previous attach, so re-attaching does
            // not grow the top padding.
            int previousTopLayoutGuide = mTopLayoutGuide;
            mTopLayoutGuide = ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
            setPadding(getPaddingLeft(), getPaddingTop() - previousTopLayoutGuide + mTopLayoutGuide, getPaddingRight(), getPaddingBottom());
        }
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec){

        //recalculate column sizes when the width changed
        if(mManager instanceof AODGridLayoutManager) {
            // Cells are recalculated only when the width in the spec changes. getCurrentStyle()
            // must be non-null whenever AODGridLayoutManager is in use.
            int curWidth = MeasureSpec.getSize(widthSpec);
            if(curWidth != mPreviousWidth){
                mPreviousWidth = curWidth;
                //recalculate dimension of each cell
                ((AODGridLayoutManager) mManager).recalculate(getCurrentStyle().getGridTemplates());
            }
        }
        //measure children for list based managers
        if(mManager instanceof LinearLayoutManager || mManager instanceof StaggeredGridLayoutManager) {
            // AODGridLayoutManager never goes through super.onMeasure; its size comes only from
            // the setMeasuredDimension calls below.
            super.onMeasure(widthSpec, heightSpec);
        }
        //reset layout size and update track space
        if(mManager instanceof AODStaggeredGridLayoutManager) {
            super.onMeasure(widthSpec, heightSpec);
            ((AODStaggeredGridLayoutManager) mManager).updateTrackSpace();
        }

        //For fix size, set the layout bounds according to given style
        if (mFrame == null){
            // Without a frame the spec sizes are taken as they are, whatever the content: an
            // AT_MOST width of 1080 measures as 1080.
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
        }else {
            // Any size super.onMeasure set is overwritten by this result.
            int[] fixSizes = AODStyleEngine.measureSizeForView(this, widthSpec, heightSpec);
            setMeasuredDimension(fixSizes[0], fixSizes[1]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //scroll of Restoring, according to manager
        if(mIsRestore) {
            // Grid and staggered managers replay a pixel offset with scrollBy; the linear manager
            // jumps to the saved item index. The flag is cleared so this happens on one layout
            // pass only.
            if(mManager instanceof AODGridLayoutManager){
                scrollBy(mSavedHorizontalScrollPosition, mSavedVerticalScrollPosition);
            }
            if(mManager instanceof AODStaggeredGridLayoutManager){
                scrollBy(mSavedHorizontalScrollPosition, mSavedVerticalScrollPosition);
            }
            if(mManager instanceof LinearLayoutManager) {
                mManager.scrollToPosition(mSavedVerticalScrollPosition);
            }
            mIsRestore = false;
        }

        //scroller to assist logging - for initial visible items
        //identified visible indexes
        HashSet<Integer> visibleItemIndexSet;
        if (mManager instanceof AODGridLayoutManager) {
            visibleItemIndexSet = ((AODGridLayoutManager) getLayoutManager()).getVisibleItems();
        }else if(mManager instanceof AODStaggeredGridLayoutManager){
            visibleItemIndexSet = ((AODStaggeredGridLayoutManager) getLayoutManager()).getVisibleItems();
        }else{
            visibleItemIndexSet = new HashSet<>();
        }
        // Logs items visible on the first layout, which no scroll event has reported yet. Models
        // already in mVisibleItems are skipped so one item is not logged twice.
        // LinearLayoutManager gives an empty set here, so lists are logged only through the scroll
        // listener.
        for(Integer i : visibleItemIndexSet) {
            //try add visible items
            AODModel cur = (AODModel) ((AODGridLayoutAdapter) getAdapter()).getItem(i);
            if(mScrollListener != null && !mScrollListener.mVisibleItems.contains(cur)) {
                if (AODModelService.getInstance(getContext()).getMetricsManager() != null) {
                    AODModelService.getInstance(getContext()).getMetricsManager().logState(cur);
                }
                mScrollListener.mVisibleItems.add(cur);
            }
        }
    }

    @Override
    public void onDraw(Canvas c){
        // Borders are drawn before super.onDraw, so item decorations and children are painted over
        // them.
        AODStyleEngine.drawMyBorders(this, c);
        super.onDraw(c);
    }

    /** Handling the nested grid layout touch interception*/
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction() is not masked, so pointer-down and pointer-up events of a second finger
        // match no case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // save touch start point
                mTouchStartPoint.x = (int)ev.getX();
                mTouchStartPoint.y = (int)ev.getY();
                //Note: for a horizontally scrollable grid, prevent the parent from intercepting
                if( !(getParent() == null || !(mManager instanceof AODGridLayoutManager) || !mManager.canScrollHorizontally()) ) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Allow the parent to intercept again, when finished
            if( !(getParent() == null) ) {
                // Any finished or cancelled gesture gives interception back, even if it was never
                // taken away.
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                float currentY = ev.getY();
                float diffX = Math.abs(currentX - mTouchStartPoint.x);
                float diffY = Math.abs(currentY - mTouchStartPoint.y);
                // more Y than X, to scroll vertically
                if(diffX < diffY && !(getParent() == null || !(mManager instanceof AODGridLayoutManager) || !mManager.canScrollHorizontally())) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The super state is nested under "superState" so that onRestoreInstanceState can unwrap
        // it before handing it to RecyclerView.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        int verticalOffset = 0;
        int horizontalOffset = 0;
        if (mManager instanceof AODGridLayoutManager) {
            verticalOffset = ((AODGridLayoutManager) mManager).getVerticalScrollOffset();
            horizontalOffset = ((AODGridLayoutManager) mManager).getHorizontalScrollOffset();
        }
        // For a list the first visible position is saved under both keys. If a manager matches
        // more than one of these types, the last matching check decides the values.
        if(mManager instanceof LinearLayoutManager) {
            verticalOffset = ((LinearLayoutManager) mManager).findFirstVisibleItemPosition();
            horizontalOffset = verticalOffset;
        }
        if(mManager instanceof AODStaggeredGridLayoutManager) {
            verticalOffset = ((AODStaggeredGridLayoutManager) mManager).getVerticalScrollOffset();
            horizontalOffset = ((AODStaggeredGridLayoutManager) mManager).getHorizontalScrollOffset();
        }
        bundle.putInt("verticalOffset", verticalOffset);
        bundle.putInt("horizontalOffset", horizontalOffset);
        if(mAdapter != null) {
            bundle.putInt("currentSelectedItem", mAdapter.getCurrentItem());
        }
        bundle.putBoolean("modelUpdateDisabled", mModelUpdateDisabled);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mSavedVerticalScrollPosition = bundle.getInt("verticalOffset");
            mSavedHorizontalScrollPosition = bundle.getInt("horizontalOffset");
            // Bundle.getInt returns 0 when the key is missing, so index 0 is requested; it takes
            // effect only if an adapter already exists.
            setCurrentItem(bundle.getInt("currentSelectedItem"));
            mModelUpdateDisabled = bundle.getBoolean("modelUpdateDisabled");
            // The saved offsets are applied on the next onLayout.
            mIsRestore = true;
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * view style changer
     * @param index index of item
     * @return true if the current item was set
     */
    public boolean setCurrentItem(int index) {

        // Selection styling is applied only when the adapter accepts the index; false is returned
        // when there is no adapter.
        boolean success = false;
        if(mAdapter != null){
            success = mAdapter.setCurrentItem(index);
            if(success) {
                setSelectedStyleToItem(index);
            }
        }
        return success;
    }

    /**
     * get index of current item
     * @return int
     */
    public int getCurrentItem() {
        // Returns 0 when no adapter exists, which cannot be told apart from a selection of index
        // 0.
        return mAdapter == null ? 0 : mAdapter.getCurrentItem();
    }

    public void scrollToItem(int itemIndex) {
        // Negative indexes are ignored. Each known manager type is checked on its own, and other
        // managers do nothing.
        if (itemIndex >= 0) {
            if (mManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mManager).scrollToPositionWithOffset(itemIndex, 0);
            }
            if (mManager instanceof AODStaggeredGridLayoutManager) {
                ((AODStaggeredGridLayoutManager) mManager).scrollToPositionWithOffset(itemIndex, 0);
            }
            if (mManager instanceof AODGridLayoutManager) {
                ((AODGridLayoutManager) mManager).scrollToPositionWithOffset(itemIndex, 0);
            }
        }
    }

    /** Used by Staggered grid layout only*/
    public void cellViewSizeInvalidated(View view){
        if(mManager instanceof AODStaggeredGridLayoutManager) {
            ((AODStaggeredGridLayoutManager) mManager).onViewSizeInvalidated(view);
        }
    }

    public String getDataKey() {
        return mDataKey;
    }

    public void setNeedLoadMore(boolean needLoadMore) {
        this.mNeedLoadMore = needLoadMore;
    }

    public void setNeedAutoPlaySelectedItemAfterLazingLoading(boolean value) {
        this.mNeedAutoPlaySelectedItemAfterLazingLoading = value;
        // Model updates are disabled whatever value is passed. Only a restored saved state can
        // turn them back on.
        this.mModelUpdateDisabled = true; //disable model updates
    }

    // set the selected state to the item at index, and the default state to all other visible items
    private void setSelectedStyleToItem(int index) {
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            // Every attached child must be an AODGridConvertViewFrame, or the cast throws. Only
            // children currently attached are restyled.
            AODGridLayoutAdapter.AODGridConvertViewFrame curParent = (AODGridLayoutAdapter.AODGridConvertViewFrame) getChildAt(i);
            View cur = curParent.getChildAt(0);
            if (cur instanceof AODView) {
                if (curParent.getItemIndex() == index) {
                    ((AODView) cur).getAODViewState().setButtonState((AODView) cur, AODViewState.ButtonState.SELECTED);
                } else {
                    ((AODView) cur).getAODViewState().setButtonState((AODView) cur, AODViewState.ButtonState.DEFAULT);
                }
            }
        }
    }

    private void setMyOnScrollListener(RecyclerView.OnScrollListener l) {
        addOnScrollListener(l);
        // The listener must be an AODGridLayoutOnScrollListener, or this cast throws.
        mScrollListener = (AODGridLayoutOnScrollListener) l; //assign value
    }

    /**
     * Arms and triggers pagination and logs newly visible items to the metrics manager between
     * drag start and idle.
     */
    private class AODGridLayoutOnScrollListener extends RecyclerView.OnScrollListener {

        private int mVisibleItemCount;
        private int mTotalItemCount;
        private int mPastVisibleItems;
        private int mLastPastVisibleItem = 0;
        /**
         * Models already seen in the current scroll. onLayout also adds to it, so items logged on
         * first layout are not logged again at the end of a scroll.
         */
        private HashSet<AODModel> mVisibleItems = new HashSet<>();

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            //check for scroll down
            if (dy > 0) {

                //Note: check manager type to load more item
                if (mManager instanceof LinearLayoutManager) {
                    // Pagination end check for lists only. For example 5 visible children, first
                    // visible 15 and 20 items in total gives 20 >= 20, so a fetch is armed unless
                    // pagination is disabled. Other managers must arm it through setNeedLoadMore.
                    mVisibleItemCount = mManager.getChildCount();
                    mTotalItemCount = mManager.getItemCount();
                    mPastVisibleItems = ((LinearLayoutManager) mManager).findFirstVisibleItemPosition();

                    //if end reached
                    if ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount) {
                        mNeedLoadMore = !mIsPaginationDisabled;
                    }
                }

                // mLastPastVisibleItem stops repeated fetches while the first visible position
                // stays the same during one fling. A total of 0 always allows the fetch, so an
                // empty list can still request its first page.
                if (mNeedLoadMore
                        && ((getContext() instanceof AODActivity && mLastPastVisibleItem != mPastVisibleItems) || mTotalItemCount == 0)) {

                    //add flag to prevent duplicated call before loading data
                    mLastPastVisibleItem = mPastVisibleItems;

                    ((AODActivity) getContext()).fetchMoreData(mDataKey, getAdapter().getItemCount(), new WeakReference<View>(AODGridLayout.this));

                    // Disarm until the end is reached again or setNeedLoadMore is called, so each
                    // arming gives at most one fetch.
                    mNeedLoadMore = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // At drag start the models already on screen are remembered without logging, so the
            // idle pass below logs only items that scrolled into view.
            if (newState == SCROLL_STATE_DRAGGING) { //scroll started

                //check visible items
                HashSet<Integer> visibleItemIndexSet = new HashSet<>();
                if (mManager instanceof AODGridLayoutManager) {
                    visibleItemIndexSet = ((AODGridLayoutManager) mManager).getVisibleItems();
                }else if(mManager instanceof AODStaggeredGridLayoutManager){
                    visibleItemIndexSet = ((AODStaggeredGridLayoutManager) mManager).getVisibleItems();
                }else if(mManager instanceof LinearLayoutManager) {
                    int firstIndex = ((LinearLayoutManager) mManager).findFirstVisibleItemPosition();
                    int lastIndex = ((LinearLayoutManager) mManager).findLastVisibleItemPosition();
                    for(int i = firstIndex; i <= lastIndex; i++) {
                        visibleItemIndexSet.add(i);
                    }
                }
                for(Integer i : visibleItemIndexSet) {
                    //try add visible items
                    if(i != -1) {
                        mVisibleItems.add((AODModel) ((AODGridLayoutAdapter) getAdapter()).getItem(i));
                    }
                }
            } else if (newState == SCROLL_STATE_IDLE) { //scroll stopped

                //check visible items
                HashSet<Integer> visibleItemIndexSet = new HashSet<>();

                //update scrolling position for this change
                if (mManager instanceof AODStaggeredGridLayoutManager) {
                    mSavedVerticalScrollPosition = ((AODStaggeredGridLayoutManager) mManager).getVerticalScrollOffset();
                    mSavedHorizontalScrollPosition = ((AODStaggeredGridLayoutManager) mManager).getHorizontalScrollOffset();
                    visibleItemIndexSet = ((AODStaggeredGridLayoutManager) mManager).getVisibleItems();
                }
                if (mManager instanceof AODGridLayoutManager) {
                    mSavedVerticalScrollPosition = ((AODGridLayoutManager) mManager).getVerticalScrollOffset();
                    mSavedHorizontalScrollPosition = ((AODGridLayoutManager) mManager).getHorizontalScrollOffset();
                    visibleItemIndexSet = ((AODGridLayoutManager) getLayoutManager()).getVisibleItems();
                }
                if(mManager instanceof LinearLayoutManager){
                    // Stores an item index, not pixels, to match the scrollToPosition call used
                    // for LinearLayoutManager in onLayout.
                    mSavedVerticalScrollPosition = ((LinearLayoutManager) mManager).findFirstVisibleItemPosition();
                    int firstIndex = ((LinearLayoutManager) mManager).findFirstVisibleItemPosition();
                    int lastIndex = ((LinearLayoutManager) mManager).findLastVisibleItemPosition();
                    for(int i = firstIndex; i <= lastIndex; i++) {
                        visibleItemIndexSet.add(i);
                    }
                }

                for (Integer i : visibleItemIndexSet) {
                    //try check visible items
                    if (i != -1) {
                        AODModel cur = (AODModel) ((AODGridLayoutAdapter) getAdapter()).getItem(i);
                        if (!mVisibleItems.contains(cur) && AODModelService.getInstance(getContext()).getMetricsManager() != null) {
                            AODModelService.getInstance(getContext()).getMetricsManager().logState(cur);
                        }
                    }
                }
                // Cleared after each scroll so that the next drag starts a fresh comparison.
                mVisibleItems.clear();
            }
        }
    }

    /**
     * Single columned list divider
     */
    private static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so the gap also follows the last item and there is
            // none above the first.
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

}
