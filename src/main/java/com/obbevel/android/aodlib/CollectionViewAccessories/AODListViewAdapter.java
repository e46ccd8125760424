/*
 * Feeds a ListView from an AODCollectionData, whose SparseArray of models is read by position
 * through keyAt. Each row is an AODListConvertViewFrame that wraps the single cell view its model
 * created. A recycled row is reset and mapped again, and the saved state for its position is
 * restored. The frame turns press changes into button states and forwards bubble actions together
 * with the model of the row it now shows.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;

public class AODListViewAdapter extends BaseAdapter {

    /**
     * Holds exactly one child, the cell view at index 0, which setState and getView reach with
     * getChildAt(0).
     */
    public class AODListConvertViewFrame extends FrameLayout implements AODBubbleActionChainNode {

        private int mPreviousWidth;
        private int mPreviousHeight;
        private int mIndexInList;

        public AODListConvertViewFrame(Context context) {
            super(context);
        }

        /**
         * Pressed maps to HIGHLIGHTED and released maps to DEFAULT, so the cell's style follows
         * the touch.
         */
        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            if (pressed) {
                setState(AODViewState.ButtonState.HIGHLIGHTED);
            } else {
                setState(AODViewState.ButtonState.DEFAULT);
            }
        }

        public void setState(AODViewState.ButtonState state) {
            View cellView = getChildAt(0);
            if (cellView instanceof AODView) {
                ((AODView) cellView).getAODViewState().setButtonState((AODView) cellView, state);
                // A style update is scheduled after the state change so the new button state is
                // reflected in the cell's styles.
                AODStyleEngine.scheduleStyleUpdate((AODView) cellView);
            }
        }
        public void setIndex(int position) {
            mIndexInList = position;
        }

        public int getIndex() {
            return mIndexInList;
        }

        /**
         * The model is found through mIndexInList, so getView must set the index on every bind, or
         * a recycled frame would act for its previous row.
         */
        @Override
        public void performBubbleAction(View sourceView, View caller, String message) {
            int key = mCollectionData.getModelCollection().keyAt(mIndexInList);
            AODViewUtil.performDefaultBubbleAction(sourceView, this, message, mCollectionData.getModelCollection().get(key));
        }

        /**
         * When the height is not exact, the frame is measured with an unspecified height so the
         * cell decides its own height. If the measured size differs from the size recorded at the
         * last layout, a new layout is requested. Both values start at 0, so the first nonzero
         * measure always requests one.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            if (getMeasuredWidth() != mPreviousWidth ||
                    getMeasuredHeight() != mPreviousHeight) {
                requestLayout();
            }
        }

        /**
         * Records the laid-out size that onMeasure compares against.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            mPreviousWidth = right - left;
            mPreviousHeight = bottom - top;
        }
    }

    private static final String LOG_TAG = AODListViewAdapter.class.getSimpleName();
    private AODCollectionData mCollectionData;
    private AODViewState mViewState;

    public AODListViewAdapter(AODCollectionData data, AODViewState viewState) {
        mCollectionData = data;
        mViewState = viewState;
    }


    @Override
    public int getCount() {
        return mCollectionData.getNumberOfItem();
    }

    /**
     * Positions are dense indices, but models are stored under sparse keys, so the position is
     * first turned into a key.
     */
    @Override
    public Object getItem(int position) {
        int key = mCollectionData.getModelCollection().keyAt(position);
        return mCollectionData.getModelCollection().get(key);
    }

    /**
     * The id is just the position, so it does not follow a model if the data shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AODModel model = (AODModel) getItem(position);
        if (convertView == null) {
            View cellView = model.createView(null,
                    model.getViewKey(),
                    null,
                    parent.getContext(),
                    null);
            model.mapProperties(cellView, false);
            model.mapStyles(cellView);
            convertView = new AODListConvertViewFrame(parent.getContext());
            if (((AODView)cellView).getMargin() != null) {
                int margin[] = ((AODView)cellView).getMargin();
                // setPadding takes left, top, right, bottom, so the margin array is read as top,
                // left, bottom, right.
                convertView.setPadding(margin[1],
                        margin[0],
                        margin[3],
                        margin[2]);
            }
            ((AODListConvertViewFrame) convertView).addView(cellView);
            convertView.setTag("AODListConvertViewFrame");
        } else {
            // Order for a recycled row: reset the cell, map the new properties, restore the saved
            // state for this position, then apply styles last. A newly created row skips the reset
            // and the restore.
            View cellView = ((AODListConvertViewFrame) convertView).getChildAt(0);
            if (cellView instanceof AODView) {
                AODViewUtil.resetDataDefaultMethod(cellView);
            }
            model.mapProperties(cellView, false);
            restoreAODViewState(cellView, position);
            model.mapStyles(cellView);
        }

        ((AODListConvertViewFrame) convertView).setIndex(position);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // When the collection reports fewer than 1 view type, 100 is returned instead.
        return mCollectionData.getViewTypeCount() < 1 ? 100 : mCollectionData.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is chosen per model key, not per position.
        int key = mCollectionData.getModelCollection().keyAt(position);
        return mCollectionData.getItemViewType(key);
    }

    public void clearData() {
        mCollectionData.clearModels();
    }

    public SparseArray<AODModel> getDataList() {
        return mCollectionData.getModelCollection();
    }

    public AODCollectionData getCollectionData() {
        return mCollectionData;
    }

    /**
     * The child state for a position is created empty on first use and stored in mViewState, so
     * later binds of the same position reuse and update the same object.
     */
    protected void restoreAODViewState(View view, int position) {
        AODViewState itemViewState = mViewState.getChildState(position);
        if (itemViewState == null) {
            itemViewState = new AODViewState();
            mViewState.addChildState(position, itemViewState);
        }
        if (view instanceof AODView) {
            ((AODView) view).restoreAODViewState(itemViewState);
        }
    }
}
