/*
 * Lays out recycler children at precomputed rectangles and scrolls along one axis.
 * AODGridTrackSizeCalculator builds the rectangle list from a compact template, and
 * onLayoutChildren takes that list lazily. Every layout or scroll pass detaches all views and adds
 * back those whose rectangle overlaps the viewport, shifted by the scroll offset. Scroll limits
 * are the farthest rectangle edge or the layout's measured size, whichever is larger, computed on
 * the first scroll or in notifyDataSetChanged. Near the bottom of a vertical list, the manager
 * asks the layout to load more.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;

import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Views.AODGridLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * {@link RecyclerView.LayoutManager} that responsible for rendering a list of {@link android.view.View} orientating
 * either vertically or horizontally.
 */
public class AODGridLayoutManager extends RecyclerView.LayoutManager {

    private WeakReference<AODGridLayout> mLayout;
    /**
     * Produces the rectangle list. It also receives a weak link back to this manager.
     */
    private AODGridTrackSizeCalculator mCalculator;
    /**
     * Number of rectangles read on each fill and limit search. The rectangle list must hold at
     * least this many.
     */
    private int mNumOfItem;
    private boolean mIsOrientationVertical = true;
    private int mVerticalScrollOffset = 0;
    private int mHorizontalScrollOffset = 0;
    /**
     * -1 marks a limit that has not been computed yet. The scroll methods compute it on first use.
     */
    private int mBottomLimit = -1;
    private int mRightLimit = -1;
    /**
     * One rectangle per item in content coordinates, before any scroll offset. It is null until
     * the first layout pass and again after recalculate.
     */
    private List<Rect> mRectList = null;
    /**
     * Positions placed by the last fill. The set is cleared and rebuilt on every pass.
     */
    private HashSet<Integer> mVisibleItems;

    public AODGridLayoutManager(WeakReference<AODGridLayout> layout, JSONArray compactTemplate, int numberOfItem, boolean isOrientationVertical) throws JSONException {
        super();
        mLayout = layout;
        mNumOfItem = numberOfItem;
        mIsOrientationVertical = isOrientationVertical;
        mVisibleItems = new HashSet<>();
        mCalculator = new AODGridTrackSizeCalculator(compactTemplate, mLayout, mNumOfItem, mIsOrientationVertical, new WeakReference<>(this));
    }

    public void recalculate(JSONArray compactTemplate) {
        // Clearing the list and the limits makes the next layout pass fetch rectangles from the
        // new calculator, and makes the next scroll recompute the limits.
        mRectList = null;
        mBottomLimit = -1;
        mRightLimit = -1;
        mCalculator = new AODGridTrackSizeCalculator(compactTemplate, mLayout, mNumOfItem, mIsOrientationVertical, new WeakReference<>(this));
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Rectangles are fetched only while the list is null. recalculate or setRectList replaces
        // them.
        if(mRectList == null) {
            mRectList = mCalculator.getRectangleList();
        }
        fillVisibleChildren(recycler);
    }

    @Override
    public boolean canScrollHorizontally() {
        return !mIsOrientationVertical;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if(mRightLimit == -1){
            findRightLimit();
        }
        int dxConsumed;
        // Clamps the move so the offset stays between 0 and the right limit minus the visible
        // width, and returns the distance actually moved. With offset 500, dx 200, width 400 and
        // limit 1000, only 100 is consumed and the offset becomes 600. With offset 100 and dx
        // -150, -100 is consumed and the offset becomes 0.
        if(mHorizontalScrollOffset + dx < 0) {
            dxConsumed = -mHorizontalScrollOffset;
            mHorizontalScrollOffset = 0;
        } else if(mHorizontalScrollOffset + dx + getHorizontalSpace() > mRightLimit) {
            dxConsumed = mRightLimit - mHorizontalScrollOffset - getHorizontalSpace();
            mHorizontalScrollOffset = mRightLimit - getHorizontalSpace();
        } else {
            dxConsumed = dx;
            mHorizontalScrollOffset += dx;
        }
        fillVisibleChildren(recycler);
        return dxConsumed;
    }

    @Override
    public boolean canScrollVertically() {
        return mIsOrientationVertical;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if(mBottomLimit == -1){
            findBottomLimit();
        }
        int dyConsumed;
        // Same clamping as the horizontal case, but against the bottom limit and the visible
        // height.
        if(mVerticalScrollOffset + dy < 0) {
            dyConsumed = -mVerticalScrollOffset;
            mVerticalScrollOffset = 0;
        } else if(mVerticalScrollOffset + dy + getVerticalSpace() > mBottomLimit) {
            dyConsumed = mBottomLimit - mVerticalScrollOffset - getVerticalSpace();
            mVerticalScrollOffset = mBottomLimit - getVerticalSpace();
        } else {
            dyConsumed = dy;
            mVerticalScrollOffset += dy;
        }
        // Once the already updated offset plus dy and the visible height come within 500 of the
        // bottom limit, the layout is flagged to load more items.
        if(mVerticalScrollOffset + dy + getVerticalSpace() + 500 > mBottomLimit) {
            mLayout.get().setNeedLoadMore(true);
        }
        fillVisibleChildren(recycler);
        return dyConsumed;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        // Scrolls by the gap between the target rectangle's edge plus offset and the current
        // offset. The vertical case also subtracts the parent's top guide length, so the parent
        // must provide one. The rectangle list must already be loaded.
        if(mIsOrientationVertical)
            mLayout.get().scrollBy(0, mRectList.get(position).top + offset - mVerticalScrollOffset -
                    ((AODLayoutTopGuideLengthProvider) mLayout.get().getParent()).getLayoutTopGuideLength());
        else
            mLayout.get().scrollBy(mRectList.get(position).left + offset - mHorizontalScrollOffset, 0);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        /* from android doc:
         * "Not setting this value or returning 0,
         * has the effect of disabling scrollbars."*/
        Display display = ((Activity)mLayout.get().getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        /* from android doc:
         * "Not setting this value or returning 0,
         * has the effect of disabling scrollbars."*/
        Display display = ((Activity)mLayout.get().getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mVerticalScrollOffset;
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mHorizontalScrollOffset;
    }

    /**
     * The range is -1 until the bottom limit is computed by a scroll or by notifyDataSetChanged.
     */
    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        /* from android doc:
         * "Not setting this value or returning 0,
         * has the effect of disabling scrollbars."*/
        return mBottomLimit;
    }

    /**
     * The range is -1 until the right limit is computed by a scroll or by notifyDataSetChanged.
     */
    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        /* from android doc:
         * "Not setting this value or returning 0,
         * has the effect of disabling scrollbars."*/
        return mRightLimit;
    }

    public int getVerticalScrollOffset() {
        return mVerticalScrollOffset;
    }

    public int getHorizontalScrollOffset() {
        return mHorizontalScrollOffset;
    }

    public void notifyDataSetChanged(){
        // The calculator gets the adapter's current model collection. The limits are then
        // recomputed right away from the rectangle list using the new count.
        mCalculator.notifyDataSetChanged(((AODGridLayoutAdapter) mLayout.get().getAdapter()).getCollectionData().getModelCollection());
        mNumOfItem = ((AODGridLayoutAdapter)mLayout.get().getAdapter()).getCollectionData().getNumberOfItem();
        findBottomLimit();
        findRightLimit();
    }

    public void setRectList(List<Rect> rectList) {
        mRectList = rectList;
    }

    public HashSet<Integer> getVisibleItems() {
        return mVisibleItems;
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    private int getHorizontalSpace() {
        return getWidth()- getPaddingLeft() - getPaddingRight();
    }

    private void fillVisibleChildren(RecyclerView.Recycler recycler) {
        // All attached views go to scrap first and only visible ones are taken back, so each pass
        // rebuilds the full set of children.
        detachAndScrapAttachedViews(recycler);
        mVisibleItems.clear();
        // Every item's rectangle is tested on each pass, not only those near the previously
        // visible items.
        for(int idx = 0; idx < mNumOfItem; idx++) {
            Rect rect = mRectList.get(idx);
            if (isVisible(rect)) {
                View view = recycler.getViewForPosition(idx);
                mVisibleItems.add(idx);
                addView(view);

                // Each child is measured to exactly its rectangle's size, then placed shifted by
                // the scroll offset on the scrolling axis only.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(rect.right - rect.left, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(rect.bottom - rect.top, View.MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);
                if(mIsOrientationVertical) {
                    layoutDecorated(view, rect.left, rect.top - mVerticalScrollOffset, rect.right, rect.bottom - mVerticalScrollOffset);
                } else {
                    layoutDecorated(view, rect.left - mHorizontalScrollOffset, rect.top, rect.right - mHorizontalScrollOffset, rect.bottom);
                }
            }
        }
    }

    private boolean isVisible(Rect rect) {
        // Overlap test in content coordinates: the rectangle must reach into the visible window on
        // both axes. The vertical window also includes the top padding.
        return rect.bottom >= mVerticalScrollOffset &&
                rect.top <= mVerticalScrollOffset + getVerticalSpace() + getPaddingTop() &&
                rect.right >= mHorizontalScrollOffset &&
                rect.left <= mHorizontalScrollOffset + getHorizontalSpace();
    }

    private void findBottomLimit(){
        int lastPosition = 0;
        for(int i = 0; i < mNumOfItem; i++){
            lastPosition = Math.max(lastPosition , mRectList.get(i).bottom);
        }
        // Takes the farthest bottom edge, or the layout's height if that is larger, minus the top
        // padding. Bottoms up to 1800 with a height of 1200 and padding 20 give 1780.
        mBottomLimit = Math.max(lastPosition, mLayout.get().getMeasuredHeight()) - getPaddingTop();
    }

    private void findRightLimit(){
        int rightPosition = 0;
        for(int i = 0; i < mNumOfItem; i++){
            rightPosition = Math.max(rightPosition, mRectList.get(i).right);
        }
        // Same method for the right edge, but no padding is taken off.
        mRightLimit = Math.max(rightPosition, mLayout.get().getMeasuredWidth());
    }
}
