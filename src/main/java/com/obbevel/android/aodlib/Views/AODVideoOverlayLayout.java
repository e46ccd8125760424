package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggableView;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODActivityOnResumeListener;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Draggable overlay whose bottom view is the first-level child and whose video sits inside the
 * drag container. Both come from the first two calls to addView.
 */
public class AODVideoOverlayLayout extends DraggableView implements AODView, AODBubbleActionChainNode {

    private final static String LOG_TAG = AODVideoOverlayLayout.class.getSimpleName();

    // Data
    private Stack<View> mViewStack = new Stack<>(); // Collects the first two child views before the layout is built

    // Style
    private AODStyle mCurrentStyle;
    private List<AODStyle> mRegisteredStyles = new ArrayList<>(); // Registered styles

    // Style attributes
    private AODStyle.AODShadow mShadow; // Shadow style of the view
    private AODStyle.AODBorder mBorder; // Border style of the view
    private boolean mIsAutoAdvance; // Behaviour
    private boolean mIsLoopPlaylist; // Behaviour

    // View state to save this view's current state
    private AODViewState mViewState = new AODViewState();

    // Orientation change
    private boolean mNeedLayoutDragViewAsMaximized;

    /**
     * Creates the layout with an empty container for the video view
     *
     * @param context The context
     */
    public AODVideoOverlayLayout(Context context) {
        super(context);
        // Replaces the library's drag view with a frame container before any child arrives. Every
        // cast to DraggableVideoFrameView in this class depends on this.
        dragView = new DraggableVideoFrameView(context);
    }

    @Override
    public void setAODData(HashMap<String, Object> modelData) {
        // Only Boolean values are taken. A missing key or another type keeps the current flag,
        // which starts out false.
        if(modelData.get("autoAdvance") instanceof Boolean){
            mIsAutoAdvance = (boolean)modelData.get("autoAdvance");
        }

        if(modelData.get("loopPlaylist") instanceof Boolean){
            mIsLoopPlaylist = (boolean)modelData.get("loopPlaylist");
        }
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> modelData) {

    }

    @Override
    public void setAODStyle(AODStyle style) {
        // No default style
    }

    @Override
    public AODStyle.AODFrame getAODFrame() {
        return null;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {

    }

    @Override
    public int[] getMargin() {
        return new int[0];
    }

    @Override
    public void setMargin(int[] margin) {

    }

    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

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
    public AODViewState saveAODViewState() {
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState state) {
        mViewState = state;
    }

    @Override
    public AODViewState getAODViewState() {
        return mViewState;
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
        mCurrentStyle = style;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }


    @Override
    public void resetData() {

    }


    @Override
    public void performBubbleAction(View source, View destination, String actionType) {
        // No action is associated with bubble action
    }


    @Override
    public void notifyOnViewPositionChanged(int left, int top, int dx, int dy) {
        // Check if the top view is being dragged and set the drag view's background to black
        if (dy < 0 && dragView.getBackground() != null &&
                ((ColorDrawable)(dragView.getBackground())).getColor() != Color.BLACK) {
            dragView.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onViewDragEventDetected() {
        // Disable controller
        if(((DraggableVideoFrameView) dragView).getChildAt(0) instanceof AODVideoProtocol) {
            ((AODVideoProtocol) ((DraggableVideoFrameView) dragView).getChildAt(0)).disableController();
        }
    }

    @Override
    public void minimize() {
        // Disable controller
        if(((DraggableVideoFrameView) dragView).getChildAt(0) instanceof AODVideoProtocol) {
            ((AODVideoProtocol) ((DraggableVideoFrameView) dragView).getChildAt(0)).disableController();
        }

        super.minimize();
    }


    @Override
    public void addView(View child) {

        // Once the layout is built, the video container holds a child and secondView is set, so
        // any further children are ignored. With only one child, nothing is laid out.
        if (((DraggableVideoFrameView)dragView).getChildAt(0) == null || this.secondView == null) { // Since the addView method is called for every children view, this ensures that only 2 children views are initialized in the view stack

            // Initialize the viewstack
            if (mViewStack.size() < 2) { // The first two children views will be the dragged view and the normal view
                mViewStack.push(child);
            }

            // Handle initialization after the viewStack has received all views
            if (mViewStack.size() == 2) {

                // Get bottom and top view from the viewStack
                View bottomView = mViewStack.pop();
                View topView = mViewStack.pop();

                // Set member variables
                this.secondView = bottomView;

                // Add the bottom view to this layout
                super.addView(secondView);

                // Add the container that holds the video view instance
                super.addView(dragView); // This is the dragging room

                // Add the video view instance to the dragging room
                ((DraggableVideoFrameView) dragView).addView(topView);


                // Generate unique IDs for the views for use in onSaveInstanceState and onRestoreInstanceState
                bottomView.setId(AODViewUtil.generateViewId());
                // Each view needs an ID for Android to save and restore its state;
                // onSaveInstanceState stores these IDs.
                dragView.setId(AODViewUtil.generateViewId());
                topView.setId(AODViewUtil.generateViewId());

                // Initialize layout attributes
                initializeAttributes();
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For some reasons, the drag view will need to be re-laid out upon orientation change
        if (mNeedLayoutDragViewAsMaximized) {
            // Re-maximizes once on the first measure after a rotation that happened while
            // minimized, then clears the flag.
            maximize();
            mNeedLayoutDragViewAsMaximized = false;
        }

        // The bottom view gets whatever height the top view leaves. For example, a 600dp-tall
        // layout with the 250dp phone top view gives 350dp, measured EXACTLY.
        secondView.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getTopViewHeight(), MeasureSpec.EXACTLY)
        );
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Keys must match those read in onRestoreInstanceState.
        bundle.putInt("dragViewID", dragView.getId());
        bundle.putInt("secondViewID", secondView.getId());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes to super unchanged.
        if(state instanceof  Bundle){
            Bundle bundle = (Bundle) state;
            dragView.setId(bundle.getInt("dragViewID"));
            secondView.setId(bundle.getInt("secondViewID"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }



    /**
     * Closes the view
     *
     * @param isAutoClose Close after a short delay
     */
    public void close(boolean isAutoClose){
        // Remove flag so that the screen will go back to sleep
        ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Remove any associated listeners from the activity
        if(((DraggableVideoFrameView)dragView).getChildAt(0) instanceof AODActivityOnResumeListener){
            ((AODActivity)getContext()).removeActivityResumeListener(((AODActivityOnResumeListener) ((DraggableVideoFrameView)dragView).getChildAt(0)).getListenerName());
        }

        if(!isAutoClose){
            closeHelper();
        } else{
            // Auto close waits 500 ms before tearing down.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeHelper();
                }
            }, 500);
        }
    }


    /**
     * Automatically plays the selected item on the bottomViews grid view
     */
    public void autoPlaySelectedItem(){

        // Acts only when the bottom view is an AODSwipeRefreshLayout, and only on AODGridLayout
        // children backed by AODGridLayoutAdapter.
        if(secondView instanceof  AODSwipeRefreshLayout){
            int childCount = ((AODSwipeRefreshLayout) secondView).getChildCount();

            for(int i = 0; i < childCount; i++){
                View child = ((AODSwipeRefreshLayout) secondView).getChildAt(i);
                if(child instanceof AODGridLayout && ((AODGridLayout) child).getAdapter() instanceof AODGridLayoutAdapter){

                    // No items loaded yet, so play once lazy loading finishes
                    if(((AODGridLayout) child).getAdapter().getItemCount() == 0){
                        ((AODGridLayout)child).setNeedAutoPlaySelectedItemAfterLazingLoading(true);

                    } else {
                        // A null model skips playback and metrics, but the grid still scrolls to
                        // the current item.
                        AODModel model = (AODModel)(((AODGridLayoutAdapter) ((AODGridLayout) child).getAdapter()).getItem(((AODGridLayout)child).getCurrentItem()));

                        if (model != null) {
                            // Perform custom auto play action (if applicable)
                            model.performAutoPlayAction(secondView);

                            // Alert metrics manager
                            AODModelService.getInstance(getContext()).getMetricsManager().logAutoPlay(model);
                        }

                        // Alert grid layout so that the selector can properly move with the gridview item list
                        ((AODGridLayout) child).scrollToItem(((AODGridLayout)child).getCurrentItem());
                    }
                }
            }
        }
    }


    /**
     * Automatically plays the next media item on the bottom grid view
     */
    public void autoPlayNextMedia(){

        // Advance only if auto advance is enabled
        if(mIsAutoAdvance && secondView instanceof  AODSwipeRefreshLayout){
            int childCount = ((AODSwipeRefreshLayout) secondView).getChildCount();

            for(int i = 0; i < childCount; i++){
                View child = ((AODSwipeRefreshLayout) secondView).getChildAt(i);

                if(child instanceof  AODGridLayout){
                    // If stepping past the current item fails and looping is on, the grid wraps to
                    // item 0. Because of short-circuiting, item 0 is set only when the step
                    // failed.
                    boolean success = ((AODGridLayout) child).setCurrentItem(((AODGridLayout)child).getCurrentItem() + 1);
                    if(success || (mIsLoopPlaylist && ((AODGridLayout)child).setCurrentItem(0))){
                        autoPlaySelectedItem();
                    }
                }
            }
        }
    }


    /**
     * Starts the first item in the associated grid view
     */
    public void replayPlaylist(){
        // Replay is also gated on auto advance, not only on looping.
        if(mIsAutoAdvance && secondView instanceof  AODSwipeRefreshLayout){
            int childCount = ((AODSwipeRefreshLayout) secondView).getChildCount();

            for(int i = 0; i < childCount; i++){
                View child = ((AODSwipeRefreshLayout) secondView).getChildAt(i);

                if(child instanceof  AODGridLayout){
                    boolean success = ((AODGridLayout) child).setCurrentItem(0);
                    if(success){
                        autoPlaySelectedItem();
                    }
                }
            }
        }
    }


    public void onOrientationSensorEvent(int orientation){
        // The controller is found by its tag anywhere under the drag container.
        View controller = dragView.findViewWithTag("mediaController");

        if(controller instanceof  AODCustomMediaController){
            ((AODCustomMediaController)controller).onOrientationSensorEvent(orientation);
        }
    }


    public void onOrientationChanged(){
        // When minimized, the next onMeasure maximizes again and the transformer is rebuilt for
        // the new size.
        if (isMinimizedState()) {
            mNeedLayoutDragViewAsMaximized = true;

            // Reinitialize the view transformer
            initializeTransformer();
        }

        // Reinitialize configurations
        initializeAttributes();

        // Set the new height for the top view when re-laying out views after maximized
        if(dragView != null){
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.height = getTopViewHeight();
            dragView.setLayoutParams(layoutParams);
        }

        // Full screen in landscape
        if(dragView instanceof  DraggableVideoFrameView && ((DraggableVideoFrameView)dragView).getChildAt(0) instanceof AODVideoProtocol){
            ((AODVideoProtocol) ((DraggableVideoFrameView) dragView).getChildAt(0)).setFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }



    /**
     * The helper method that closes the video overlay layout
     */
    private void closeHelper(){

        // Cleanup the video instance
        if(((DraggableVideoFrameView)dragView).getChildAt(0) instanceof AODVideoProtocol) {
            ((AODVideoProtocol) ((DraggableVideoFrameView)dragView).getChildAt(0)).cleanUpVideoInstance();
        }

        // Remove the overlay from the activity layout
        ((AODActivity) getContext()).getRootView().removeOverlayPlaylistView();

        // Reset the requested orientation
        ((AODActivity) getContext()).requestOrientation(-1);
    }


    /**
     * Initializes some attributes
     */
    private void initializeAttributes(){
        // Runs on first layout and on every orientation change. Each run recomputes sizes and
        // installs a fresh draggable listener.
        setTopViewResize(true);

        initializeViewDragHelper();

        // Set the heights of the top view and the position of the position of the dragging view
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setXTopViewScaleFactor(1.2f);
            setYTopViewScaleFactor(1.2f);
            setTopViewHeight(((AODActivity)getContext()).getRootView().getHeight());

        } else if(getResources().getBoolean(R.bool.isTablet)){
            setXTopViewScaleFactor(1.75f);
            setYTopViewScaleFactor(1.5f);
            setTopViewHeight(AODStyleEngine.dpToPixel(450));

        } else {
            setXTopViewScaleFactor(1.5f);
            setYTopViewScaleFactor(1.48f);
            setTopViewHeight(AODStyleEngine.dpToPixel(250));
        }

        setTopViewMarginBottom(AODStyleEngine.dpToPixel(10));
        setTopViewMarginRight(AODStyleEngine.dpToPixel(10));
        setHorizontalAlphaEffectEnabled(false);
        setClickToMaximizeEnabled(true);
        setClickToMinimizeEnabled(false);

        setDraggableListener(new DraggableListener() {

            // Re-enables the controller that was disabled on drag or minimize, and drops the
            // minimized border padding.
            @Override public void onMaximized() {
                if(((DraggableVideoFrameView)dragView).getChildAt(0) instanceof AODVideoProtocol) {
                    ((AODVideoProtocol) ((DraggableVideoFrameView) dragView).getChildAt(0)).enableController();
                }

                dragView.setPadding(0, 0, 0, 0);
            }

            @Override public void onMinimized() {
                // The 5px padding over a white background draws a white border around the
                // minimized video.
                dragView.setPadding(5,5,5,5);
                dragView.setBackgroundColor(Color.WHITE);
            }

            @Override public void onClosedToLeft() {
                close(true);
            }

            // Closing in either direction behaves the same, using the delayed close.
            @Override public void onClosedToRight() {
                onClosedToLeft();
            }
        });
    }


    /**
     * Root container view used for preserving the relation between the view state saving and restoring
     * of the video view and the AODVideoOverlayLayout class
     */
    private static class DraggableVideoFrameView extends FrameLayout{
        public DraggableVideoFrameView(Context context) {
            super(context);
        }


        @Override
        public Parcelable onSaveInstanceState() {
            Bundle bundle = new Bundle();
            bundle.putParcelable("superState", super.onSaveInstanceState());

            if(getChildAt(0) instanceof AODView) {
                bundle.putInt("videoViewID", getChildAt(0).getId());
            }

            return bundle;
        }

        @Override
        public void onRestoreInstanceState(Parcelable state) {
            if(state instanceof  Bundle){
                Bundle bundle = (Bundle) state;

                // Ensure that the view is an AODView
                if(getChildAt(0) instanceof AODView) {
                    // A missing key yields 0 from getInt.
                    getChildAt(0).setId(bundle.getInt("videoViewID"));
                }
                state = bundle.getParcelable("superState");
            }
            super.onRestoreInstanceState(state);
        }
    }

}
