package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Container view that lays out its children relative to itself
 * based on their respective frame properties. Insets, if any,
 * are considered for the layout.
 */
public class AODContainerViewLayout extends RelativeLayout implements AODView, AODBubbleActionChainNode {

    //Private variables
    private AODModel mModel;
    private AODStyle mCurrentStyle;
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODStyle.AODFrame mFrame;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private int[] mMargin;
    protected AODViewState mViewState = new AODViewState();
    private int mMaxHeight;
    private int mMaxWidth;

    /**
     * Constructor to create the view programmatically.
     * @param context The current context.
     */
    public AODContainerViewLayout(Context context) {
        super(context);
    }

    /**
     * Sets the AODModel as the data.
     * Implementation of the {@link AODView interface}
     *
     * @param data The view data from the parent.
     */
    @Override
    public void setAODData(HashMap<String, Object> data) {
        //This container view only takes an AODModel
        if(data.containsKey("model")) {
            // A missing key leaves the current model in place. A value that is not an AODModel
            // throws on the cast.
            mModel = (AODModel)data.get("model");
        }
    }

    /**
     * No code is needed as we just use relative layout
     * Implementation of the {@link AODView interface}
     *
     * @param model The updated model data.
     */
    @Override
    public void onModelDataUpdated(HashMap<String, Object> model) {}

    /**
     * Sets the base style and stores the frame for sizing.
     * Implementation of the {@link AODView interface}
     *
     * @param style The current style for the view.
     */
    @Override
    public void setAODStyle(AODStyle style) {
        AODStyleEngine.applyGeneralStyles(this, style,
                this.getWindowAttachCount() != 0);
        // The frame is what switches onMeasure between frame-based and child-based sizing.
        mFrame = style.getFrame();
    }

    /**
     * Returns the frame for the layout to determine
     * size.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    /**
     * Sets the frame for use in size and possibly placement
     * of the view.
     * Implementation of the {@link AODView interface}
     *
     * @param frame The frame to use for calculating size and
     *              possibly placement.
     */
    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {
        mFrame = frame;
    }

    /**
     * Returns the margin of the view. May be null.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public int[] getMargin() {
        return mMargin;
    }

    /**
     * Sets the margin to return in #getMargin.
     * Implementation of the {@link AODView interface}
     *
     * @param margin The margin to use with the view.
     */
    @Override
    public void setMargin(int[] margin) {
        mMargin = margin;
    }

    /**
     * Returns the current shadow.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

    /**
     * Sets the visible drawing shadow for the view.
     * Implementation of the {@link AODView interface}
     *
     * @param shadow The shadow for the view.
     */
    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        mShadow = shadow;
    }

    /**
     * Returns the border for the view.
     * Implementation of the {@link AODView interface}
     *
     */
    @Override
    public AODStyle.AODBorder getAODBorder() {
            return mBorder;
    }

    /**
     * Sets the border on the view.
     * Implementation of the {@link AODView interface}
     *
     * @param border The border to set on the view.
     */
    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        mBorder = border;
    }

    /**
     * Returns the current view state.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    /**
     * We only look directly for children states because
     * this view has nominal non-child views data.
     * Implementation of the {@link AODView interface}
     *
     * @return The viewstate with any subview states inside
     * (or the current viewstate).
     */
    @Override
    public AODViewState saveAODViewState() {
        int childCount = this.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View v = this.getChildAt(i);

            if(v instanceof AODView) {
                // States are keyed by child index, so restoring needs the same child order. The
                // same mViewState object is filled and returned each time.
                mViewState.addChildState(i, ((AODView) v).saveAODViewState());
            }
        }
        return mViewState;
    }

    /**
     * Restores this view and its children to the given saved state.
     * Implementation of the {@link AODView interface}
     *
     * @param savedState The saved state to restore the particular view
     *                   to.
     */
    @Override
    public void restoreAODViewState(AODViewState savedState) {
        // The saved state replaces the current one. Children with no entry keep their present
        // state.
        mViewState = savedState;

        //Restore the state of any children
        int childCount = this.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View v = this.getChildAt(i);

            if (v instanceof AODView) {
                AODViewState viewState = savedState.getChildState(i);
                if(viewState != null) {
                    ((AODView) v).restoreAODViewState(viewState);
                }
            }
        }
    }

    /**
     * Adds a style to the pool of registered styles for reuse.
     * Implementation of the {@link AODView interface}
     *
     * @param style The style to add.
     */
    @Override
    public void registerStyleToAODView(AODStyle style) {
        AODStyleEngine.addStyle(this, style);
    }

    /**
     * Returns the registered styles.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        // The live list is returned, not a copy.
        return mRegisteredStyles;
    }

    /**
     * Returns a valid style out of the registered styles.
     */
    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    /**
     * Returns the current style used by the interface.
     * Implementation of the {@link AODView interface}
     */
    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    /**
     * Sets the current style of the interface.
     * Implementation of the {@link AODView interface}
     *
     * @param currentStyle The style to set for the current
     *                     screen that the view is on.
     */
    @Override
    public void setCurrentStyle(AODStyle currentStyle) {
        mCurrentStyle = currentStyle;
    }

    /**
     * Checks for a cached style and sets it as the current style.
     * Implementation of the {@link AODView interface}
     *
     * @return Whether a cached style was set.
     */
    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }

    /**
     * Clears the model.
     */
    @Override
    public void resetData() {
        mModel = null;
    }

    /**
     * This is the button handler for the children of the view.
     * It performs the default bubble action with this view's model.
     * Implementation of the {@link AODBubbleActionChainNode interface}.
     */
    @Override
    public void performBubbleAction(View source, View sender,
                                    String actionString) {
        // The sender is not used. This view acts as the handler, with its model, which is null
        // after resetData.
        AODViewUtil.performDefaultBubbleAction(source,
                this, actionString, mModel);
    }

    /**
     * Measures from the own frame if set, otherwise from the
     * largest child including its margins.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //First try self
        if(mFrame != null) {
            int[] size = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
            mMaxHeight = size[1];
            mMaxWidth = size[0];
            // Exact specs make the RelativeLayout measure to the frame size rather than the
            // parent's constraints.
            super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        } else {
            //Do our own measuring then.
            int childCount = this.getChildCount();
            mMaxHeight = 0;
            mMaxWidth = 0;

            for(int i = 0; i < childCount; i++) {
                View v = this.getChildAt(i);
                measureChild(v, widthMeasureSpec, heightMeasureSpec);

                // Only AODView children count toward the size. Other children are measured but
                // ignored, and with no AODView children the result is 0 x 0.
                if(v instanceof AODView) {
                    int curWidth = v.getMeasuredWidth();
                    int curHeight = v.getMeasuredHeight();
                    //Account for margins
                    if(((AODView) v).getAODFrame() != null) {
                        AODStyle.AODFrame frame = ((AODView) v).getAODFrame();
                        // Frame margins are added so the container encloses each child's inset
                        // space too. Children without a frame count by measured size only.
                        curWidth += frame.measuredLeftMargin;
                        curWidth += frame.measuredRightMargin;
                        curHeight += frame.measuredTopMargin;
                        curHeight += frame.measuredBottomMargin;
                    }

                    mMaxWidth = Math.max(mMaxWidth, curWidth);
                    mMaxHeight = Math.max(mMaxHeight, curHeight);
                }
            }

            // The largest child size is set as is, without resolving it against the incoming
            // specs.
            setMeasuredDimension(mMaxWidth, mMaxHeight);
        }
    }

    /**
     * Positions the children based on their frames and insets.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Lay out children
        int childCount = this.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View v = this.getChildAt(i);

            //Insets first
            int vl = -1;
            // -1 marks an inset that is not set. A set inset whose measured margin is exactly -1
            // is treated as unset.
            int vt = -1;
            int vr = -1;
            int vb = -1;
            AODStyle.AODFrame.FrameSizingType sizeType = null;

            if(v instanceof AODView && ((AODView) v).getAODFrame() != null) {
                AODStyle.AODFrame frame = ((AODView) v).getAODFrame();
                if(frame.leftInset != null) vl = frame.measuredLeftMargin;
                if(frame.topInset != null) vt = frame.measuredTopMargin;
                if(frame.rightInset != null) vr = frame.measuredRightMargin;
                if(frame.bottomInset != null) vb = frame.measuredBottomMargin;
                //Type
                sizeType = ((AODView) v).getAODFrame().type;
            }

            //Sizing
            int vwidth = v.getMeasuredWidth();
            int vheight = v.getMeasuredHeight();

            //Position
            int left = 0, right = 0, top = 0, bottom = 0;
            if(sizeType == null) {
                left = 0;
                // Layout uses the size kept by the last onMeasure, not r - l, so it relies on a
                // measure pass having run first.
                right = mMaxWidth;
                top = 0;
                bottom = mMaxHeight;
            } else if(sizeType == AODStyle.AODFrame.FrameSizingType.SIZE ||
                    sizeType == AODStyle.AODFrame.FrameSizingType.RECT) {
                //Positions are set depending on insets.
                 if(vl != -1) {
                     left += vl;
                 }
                if(vr != -1) {
                    right = mMaxWidth - vr;
                    //If left + right less than max width
                    if(left + vwidth + vr < mMaxWidth) {
                        left = mMaxWidth - vwidth - vr;
                    }
                } else {
                    right = left + vwidth;
                }
                if(vt != -1) {
                    top += vt;
                }
                if(vb != -1) {
                    bottom = mMaxHeight - vb;
                    // Same rule vertically: with a bottom inset the child is pushed down to end vb
                    // above the bottom unless it would not fit.
                    if(top + vheight + vb < mMaxHeight) {
                        top = mMaxHeight - vheight - vb;
                    }
                } else {
                    bottom = top + vheight;
                }
            } else if(sizeType == AODStyle.AODFrame.FrameSizingType.PARENT) {
                left = 0;
                right = mMaxWidth;
                top = 0;
                bottom = mMaxHeight;
            } else if(sizeType == AODStyle.AODFrame.FrameSizingType.PARENT_WITH_INSETS) {
                // Inset values are used as they stand here, with no check for the -1 sentinel.
                left = vl;
                right = mMaxWidth - vr;
                top = vt;
                bottom = mMaxHeight - vb;
            }

            v.layout(left, top, right, bottom);
        }
    }

    /**
     * Draws the borders, the view itself and the shadows of the children.
     * @param c The canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas c) {
        // Borders are drawn before the view content. Child shadows come after it, and before the
        // children themselves are dispatched.
        AODStyleEngine.drawMyBorders(this, c);
        super.onDraw(c);
        AODStyleEngine.drawShadowsForChildren(this, c);
    }

    /**
     * Saves the state of the IDs for all the children in the
     * bundle, and stores that array and calls the super function
     * for a super instance.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The super state is wrapped in a Bundle so the child IDs can travel with it.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        //Save children IDs
        int[] viewIds = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            viewIds[i] = getChildAt(i).getId();
        }
        bundle.putIntArray("childrenIDs", viewIds);

        return bundle;
    }

    /**
     * Restores the state of the IDs for all the children in the bundle
     * and calls the super function.
     *
     * @param state The saved bundle.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            //Restores the IDs
            int[] viewIds = bundle.getIntArray("childrenIDs");
            // IDs are applied by index only when the child count still matches. Otherwise the
            // saved IDs are dropped.
            if (viewIds != null && viewIds.length == getChildCount()) {
                for (int i = 0; i < viewIds.length; i++) {
                    getChildAt(i).setId(viewIds[i]);
                }
            }

            // Only the wrapped super state is passed on. A non-Bundle state goes to super
            // unchanged.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
