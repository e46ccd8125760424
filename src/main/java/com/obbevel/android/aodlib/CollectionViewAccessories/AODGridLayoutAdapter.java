/*
 * Binds a sparse collection of models to recycler item views, where each item is a model-created
 * view wrapped in an AODGridConvertViewFrame that holds a weak link back to the adapter. Positions
 * are turned into model keys through the sparse array's key order. The collection data's current
 * item decides which bound view is shown as selected. The frame reads the adapter's grid layout
 * type to pick its measuring rules, and uses the adapter's index and data to answer model queries
 * from bubbled actions. setGridLayoutType should be called before views are created, because the
 * frame reads the type in its constructor.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODDynamicExpandableView;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODGridLayout;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for data binding to the mapping properties and styles to an AOD view.
 * There are 3 type of layout defined in {@link GridLayoutType}.
 */
public class AODGridLayoutAdapter extends RecyclerView.Adapter {
    private final static String LOG_TAG = AODGridLayoutAdapter.class.getSimpleName();
    private AODCollectionData mCollectionData;
    private boolean mIsDynamic;
    /**
     * Holds one of the GridLayoutType values. It starts at 0, which is the single column list,
     * until setGridLayoutType is called.
     */
    private int mGridLayoutType;
    /**
     * Parent view state that keeps one child state per item index; restoreAODViewStateForItem
     * reads and fills it.
     */
    private AODViewState mViewState;

    /**
     * Layout kinds that are compared against mGridLayoutType. The constants are private, so
     * outside code reaches them only through these methods.
     */
    public static class GridLayoutType {
        private static final int SINGLE_COLUMN_LIST = 0;
        private static final int MULTI_COLUMN_LIST = 1;
        private static final int AOD_GRID_LAYOUT = 2;

        public static int singleColumnList() {
            return SINGLE_COLUMN_LIST;
        }

        public static int multiColumnList() {
            return MULTI_COLUMN_LIST;
        }

        public static int gridLayout() {
            return AOD_GRID_LAYOUT;
        }
    }

    private static class AODGridLayoutViewHolder extends RecyclerView.ViewHolder {
        public AODGridLayoutViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Recycler item wrapper around one AOD child view. It mirrors press and selection onto that
     * child, measures itself according to the grid layout type, and answers item and collection
     * queries through the adapter.
     */
    public static class AODGridConvertViewFrame extends FrameLayout implements AODDynamicExpandableView, AODBubbleActionChainNode {
        private boolean mIsDynamic;
        private int mPreviousWidth;
        private int mPreviousHeight;
        private WeakReference<AODGridLayoutAdapter> mAdapterRef; //Avoid circular dependency
        /**
         * Adapter position stored by the last onBindViewHolder. It is an index into the sparse
         * array's key order, not a model key.
         */
        private int mItemIndex;

        public AODGridConvertViewFrame(Context context, WeakReference<AODGridLayoutAdapter> adapterRef) {
            super(context);
            mAdapterRef = adapterRef;
            // The type is read once here, so list rows stretch to the parent's width only if the
            // adapter's type was already single column when the view holder was created.
            if (adapterRef.get().mGridLayoutType == GridLayoutType.singleColumnList()) {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Pressing shows the highlighted state and releasing returns to default, but a
            // selected child is left untouched in both cases so the current item stays marked.
            if(pressed) {
                View childView = this.getChildAt(0);
                if(childView instanceof AODView && (((AODView) this.getChildAt(0)).getAODViewState().getButtonState() != AODViewState.ButtonState.SELECTED)){
                    setState(AODViewState.ButtonState.HIGHLIGHTED);
                }
            } else {
                View childView = this.getChildAt(0);
                if(childView instanceof AODView && (((AODView) this.getChildAt(0)).getAODViewState().getButtonState() != AODViewState.ButtonState.SELECTED)){
                    setState(AODViewState.ButtonState.DEFAULT);
                }
            }
        }

        /**
         * Only the first child is changed. The style update is scheduled after the state change so
         * the styles see the new button state.
         */
        public void setState(final AODViewState.ButtonState state){
            View childView = getChildAt(0);
            if(childView instanceof AODView){
                ((AODView) childView).getAODViewState().setButtonState(((AODView)childView), state);
                AODStyleEngine.scheduleStyleUpdate(((AODView)childView));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // List types measure height without a limit unless it is already exact, so rows grow
            // to fit their content. The grid type forces both sides to exactly the sizes passed
            // in.
            if (mAdapterRef.get().mGridLayoutType == GridLayoutType.singleColumnList() || mAdapterRef.get().mGridLayoutType == GridLayoutType.multiColumnList()) {
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }
            } else {
                super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
            }
            // The size recorded in onLayout is compared with the new measure, and any change
            // requests a new layout. After resetCalculatedSize both saved values are 0, so any
            // non-zero measure after a bind asks for layout again.
            if ((getMeasuredWidth() != mPreviousWidth) || getMeasuredHeight() != mPreviousHeight) {
                requestLayout();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The position from the last bind is compared with the adapter's current item. A
            // selected child is moved to default here without scheduling a style update.
            View childView = getChildAt(0);

            //If the view is recycled but not repopulated, make sure the selectness is reset.
            if (mItemIndex != mAdapterRef.get().getCurrentItem() && childView instanceof AODView &&
                    ((AODView) childView).getAODViewState().getButtonState() == AODViewState.ButtonState.SELECTED) {
                ((AODView) childView).getAODViewState().setButtonState(((AODView) childView), AODViewState.ButtonState.DEFAULT);
            }
            super.onLayout(changed, left, top, right, bottom);
            // This saved size is what onMeasure compares against on the next pass.
            mPreviousWidth = right - left;
            mPreviousHeight = bottom - top;
        }

        @Override
        public void requestLayout() {
            // Only multi-column lists inside an AODGridLayout report the size change to the
            // parent, and they do it before the normal layout request.
            if (mAdapterRef != null && mAdapterRef.get().mGridLayoutType == GridLayoutType.multiColumnList() && getParent() instanceof AODGridLayout) {
                ((AODGridLayout) getParent()).cellViewSizeInvalidated(this);
            }
            super.requestLayout();
        }

        @Override
        public void setDynamic(boolean isDynamic) {
            mIsDynamic = isDynamic;
        }

        @Override
        public boolean isDynamic() {
            return mIsDynamic;
        }

        @Override
        public AODModel[] getModelArray() {
            // The array length is the collection's item count. Slot i holds the model stored under
            // key i, or null when nothing is stored there.
            AODModel[] modelArray = new AODModel[mAdapterRef.get().mCollectionData.getNumberOfItem()];
            for (int i = 0; i < mAdapterRef.get().mCollectionData.getNumberOfItem(); ++i) {
                if (mAdapterRef.get().mCollectionData.getModelCollection().get(i) != null) {
                    modelArray[i] = mAdapterRef.get().mCollectionData.getModelCollection().get(i);
                } else {
                    modelArray[i] = null;
                }
            }
            return modelArray;
        }

        @Override
        public AODModel getItemModel() {
            AODModel model;
            // mItemIndex is turned into the model key at that index of the sparse array before the
            // lookup, the same way getItem does it.
            int key = mAdapterRef.get().mCollectionData.getModelCollection().keyAt(mItemIndex);
            model = mAdapterRef.get().mCollectionData.getModelCollection().get(key);
            if (model == null) {
                model = null;
            }
            return model;
        }

        @Override
        public int getItemIndex() {
            // Returns the model key, not the adapter position. With keys 0, 5 and 9 and mItemIndex
            // 1, the result is 5.
            return mAdapterRef.get().mCollectionData.getModelCollection().keyAt(mItemIndex);
        }

        @Override
        public AODCollectionData getCollectionData() {
            return mAdapterRef.get().mCollectionData;
        }

        @Override
        public String getDataKey() {
            // The parent must be an AODGridLayout, or the cast throws.
            return ((AODGridLayout) getParent()).getDataKey();
        }

        @Override
        public String getViewKey() {
            // The key comes from the child view's tag, so that child must carry a tag.
            return getChildAt(0).getTag().toString();
        }

        @Override
        public void performBubbleAction(View sourceView, View caller, String bubbledSubtypes) {
            // The position comes from the parent recycler and is mapped to a model key through the
            // data list's key order. When there is no data list, the frame falls back to its own
            // click listener.
            AODGridLayout parent = (AODGridLayout) this.getParent();
            AODGridLayoutAdapter adapterRef = (AODGridLayoutAdapter) parent.getAdapter();
            int position = parent.getChildAdapterPosition(this);
            if (adapterRef.getDataList() != null) {
                int key = adapterRef.getDataList().keyAt(position);
                AODModel model = adapterRef.getDataList().get(key);
                model.setClickAction(getContext(), sourceView);
            } else {
                performClick();
            }
        }

        public void setItemIndex(int itemIndex) {
            mItemIndex = itemIndex;
        }

        @Override
        public String getGridLayoutViewKey() {
            // The key is read from the tag of the grid layout's parent view.
            return ((View) getParent().getParent()).getTag().toString();
        }

        /**
         * Zeroing the saved size makes the next measure differ from it and request layout, so
         * rebound content is measured fresh.
         */
        public void resetCalculatedSize() {
            mPreviousHeight = 0;
            mPreviousWidth = 0;
        }

        /**
         * Called from the adapter's onViewRecycled before the holder goes back to the pool.
         */
        public void onViewRecycled() {
            AODViewUtil.releaseHoldingMemory(this);
        }
    }

    public AODGridLayoutAdapter(AODCollectionData collectionData, AODViewState viewState) {
        super();
        mCollectionData = collectionData;
        mViewState = viewState;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View gridLayoutViewHolderFrame;
        // type is the value returned by getItemViewType. The collection data maps it back to the
        // view type name used to build the child.
        String viewType = mCollectionData.getViewType(type);
        AODModel tempModel = new AODModel(AODModelService.getInstance(parent.getContext()));
        gridLayoutViewHolderFrame = tempModel.createView(null, viewType, null, parent.getContext(), null);
        // The frame holds the adapter weakly and reads mGridLayoutType in its constructor.
        AODGridConvertViewFrame parentLayout = new AODGridConvertViewFrame(parent.getContext(), new WeakReference<>(this));
        // Each frame gets its own click listener, which selects the item and runs its model's
        // click action.
        parentLayout.setOnClickListener(new AODGridLayoutOnClickListener());
        parentLayout.addView(gridLayoutViewHolderFrame);
        parentLayout.setTag("gridLayoutViewHolderFrame");
        return new AODGridLayoutViewHolder(parentLayout);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        AODModel model = (AODModel) getItem(position);
        // The frame's first child is the model-created view, and every step below works on it.
        View gridLayoutViewHolderFrame = ((AODGridConvertViewFrame) holder.itemView).getChildAt(0);

        if (gridLayoutViewHolderFrame instanceof AODView) {
            // Old data is cleared before the new model's properties are mapped, so values from the
            // previous item do not carry over.
            AODViewUtil.resetDataDefaultMethod(gridLayoutViewHolderFrame);
        }

        //Forget the previous size so the new content is remeasured.
        ((AODGridConvertViewFrame) holder.itemView).resetCalculatedSize();

        model.mapProperties(gridLayoutViewHolderFrame, false);

        if (gridLayoutViewHolderFrame instanceof AODView) {
            // Button state is set before mapStyles so the styles applied next match whether this
            // position is the current item.
            if (position == getCurrentItem())
                ((AODView) gridLayoutViewHolderFrame).getAODViewState().setButtonState(((AODView) gridLayoutViewHolderFrame), AODViewState.ButtonState.SELECTED);
            else {
                ((AODView) gridLayoutViewHolderFrame).getAODViewState().setButtonState(((AODView) gridLayoutViewHolderFrame), AODViewState.ButtonState.DEFAULT);
            }
        }
        model.mapStyles(gridLayoutViewHolderFrame);

        if (gridLayoutViewHolderFrame instanceof AODView  && ((AODView) gridLayoutViewHolderFrame).getMargin() != null) {
            int[] margins = ((AODView) gridLayoutViewHolderFrame).getMargin();
            // setPadding takes left, top, right and bottom, so the margin array is read as top,
            // left, bottom, right. For example, margins {4, 8, 12, 16} give left 8, top 4, right
            // 16 and bottom 12, shown as padding on the frame.
            holder.itemView.setPadding(margins[1], margins[0], margins[3], margins[2]);
        }

        ((AODGridConvertViewFrame) holder.itemView).setDynamic(mIsDynamic);

        ((AODGridConvertViewFrame) holder.itemView).setItemIndex(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the collection data's item count.
        return mCollectionData.getNumberOfItem();
    }

    public Object getItem(int position) {
        // position is an index into the sparse array's ascending key order. With keys 0, 5 and 9,
        // position 2 reads the model under key 9.
        int key = mCollectionData.getModelCollection().keyAt(position);
        return mCollectionData.getModelCollection().get(key);
    }

    @Override
    public int getItemViewType(int position) {
        int key = mCollectionData.getModelCollection().keyAt(position);
        // The view type is looked up by model key, so it follows the model rather than the
        // position.
        return mCollectionData.getItemViewType(key);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ((AODGridConvertViewFrame)holder.itemView).onViewRecycled();
        // The frame releases its held memory before the base class handles the recycle.
        super.onViewRecycled(holder);
    }

    public void clearData() {
        mCollectionData.clearModels();
    }

    public SparseArray<AODModel> getDataList() {
        return mCollectionData.getModelCollection();
    }

    public void setGridLayoutType(int gridLayoutType) {
        mGridLayoutType = gridLayoutType;
    }

    public AODCollectionData getCollectionData() {
        return mCollectionData;
    }

    public void setDynamic(boolean isDynamic) {
        mIsDynamic = isDynamic;
    }

    public boolean setCurrentItem(int itemIndex) {
        // Returns false when there is no collection data. Otherwise the collection data makes the
        // change and reports whether it took.
        return mCollectionData != null && mCollectionData.setCurrentItem(itemIndex);
    }

    public int getCurrentItem() {
        // With no collection data, position 0 counts as current, so onBindViewHolder would mark it
        // selected.
        return mCollectionData == null ? 0 : mCollectionData.getCurrentItem();
    }

    /**
     * Restore data for child views.  As long as the adapter has the same number of items as before and the
     * items are of the same type, a child view with that index will be given a {@link AODViewState} that
     * it was holding previously.
     */
    private void restoreAODViewStateForItem(View itemView, int idx) {
        // Looks up the state kept for this index, and creates and registers an empty one when none
        // exists, so each index keeps the same state object across rebinds. Only AOD views receive
        // it.
        AODViewState childState = mViewState.getChildState(idx);
        if (childState == null) {
            childState = new AODViewState();
            mViewState.addChildState(idx, childState);
        }

        if (itemView instanceof AODView) {
            AODView aodItemView = (AODView) itemView;
            aodItemView.restoreAODViewState(childState);
        }
    }
}
