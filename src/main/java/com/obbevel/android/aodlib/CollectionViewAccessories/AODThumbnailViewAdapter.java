/*
 * Adapts a collection of models into a strip of square thumbnails and marks the current item with
 * a selection color. Each item view is a frame holding one centered image view, whose URL is set
 * from the model's thumbnail in onBindViewHolder. A click recolors the attached frames, stores the
 * new current item in the shared AODCollectionData and asks it to update its target view, so
 * rebound items pick up the same selection.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODFrameLayout;
import com.obbevel.android.aodlib.Views.AODImageView;
import com.obbevel.android.aodlib.Views.AODThumbnailView;

public class AODThumbnailViewAdapter extends RecyclerView.Adapter {
    private AODThumbnailView mLayout;
    private AODCollectionData mCollectionData;
    /**
     * Holds 0 until setSelectionColor is called.
     */
    private int mSelectionColor;

    public AODThumbnailViewAdapter(AODCollectionData collectionData, AODThumbnailView layout) {
        this.mLayout = layout;
        mCollectionData = collectionData;
    }

    public void setSelectionColor(int color) {
        mSelectionColor = color;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder's frame keeps exactly one child, the image view, which onBindViewHolder and
        // the frame's onMeasure both read as child 0.
        AODImageView imageView = new AODImageView(mLayout.getContext());
        imageView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        AODThumbnailViewFrame aodThumbnailViewFrame = new AODThumbnailViewFrame(mLayout.getContext());
        aodThumbnailViewFrame.addView(imageView, params);
        aodThumbnailViewFrame.setOnClickListener(new AODThumbnailViewOnClickListener(this.mLayout));
        aodThumbnailViewFrame.setBackgroundColor(Color.BLACK);
        RecyclerView.ViewHolder viewHolder = new AODThumbnailViewHolder(aodThumbnailViewFrame);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AODModel model = mCollectionData.getModelCollection().get(position);
        String thumbnailUrl = model.getThumbnail();

        AODThumbnailViewFrame aodThumbnailViewFrame = (AODThumbnailViewFrame) holder.itemView;
        AODImageView imageView = (AODImageView) aodThumbnailViewFrame.getChildAt(0);
        imageView.setImageUrlDirectly(thumbnailUrl);

        // The color is set on every bind, which corrects frames that the click listener could not
        // reach because they were scrolled off screen at the time.
        if (position == mCollectionData.getCurrentItem()) {
            aodThumbnailViewFrame.setBackgroundColor(mSelectionColor);
        } else {
            aodThumbnailViewFrame.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return mCollectionData.getModelCollection().size();
    }

    public AODCollectionData getCollectionData() {
        return mCollectionData;
    }

    static class AODThumbnailViewHolder extends RecyclerView.ViewHolder {
        public AODThumbnailViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AODThumbnailViewOnClickListener implements View.OnClickListener {
        private AODThumbnailView mLayout;

        public AODThumbnailViewOnClickListener(AODThumbnailView layout) {
            this.mLayout = layout;
        }

        /**
         * Only attached children are reset to black. Items off screen get the right color from
         * onBindViewHolder when they are bound again.
         */
        @Override
        public void onClick(View v) {
            int count = mLayout.getChildCount();
            int position = mLayout.getChildAdapterPosition(v);
            for (int i = 0; i < count; i++) {
                mLayout.getChildAt(i).setBackgroundColor(Color.BLACK);
            }

            v.setBackgroundColor(mSelectionColor);
            mCollectionData.setCurrentItem(position);
            mCollectionData.updateCurrentItemInTargetView();
        }
    }

    static class AODThumbnailViewFrame extends AODFrameLayout {
        public AODThumbnailViewFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec is passed for both dimensions, which makes the frame square. For
            // example, a width of 200 gives a 200 x 200 frame holding a 190 x 190 image.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);

            AODImageView imageView = (AODImageView) getChildAt(0);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // square thumbnail, 5px narrower than the frame on each side
            int childWidthSpec = MeasureSpec.makeMeasureSpec(width - 10, MeasureSpec.EXACTLY);
            imageView.measure(childWidthSpec, childWidthSpec);
        }
    }
}
