/*
 * Wraps a ListView that loads its rows through the hosting AODActivity and asks for more rows as
 * the user nears the end of the list. setAODData must run first: it builds the AODListViewAdapter
 * from "items", or asks for a first batch when there are none. The activity's fetchMoreData
 * answers through onDataFetchingComplete, which merges the rows, stops any swipe-refresh spinner
 * and applies a scroll position saved by onRestoreInstanceState. The inner scroll listener asks
 * for the next batch. It shares its set of already-seen items with onLayout, so each newly visible
 * model is logged once to the metrics manager, when one exists.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODListViewAdapter;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODContentRefreshableView;
import com.obbevel.android.aodlib.Interfaces.AODDataFetchingApplicant;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * AODListView is an AODView which wraps up a standard ListView and keeps
 * fetching more data from its {@link AODActivity} as the user scrolls.
 * <p/>
 * When to fetch data is decided by the {@link InfiniteScrollListener#loadMore(int, int)}
 * method.
 *
 * @see {@link AODView}
 */
public class AODListView extends ListView implements AODView, AODTopPaddingForTitleBarImp,
    AODContentRefreshableView, AODBubbleActionChainNode, AODDataFetchingApplicant {

  private final static String LOG_TAG = AODListView.class.getSimpleName();
  /**
   * -1 means no restore is pending. A saved position is held here until onDataFetchingComplete, so
   * it is applied once the rows it points to have been loaded.
   */
  private int mRestoredScrollPosition = -1;
  private int[] mMargin;
  // rely on this ListView's parent to initialize the mTopLayoutGuide
  private int mTopLayoutGuide;
  private AODStyle.AODFrame mFrame;
  private AODStyle.AODBorder mBorder;
  private AODStyle.AODShadow mShadow;
  private AODViewState mViewState;
  private List<AODStyle> mRegisteredStyles;
  private AODStyle mCurrentStyle;
  /**
   * Sent with every fetchMoreData call. It is empty until setAODData or setDataKey sets it, and
   * resetData clears it again.
   */
  private String mDataKey = "";
  /**
   * Kept with its concrete type so onLayout can reach the listener's mVisibleItems set.
   */
  private InfiniteScrollListener mScrollListener;
  /**
   * When non-null, fetched items are written back into this model, and bubbled actions run against
   * it.
   */
  private AODModel mModel;


  public AODListView(Context context) {
    super(context);
    mViewState = new AODViewState();
    mRegisteredStyles = new ArrayList<>();
    // Uses the current row count as the fetch offset and ignores the page number. Nothing is
    // fetched unless the context is an AODActivity, and the request holds this view only through a
    // WeakReference.
    setMyOnScrollListener(new InfiniteScrollListener() {
      @Override
      public void loadMore(int page, final int totalItemsCount) {
        if (AODListView.this.getContext() instanceof AODActivity) {
          ((AODActivity) AODListView.this.getContext()).fetchMoreData(mDataKey, totalItemsCount,
              new WeakReference<View>(AODListView.this));
        }
      }
    });
    // Rows are drawn with no divider gap between them.
    setDividerHeight(0);
  }


  @Override
  public void setAODData(HashMap<String, Object> data) {
    boolean isIndexedArray;
    if (data.containsKey("model")) {
      mModel = (AODModel) data.get("model");
    }
    if (data.containsKey("dataKey")) {
      mDataKey = (String) data.get("dataKey");
    }
    AODCollectionData collectionData = new AODCollectionData(new WeakReference<View>(this), 0);
    Object items = data.get("items");
    Object indexedArray = data.get("indexedArray");
    isIndexedArray = indexedArray instanceof Boolean ? (boolean) indexedArray : false;
    // With no valid items the adapter starts empty, and refreshContent(true) asks the activity for
    // a first batch at offset -1.
    if (AODCollectionData.isDataValid(items)) {
      collectionData.mergeData(items, true, isIndexedArray);
    } else {
      refreshContent(true);
    }
    AODListViewAdapter adapter = new AODListViewAdapter(collectionData, mViewState);
    this.setAdapter(adapter);
    // AODNavigationDrawerList handles item taps through performBubbleAction
    if (this instanceof AODNavigationDrawerList) {
      return;
    }
    // Drawer lists return above and never get this listener.
    this.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SparseArray<AODModel> dataList = ((AODListViewAdapter) getAdapter()).getDataList();
        // Turns the list position into the sparse array's key. For example, with keys 0, 5 and 9,
        // position 1 gives key 5.
        int key = dataList.keyAt(position);
        AODModel model = dataList.get(key);
        // first let the model handle the click; if it has no action, the item view
        // (the AODListConvertViewFrame) bubbles it up
        boolean consumed = model.setClickAction(getContext(), AODListView.this);
        if (!consumed && view instanceof AODBubbleActionChainNode) {
          ((AODBubbleActionChainNode) view).performBubbleAction(view, view, null);
        }
        // The tap is logged whether or not the model consumed it, but only when a metrics manager
        // is set.
        if (AODModelService.getInstance(getContext()).getMetricsManager() != null) {
          AODModelService.getInstance(getContext()).getMetricsManager()
              .logAction(model, null);
        }
      }
    });
  }

  @Override
  public void setAODStyle(AODStyle style) {
    this.mFrame = style.getFrame();
    // The last argument tells the style engine whether this view has been attached to a window
    // before.
    AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
  }

  @Override
  public void onModelDataUpdated(HashMap<String, Object> data) {
    Object items = data.get("items");
    Object indexedArray = data.get("indexedArray");
    boolean isIndexedArray = indexedArray instanceof Boolean ? (boolean) indexedArray : false;
    if (items == null) {
      return;
    }
    onDataFetchingComplete(items, false, isIndexedArray);
  }

  @Override
  public AODStyle.AODFrame getAODFrame() {
    return mFrame;
  }

  @Override
  public void setAODFrame(AODStyle.AODFrame frame) {
    this.mFrame = frame;
  }

  @Override
  public int[] getMargin() {
    return mMargin;
  }

  @Override
  public void setMargin(int[] margin) {
    this.mMargin = margin;
  }

  @Override
  public AODStyle.AODShadow getAODShadow() {
    return mShadow;
  }

  @Override
  public void setAODShadow(AODStyle.AODShadow shadow) {
    this.mShadow = shadow;
  }

  @Override
  public AODStyle.AODBorder getAODBorder() {
    return mBorder;
  }

  @Override
  public void setAODBorder(AODStyle.AODBorder border) {
    this.mBorder = border;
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
    this.mViewState = viewState;
  }

  @Override
  public void registerStyleToAODView(AODStyle style) {
    AODStyleEngine.addStyle(this, style);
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
  public void setCurrentStyle(AODStyle style) {
    this.mCurrentStyle = style;
  }

  @Override
  public boolean setStylesIfCached() {
    return AODStyleEngine.setStylesIfCached(this);
  }

  @Override
  public void resetData() {
    this.mDataKey = "";
    this.mRestoredScrollPosition = -1;
    this.mModel = null;
  }

  @Override
  public void updateTopPaddingForTitleBar(String Action) {
    AODViewUtil.updateTopPaddingForTitleBar(this, Action);
  }

  @Override
  public void refreshContent(boolean isRefreshing) {
    if (this.getParent() instanceof AODSwipeRefreshLayout && isRefreshing) {
      ((AODSwipeRefreshLayout) this.getParent()).setRefreshing(true);
    }
    ((AODActivity) this.getContext()).fetchMoreData(mDataKey, -1, new WeakReference<>
        ((View) this));
  }

  @Override
  public void setSelectedItem(String key) {
    // do nothing here
  }

  @Override
  public void performBubbleAction(View sourceView, View caller, String value) {
    AODViewUtil.performDefaultBubbleAction(sourceView, this, value, mModel);
  }

  @Override
  public void onDataFetchingComplete(Object item, boolean reset, boolean isIndexedArray) {
    AODListViewAdapter adapter = (AODListViewAdapter) getAdapter();
    if (reset) {
      adapter.clearData();
    }
    if (AODCollectionData.isDataValid(item)) {
      adapter.getCollectionData().mergeData(item, true, isIndexedArray);
    }
    adapter.notifyDataSetChanged();
    if (mModel != null) {
      // The parent view's tag string is the key under which the model stores these items.
      mModel.updateModelItemsData(((View) getParent()).getTag().toString(), item);
    }
    if (this.getParent() instanceof AODSwipeRefreshLayout) {
      ((AODSwipeRefreshLayout) this.getParent()).setRefreshing(false);
    }
    if (mRestoredScrollPosition != -1) {
      // Puts the restored row just under the top padding, which includes the layout guide.
      setSelectionFromTop(mRestoredScrollPosition, getPaddingTop());
      mRestoredScrollPosition = -1;
    }
  }

  @Override
  public void setDataKey(String key) {
    this.mDataKey = key;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ViewParent parent = this.getParent();
    if (parent instanceof AODLayoutTopGuideLengthProvider) {
      // The guide length replaces the one added on the previous attach, so re-attaching does not
      // grow the top padding.
      int previousTopLayoutGuide = mTopLayoutGuide;
      mTopLayoutGuide = ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
      this.setPadding(this.getPaddingLeft(),
          this.getPaddingTop() - previousTopLayoutGuide + mTopLayoutGuide, this.getPaddingRight(),
          this.getPaddingBottom());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (mFrame == null) {
      this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
          MeasureSpec.getSize(heightMeasureSpec));
    } else {
      int[] size = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
      this.setMeasuredDimension(size[0], size[1]);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    int first = this.getFirstVisiblePosition();
    int last = this.getLastVisiblePosition();
    HashSet<AODModel> visibleItems = mScrollListener.mVisibleItems;
    for (int i = first; i <= last; i++) {
      AODModel cur = (AODModel) this.getAdapter().getItem(i);
      if (!visibleItems.contains(cur)) {
        if (AODModelService.getInstance(getContext()).getMetricsManager() != null) {
          AODModelService.getInstance(getContext()).getMetricsManager().logState(cur);
        }
        visibleItems.add(cur);
      }
    }
  }


  @Override
  protected void onDraw(Canvas canvas) {
    // Borders are drawn before the list content, so the rows paint over them.
    AODStyleEngine.drawMyBorders(this, canvas);
    super.onDraw(canvas);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("superState", super.onSaveInstanceState());
    // Only the first visible position is saved. onRestoreInstanceState keeps it until the next
    // data load.
    bundle.putInt("firstVisibleItem", this.getFirstVisiblePosition());
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // A plain Parcelable, not wrapped in a Bundle, is passed straight to the superclass.
    if (state instanceof Bundle) {
      Bundle bundle = ((Bundle) state);
      mRestoredScrollPosition = bundle.getInt("firstVisibleItem");
      state = bundle.getParcelable("superState");
    }
    super.onRestoreInstanceState(state);
  }

  private void setMyOnScrollListener(OnScrollListener listener) {
    this.setOnScrollListener(listener);
    // The cast assumes every listener passed in is an InfiniteScrollListener.
    mScrollListener = (InfiniteScrollListener) listener;
  }

  // the subclass of this class need to implement a loadMore method
  private abstract class InfiniteScrollListener implements OnScrollListener {

    /**
     * Starting in the loading state means an empty list triggers no fetch. The first onScroll that
     * sees more rows than mItemCount ends this initial load.
     */
    private boolean mIsLoading = true;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int mBufferItemCount = 5;
    // The current offset index of data you have loaded
    private int mCurrentPage = 0;
    // The total number of items in the dataset after the last load
    private int mItemCount = 0;
    /**
     * Models already counted as seen during the current touch scroll. onLayout adds to the same
     * set.
     */
    HashSet<AODModel> mVisibleItems = new HashSet<>();

    public InfiniteScrollListener() {
    }

    public InfiniteScrollListener(int bufferItemCount) {
      this.mBufferItemCount = bufferItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // When a drag starts, the rows already on screen are marked as seen, so they are not logged
      // again.
      if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
        int first = AODListView.this.getFirstVisiblePosition();
        int last = AODListView.this.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
          mVisibleItems.add((AODModel) AODListView.this.getAdapter().getItem(i));
        }
      } else if (scrollState == SCROLL_STATE_IDLE) {
        // When scrolling stops, any row on screen that is not yet in the set is logged. The set is
        // then emptied for the next gesture.
        int first = AODListView.this.getFirstVisiblePosition();
        int last = AODListView.this.getLastVisiblePosition();
        AODModel cur;
        for (int i = first; i <= last; i++) {
          cur = (AODModel) AODListView.this.getAdapter().getItem(i);
          if (!mVisibleItems.contains(cur)
              && AODModelService.getInstance(getContext()).getMetricsManager() != null) {
            AODModelService.getInstance(getContext()).getMetricsManager().logState(cur);
          }
        }
        mVisibleItems.clear();
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
      // Clear isLoading if data reset
      if (totalItemCount < mItemCount) {
        // The row count dropped, so the data was reset. Paging restarts, and the listener waits
        // for new rows only if the list is now empty.
        this.mItemCount = totalItemCount;
        this.mCurrentPage = 0;
        this.mIsLoading = (totalItemCount == 0);
      }

      // If it’s still loading, we check to see if the dataset count has
      // changed, if so we conclude it has finished loading and update the current page
      // number and total item count.
      if (mIsLoading && (totalItemCount > mItemCount)) {
        mIsLoading = false;
        mItemCount = totalItemCount;
        mCurrentPage++;
      }

      // If it isn’t currently loading, we check to see if we have breached
      // the bufferItemCount and need to reload more data.
      // If we do need to reload some more data, we execute onLoadMore to fetch the data.
      if (!mIsLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem +
          mBufferItemCount)) {
        loadMore(mCurrentPage + 1, totalItemCount);
        // Blocks further requests until onScroll sees the row count grow past mItemCount.
        mIsLoading = true;
      }
    }

    //Defines the process for actually loading more data based on page
    public abstract void loadMore(int page, int totalItemsCount);

  }
}
