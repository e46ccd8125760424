/*
 * Lays out RecyclerView children as a vertically scrolling staggered grid, putting each item in
 * whichever column currently ends highest so that columns of unequal item heights pack tightly.
 * fillChildren drives every pass: it gives each adapter position a Rect once, caches it in
 * mTrackRecorder and mLocationMap, and lays out only the views whose Rects fall near the viewport,
 * shifted by mVerticalScrollOffset. Item heights start as a 320 px guess, and a measured size
 * reported through onViewSizeInvalidated makes the next pass rebuild every placement from
 * mViewSizeMap. updateTrackSpace must run after the RecyclerView is measured, because the column
 * width comes from it.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AODStaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    private RecyclerView mRecyclerView;

    /**
     * Only VERTICAL makes fillChildren place children; HORIZONTAL changes the reported scroll axis
     * and the branches in the track helpers.
     */
    public static enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public AODStaggeredGridLayoutManager(RecyclerView recyclerView, int trackNum) {
        this(recyclerView, Orientation.VERTICAL, trackNum);
    }

    public AODStaggeredGridLayoutManager(RecyclerView recyclerView, Orientation orientation, int trackNum) {
        this(recyclerView, orientation, trackNum, 0, 0);
    }

    /**
     * trackNum is the column count and must be at least 1, because updateTrackSpace divides by it.
     * The separator spaces are pixel gaps between rows and between columns. The track lists are
     * built here, so the column count stays fixed for this manager's life.
     */
    public AODStaggeredGridLayoutManager(RecyclerView recyclerView, Orientation orientation, int trackNum, int rowSeparatorSpace, int columnSeparatorSpace) {
        mRecyclerView = recyclerView;
        mTrackNum = trackNum;
        mOrientation = orientation;
        mRowSeparatorSpace = rowSeparatorSpace;
        mColumnSeparatorSpace = columnSeparatorSpace;
        initializeTrackRecorder();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fillChildren(recycler);
    }

    /**
     * Runs only while the last scroll was not upward (mScrollState is not -1). It stores the
     * view's measured size under its adapter position and sets the flag that makes the next
     * fillChildren discard all placements and re-place every item from the stored sizes.
     */
    public void onViewSizeInvalidated(View view) {
        if (mScrollState != -1) {
            mViewSizeInvalidated = true;
            int index = mRecyclerView.getChildAdapterPosition(view);
            if (index != RecyclerView.NO_POSITION) {
                mViewSizeMap.put(index, new VSize(view.getMeasuredWidth(), view.getMeasuredHeight()));
            }
        }
    }

    /**
     * Splits the RecyclerView width, minus the gaps between columns, evenly across the columns.
     * For example, a width of 1000 with 3 columns and a column gap of 20 gives (1000 - 40) / 3 =
     * 320.
     */
    public void updateTrackSpace() {
        int trackLength = 0;
        if (mOrientation == Orientation.VERTICAL) {
            trackLength = mRecyclerView.getMeasuredWidth() - (mColumnSeparatorSpace * (mTrackNum - 1));
        } else {
            trackLength = mRecyclerView.getMeasuredHeight() - (mRowSeparatorSpace * (mTrackNum - 1));
        }

        mTrackSpace = trackLength / mTrackNum;
        // Tells the next fillChildren to clear the recycler's cached views, which were measured at
        // the old column width.
        mTrackSpaceInvalidated = true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == Orientation.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == Orientation.VERTICAL;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only the idle state is recorded here; scrollVerticallyBy sets the dragging and -1
        // values.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            mScrollState = RecyclerView.SCROLL_STATE_IDLE;
        }
    }

    /**
     * Clamps the scroll so the offset stays between 0 and mBottomLimit minus the visible height,
     * and returns the distance actually moved so RecyclerView can stop at the edges.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int diffDy = dy;
        // The bottom limit is computed lazily on the first scroll after a reset and reused until
        // fillChildren resets it to -1.
        if (mBottomLimit == -1) {
            findBottomLimit();
        }

        // For example, with an offset of 100 and a dy of -150, the result is diffDy = -100 and the
        // offset becomes 0. With a limit of 3000, a visible height of 1000, an offset of 1900 and
        // a dy of 200, the result is diffDy = 100 and the offset becomes 2000.
        if (mVerticalScrollOffset + dy < 0) {
            diffDy = -mVerticalScrollOffset;
            mVerticalScrollOffset = 0;
        } else if (mVerticalScrollOffset + dy + getVerticalSpace() > mBottomLimit) {
            diffDy = mBottomLimit - mVerticalScrollOffset - getVerticalSpace();
            mVerticalScrollOffset = mBottomLimit - getVerticalSpace();
        } else {
            mVerticalScrollOffset += dy;
        }

        // Asks the grid to load more items once the viewport, pushed by dy, comes within 500 px of
        // the bottom limit. This needs the RecyclerView to be an AODGridLayout.
        if (mVerticalScrollOffset + dy + getVerticalSpace() + 500 > mBottomLimit) {
            ((AODGridLayout) mRecyclerView).setNeedLoadMore(true);
        }

        fillChildren(recycler);

        // Scrolling down lets newly laid out views measure their own height; scrolling up sets -1,
        // which keeps the cached heights and ignores size reports so that items above the viewport
        // do not shift.
        if (dy > 0) {
            mScrollState = RecyclerView.SCROLL_STATE_DRAGGING;
        } else if (dy < 0) {
            mScrollState = -1;
        }
        return diffDy;
    }

    /**
     * Does nothing for a position that has not been placed yet. Otherwise it scrolls so that the
     * item's top plus extraOffset sits just below the top guide length given by the parent, which
     * must implement AODLayoutTopGuideLengthProvider.
     */
    public void scrollToPositionWithOffset(int position, int extraOffset) {
        if (mLocationMap.get(position) == null) {
            return;
        }
        Location itemLocation = mLocationMap.get(position);
        Rect itemRect = mTrackRecorder[itemLocation.columnIndex].get(itemLocation.rowIndex);

        int offset = itemRect.top + extraOffset;
        mRecyclerView.scrollBy(0, offset - mVerticalScrollOffset - ((AODLayoutTopGuideLengthProvider) mRecyclerView.getParent()).getLayoutTopGuideLength());
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // Reports the full display height as the extent, so the RecyclerView's context must be an
        // Activity.
        Display display = ((Activity) mRecyclerView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mVerticalScrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Stays -1 until scrollVerticallyBy has computed the limit.
        return mBottomLimit;
    }

    public void setViewSizeInvalidated(boolean viewSizeInvalidated) {
        this.mViewSizeInvalidated = viewSizeInvalidated;
    }

    public int getVerticalScrollOffset() {
        return mVerticalScrollOffset;
    }

    public int getHorizontalScrollOffset() {
        return mHorizontalScrollOffset;
    }

    /**
     * Returns the live set, which fillChildren clears and refills on each pass.
     */
    public HashSet<Integer> getVisibleItems() {
        return mVisibleItems;
    }

    /**
     * Replaces every column with an empty list, which drops all placements.
     */
    private void initializeTrackRecorder() {
        mTrackRecorder = new ArrayList[mTrackNum];
        for (int i = 0; i < mTrackNum; i++) {
            mTrackRecorder[i] = new ArrayList<Rect>();
        }
    }

    /**
     * Scraps all views and then walks every adapter position in order. Walking in order matters
     * because each new item goes into the column that is shortest at that moment, so placement
     * depends on every earlier item.
     */
    private void fillChildren(RecyclerView.Recycler recycler) {
        if (mTrackSpaceInvalidated) {
            // Cached views carry measurements made at the old column width, so they are dropped
            // after updateTrackSpace runs.
            recycler.clear();
            mTrackSpaceInvalidated = false;
        }

        detachAndScrapAttachedViews(recycler);
        mVisibleItems.clear();
        if (mOrientation == Orientation.VERTICAL) {
            int numOfItems = mRecyclerView.getAdapter().getItemCount();
            // A size change can alter a column's height, so every Rect after it could move. All
            // placements and both limits are reset so that the loop below re-places every item
            // from mViewSizeMap.
            if (mViewSizeInvalidated) {
                initializeTrackRecorder();
                mLocationMap.clear();
                mBottomLimit = -1;
                mRightLimit = -1;
                mViewSizeInvalidated = false;
            }

            for (int i = 0; i < numOfItems; i++) {
                Rect rect;
                if (mLocationMap.get(i) == null) {
                    // An item with no known size is placed at a 320 px guess, and that guess is
                    // stored so that later rebuilds keep it until a real size is reported.
                    if (mViewSizeMap.get(i) == null) {
                        rect = assignRectToTrack(mTrackSpace, 320, i, getShortestTrack());
                        if (mOrientation == Orientation.VERTICAL) {
                            mViewSizeMap.put(i, new VSize(mTrackSpace, 320));
                        }

                    } else {
                        rect = assignRectToTrack(mTrackSpace, mViewSizeMap.get(i).height, i, getShortestTrack());
                    }
                } else {
                    // An already placed item reuses its Rect, looked up by column and by index
                    // within that column.
                    rect = mTrackRecorder[mLocationMap.get(i).columnIndex].get(mLocationMap.get(i).rowIndex);
                }

                // Only items between 1000 px above the viewport and its bottom get a view, which
                // keeps views just above the screen attached.
                if (needsLayout(rect)) {
                    View view = recycler.getViewForPosition(i);
                    addView(view);

                    if (isVisible(rect)) {
                        mVisibleItems.add(i);
                    }

                    // Width is always the column width. Height is left free while scrolling down
                    // or idle so the view reports its natural height, and pinned to the cached
                    // Rect while scrolling up.
                    if (mScrollState >= 0) {
                        view.measure(View.MeasureSpec.makeMeasureSpec(mTrackSpace, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    } else {
                        view.measure(View.MeasureSpec.makeMeasureSpec(mTrackSpace, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rect.bottom - rect.top, View.MeasureSpec.EXACTLY));
                    }

                    // Rects are kept in content coordinates, and subtracting the scroll offset
                    // turns them into screen positions.
                    layoutDecorated(view, rect.left, rect.top - mVerticalScrollOffset, rect.right, rect.bottom - mVerticalScrollOffset);
                    // A mismatch between the placed and measured size requests another layout,
                    // during which the view can report its real size through
                    // onViewSizeInvalidated.
                    if (rect.bottom - rect.top != view.getMeasuredHeight() || rect.right - rect.left != view.getMeasuredWidth()) {
                        view.requestLayout();
                    }
                }
            }
        }
    }

    private boolean isVisible(Rect rect) {
        return rect.bottom >= mVerticalScrollOffset && rect.top <= getVerticalSpace() + mVerticalScrollOffset + getPaddingTop() && rect.right >= mHorizontalScrollOffset && rect.left <= getHorizontalSpace() + mHorizontalScrollOffset;
    }

    /**
     * Matches isVisible except for the extra 1000 px margin above the viewport.
     */
    private boolean needsLayout(Rect rect) {
        return rect.bottom >= mVerticalScrollOffset - 1000 && rect.top <= getVerticalSpace() + mVerticalScrollOffset + getPaddingTop() && rect.right >= mHorizontalScrollOffset && rect.left <= getHorizontalSpace() + mHorizontalScrollOffset;
    }

    /**
     * Appends a Rect to the given column and records where it sits. In vertical mode the width
     * argument is ignored and the column width is used instead.
     */
    private Rect assignRectToTrack(int width, int height, int index, int minTrackIndex) {
        Rect rect = new Rect();
        if (mOrientation == Orientation.VERTICAL) {
            // The Location's row is the item's index within its column and its column is the track
            // index, which is how fillChildren and scrollToPositionWithOffset read it back.
            mLocationMap.put(index, new Location(mTrackRecorder[minTrackIndex].size(), minTrackIndex));
            if (mTrackRecorder[minTrackIndex].size() == 0) {
                rect.top = mRecyclerView.getPaddingTop();
            } else {
                rect.top = mTrackRecorder[minTrackIndex].get(mTrackRecorder[minTrackIndex].size() - 1).bottom + mRowSeparatorSpace;
            }

            rect.bottom = rect.top + height;
            // For example, column 2 with a column width of 320 and a gap of 20 gives left = 640 +
            // 40 = 680 and right = 1000.
            rect.left = mTrackSpace * minTrackIndex + mColumnSeparatorSpace * minTrackIndex;
            rect.right = rect.left + mTrackSpace;
        } else {
            mLocationMap.put(index, new Location(minTrackIndex, mTrackRecorder[minTrackIndex].size()));
            if (mTrackRecorder[minTrackIndex].size() == 0) {
                rect.left = mRecyclerView.getPaddingLeft();
            } else {
                rect.left = mTrackRecorder[minTrackIndex].get(mTrackRecorder[minTrackIndex].size() - 1).right + mColumnSeparatorSpace;
            }

            rect.right = rect.left + width;
            rect.top = mTrackSpace * minTrackIndex + mRowSeparatorSpace * minTrackIndex;
            rect.bottom = rect.top + mTrackSpace;
        }

        mTrackRecorder[minTrackIndex].add(rect);

        return rect;
    }

    /**
     * Compares the bottom of each column's last Rect against the bottom of the current minimum,
     * counting empty columns as 0. Ties keep the lower index, so column bottoms of 500, 300 and
     * 300 pick column 1.
     */
    private int getShortestTrack() {
        int minTrackIndex = 0;
        if (mOrientation == Orientation.VERTICAL) {
            for (int i = 1; i < mTrackRecorder.length; i++) {
                int leftTrackLength = mTrackRecorder[minTrackIndex].size() == 0 ? 0 : mTrackRecorder[minTrackIndex].get(mTrackRecorder[minTrackIndex].size() - 1).bottom;
                int rightTrackLength = mTrackRecorder[i].size() == 0 ? 0 : mTrackRecorder[i].get(mTrackRecorder[i].size() - 1).bottom;
                if (leftTrackLength > rightTrackLength) {
                    minTrackIndex = i;
                }
            }
        } else {
            for (int i = 1; i < mTrackRecorder.length; i++) {
                int upperTrackLength = mTrackRecorder[minTrackIndex].size() == 0 ? 0 : mTrackRecorder[minTrackIndex].get(mTrackRecorder[minTrackIndex].size() - 1).right;
                int bottomTrackLength = mTrackRecorder[i].size() == 0 ? 0 : mTrackRecorder[i].get(mTrackRecorder[i].size() - 1).right;
                if (upperTrackLength > bottomTrackLength) {
                    minTrackIndex = i;
                }
            }
        }

        return minTrackIndex;
    }

    /**
     * Mirrors getShortestTrack, but on ties it keeps the lower index among the longest columns.
     */
    private int getLongestTrack() {
        int maxTrackIndex = 0;
        if (mOrientation == Orientation.VERTICAL) {
            for (int i = 1; i < mTrackRecorder.length; i++) {
                int leftTrackLength = mTrackRecorder[maxTrackIndex].size() == 0 ? 0 : mTrackRecorder[maxTrackIndex].get(mTrackRecorder[maxTrackIndex].size() - 1).bottom;
                int rightTrackLength = mTrackRecorder[i].size() == 0 ? 0 : mTrackRecorder[i].get(mTrackRecorder[i].size() - 1).bottom;
                if (leftTrackLength < rightTrackLength) {
                    maxTrackIndex = i;
                }
            }
        } else {
            for (int i = 1; i < mTrackRecorder.length; i++) {
                int upperTrackLength = mTrackRecorder[maxTrackIndex].size() == 0 ? 0 : mTrackRecorder[maxTrackIndex].get(mTrackRecorder[maxTrackIndex].size() - 1).right;
                int bottomTrackLength = mTrackRecorder[i].size() == 0 ? 0 : mTrackRecorder[i].get(mTrackRecorder[i].size() - 1).right;
                if (upperTrackLength < bottomTrackLength) {
                    maxTrackIndex = i;
                }
            }
        }

        return maxTrackIndex;
    }

    /**
     * The limit is at least the RecyclerView height. An empty longest track, as in an empty grid,
     * counts as length 0.
     */
    private void findBottomLimit() {
        ArrayList<Rect> track = mTrackRecorder[getLongestTrack()];
        mBottomLimit = Math.max(track.size() == 0 ? 0 : track.get(track.size() - 1).bottom, mRecyclerView.getMeasuredHeight());
    }

    private void findRightLimit() {
        ArrayList<Rect> track = mTrackRecorder[getLongestTrack()];
        mRightLimit = Math.max(track.size() == 0 ? 0 : track.get(track.size() - 1).right, mRecyclerView.getMeasuredWidth());
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    private int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }


    /**
     * One list per column, holding that column's Rects from top to bottom in content coordinates.
     */
    private ArrayList<Rect>[] mTrackRecorder;
    private Orientation mOrientation;
    private int mVerticalScrollOffset;
    private int mHorizontalScrollOffset;
    private int mTrackNum;
    private int mTrackSpace;
    /**
     * Holds idle, dragging, or -1 after an upward scroll. fillChildren and onViewSizeInvalidated
     * branch on it.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private int mRowSeparatorSpace, mColumnSeparatorSpace;
    /**
     * Maps an adapter position to where its Rect sits in mTrackRecorder. Cleared whenever
     * placements are rebuilt.
     */
    private HashMap<Integer, Location> mLocationMap = new HashMap<Integer, Location>();
    /**
     * Maps an adapter position to its last known size. It survives rebuilds, so re-placement uses
     * real heights where they are known.
     */
    private HashMap<Integer, VSize> mViewSizeMap = new HashMap<Integer, VSize>();
    private HashSet<Integer> mVisibleItems = new HashSet<Integer>();
    /**
     * -1 means the limit has not been computed yet.
     */
    private int mBottomLimit = -1;
    private int mRightLimit = -1;
    private boolean mViewSizeInvalidated = false;
    private boolean mTrackSpaceInvalidated = false;

    static class Location {
        private int rowIndex;
        private int columnIndex;

        public Location(int rowIndex, int columnIndex) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
        }
    }

    static class VSize {
        private int width;
        private int height;

        public VSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
