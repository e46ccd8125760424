package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODThumbnailViewAdapter;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A RecyclerView that shows a collection as a four-column grid. Its adapter is built from a
 * collection found by the model's "delegate" key.
 */
public class AODThumbnailView extends RecyclerView implements AODView, AODTopPaddingForTitleBarImp {

    private static final String LOG_TAG = AODThumbnailView.class.getSimpleName();
    private List<AODStyle> mRegisteredStyles;
    private AODStyle mCurrentStyle;
    private AODViewState mViewState;
    private int mAppliedTopGuideLength;

    //***START View Properties***
    private AODStyle.AODFrame mFrame;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private int[] mMargin;
    //***END View Properties***

    public AODThumbnailView(Context context) {
        super(context);
        mRegisteredStyles = new ArrayList<>();
        mViewState = new AODViewState();

        //Show the thumbnails in a vertical grid
        int numberOfColumns = 4;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, numberOfColumns);
        this.setLayoutManager(gridLayoutManager);
    }

    //--- START of Methods for Content Management

    @Override
    public void setAODData(HashMap<String, Object> modelData) {
        // Only a String delegate builds an adapter, and each such call replaces the current one.
        // Any other value leaves the adapter as it is.
        if (modelData.get("delegate") instanceof String) {
            //Create an AODThumbnailViewAdapter for the collection data and set it as the adapter
            String delegateViewKey = (String) modelData.get("delegate");
            AODCollectionData collectionData = AODModelService.getInstance(this.getContext()).getFromCollectionDataRouter(delegateViewKey);
            AODThumbnailViewAdapter adapter = new AODThumbnailViewAdapter(collectionData, this);
            setAdapter(adapter);
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {

        // The selection color only reaches an adapter that is already set, so setAODData must run
        // before setAODStyle for it to apply.
        if (this.getAdapter() instanceof AODThumbnailViewAdapter) {
            AODThumbnailViewAdapter adapter = (AODThumbnailViewAdapter)getAdapter();
            adapter.setSelectionColor(style.getSelectedColor());
        }

        AODStyleEngine.applyGeneralStyles(this, style, this.getWindowAttachCount() != 0);
    }
    //--- END of methods for Content Management

    //--- START of Methods for AODViewlibrary
    @Override
    public void onModelDataUpdated(HashMap<String, Object> modelData) {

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
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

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

    //---START of View State Management Methods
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
    //---END of View State Management Methods

    //---START of Style Engine Integration Methods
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
    public void setCurrentStyle(AODStyle style) {
        mCurrentStyle = style;
    }

    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }
    //---END of Style Engine Integration Methods

    @Override
    public void resetData() { //Called in cases of view recycling

    }
    //--- END of Methods for AODViewlibrary

    //--- START of Methods for AODTopPaddingForTitleBarImp interface

    @Override
    public void updateTopPaddingForTitleBar(final String seriesId) {
        AODViewUtil.updateTopPaddingForTitleBar(this, seriesId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //Look for a parent that will tell the child how much to add for padding from the nav bar
        if (this.getParent() instanceof AODLayoutTopGuideLengthProvider) {
            AODLayoutTopGuideLengthProvider topLayoutGuideProvider = (AODLayoutTopGuideLengthProvider)this.getParent();
            int topGuideLength = topLayoutGuideProvider.getLayoutTopGuideLength();
            // The parent's top guide length is added to the current top padding, in place of any
            // length added on an earlier attach, so the grid starts below that guide.
            this.setPadding(this.getPaddingLeft(), this.getPaddingTop() - mAppliedTopGuideLength + topGuideLength, this.getPaddingRight(), this.getPaddingBottom());
            mAppliedTopGuideLength = topGuideLength;
        }

        //Get the current item and automatically invoke a scroll to the item
        int position = 0;
        // Without a thumbnail adapter the view scrolls to position 0; otherwise it scrolls to the
        // collection's current item.
        if (this.getAdapter() instanceof AODThumbnailViewAdapter) {
            AODCollectionData collectionData = ((AODThumbnailViewAdapter) this.getAdapter()).getCollectionData();
            position = collectionData.getCurrentItem();
        }

        //Invoke scroll to the position
        this.scrollToPosition(position);


    }
    //--- END of Methods for AODTopPaddingForTitleBarImp interface

    @Override
    public void onDraw(Canvas canvas) {
        // Borders are drawn first so the grid content draws over them.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
    }
}
