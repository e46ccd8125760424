/*
 * A view with no content of its own that stores the frame, margin, shadow, border, registered
 * styles, current style and view state that its AODView and Kiwi interfaces read and write. It
 * hands style application, style selection, style caching and border drawing to AODStyleEngine,
 * passing itself in. Its data callbacks and resetData are empty, so model data leaves it
 * unchanged.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODPlaceHolderView extends View implements AODView, KiwiAndroidView {

    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    /**
     * getRegisteredAODStyles returns this same list object, not a copy, so a caller that changes
     * the returned list changes this view's styles.
     */
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODStyle mCurrentStyle;
    /**
     * Starts as a fresh state, so getAODViewState and saveAODViewState do not return null until
     * restoreAODViewState assigns a different object.
     */
    private AODViewState mViewState = new AODViewState();


    public AODPlaceHolderView(Context context) {
        super(context);
    }

    @Override
    public void setAODData(HashMap<String, Object> intent_extras) {

    }

    @Override
    public void setAODStyle(AODStyle style) {
        // The third argument is true once the view has been attached to a window at least once, so
        // the engine is told whether it is styling a view that was already attached.
        AODStyleEngine.applyGeneralStyles(this, style, this.getWindowAttachCount() != 0);
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> context) {

    }

    /**
     * All of frame getters\setters should be implemented for kiwi logic
     */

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

    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    @Override
    public AODViewState saveAODViewState() {
        // Returns the live state object rather than a copy, so later changes to this view's state
        // also show in what was saved.
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState savedState) {
        mViewState = savedState;
    }

    @Override
    public void resetData() {

    }

    /** AODView Style member Getter\Setters
     */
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
        return  AODStyleEngine.setStylesIfCached(this);
    }

    /**
     * Padding of this view for KiwiEngine, in left, top, right, bottom order.
     */
    @Override
    public double[] getViewPaddingForKiwi() {
        // Padding values are in pixels, converted from int to double for the Kiwi interface.
        return new double[]{getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
    }

    /**
     * Name of this view for KiwiEngine, taken from the view's tag.
     */
    @Override
    public String getViewNameForKiwi() {
        // The view needs a tag set before Kiwi asks for its name, because a null tag makes
        // toString throw a NullPointerException.
        return this.getTag().toString();
    }

    /**
     * Borders are drawn before super.onDraw, so anything the base View draws lands on top of them.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //so we can have adjusted border paints
        AODStyleEngine.drawMyBorders(this, canvas);

        //draw the view
        super.onDraw(canvas);

    }

}
