/*
 * A WebView that joins the AOD style system. setAODData loads the "url" entry when it is a String.
 * setAODStyle records the style's frame and hands the view to AODStyleEngine for general styling.
 * onMeasure and onDraw defer sizing and border drawing to that engine. Style registration,
 * valid-style lookup and cached styles are delegated to AODStyleEngine, while this class stores
 * the current style, registered styles, frame, shadow, border, margins and view state and exposes
 * them through getters. Bubble actions go to AODViewUtil's default handling with this view as the
 * target.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODWebView extends WebView implements AODView, AODBubbleActionChainNode {

    // Style
    private AODStyle mCurrentStyle;
    /**
     * getRegisteredAODStyles returns this list itself, not a copy, so changes made through that
     * reference change this view's list.
     */
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();

    // Style
    private AODStyle.AODFrame mFrame; // Frame of the view
    private AODStyle.AODShadow mShadow; // Shadow style of the view
    private AODStyle.AODBorder mBorder; // Border style of the view

    // Margins
    private int[] mMargin;

    // State
 private AODViewState mViewState = new AODViewState();


    public AODWebView(Context context) {
        super(context);
    }

    @Override
    public void setAODData(HashMap<String, Object> modelData) {
        // A missing or non-String "url" leaves the current page as it is, with no load started.
        if (modelData.get("url") instanceof String) {
            String url = (String) modelData.get("url");
            loadUrl(url);
        }
    }


    @Override
    public void setAODStyle(AODStyle style) {
        // The frame is stored first, so onMeasure switches to engine sizing once any style has
        // been set. The flag tells the engine whether the view has been attached to a window at
        // least once.
        mFrame = style.getFrame();
        AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
    }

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

    public AODViewState getAODViewState(){
        return mViewState;
    }

    /**
     * Returns the same object held in mViewState, so later changes to that object also show in
     * what was saved.
     */
    @Override
    public AODViewState saveAODViewState() {
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState state) {
        mViewState = state;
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
        // The destination argument is ignored; this view is always passed in its place, with null
        // as the last argument.
        AODViewUtil.performDefaultBubbleAction(source, this, actionType, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a frame, normal WebView measuring applies. With one, AODStyleEngine supplies the
        // width at index 0 and the height at index 1.
        if (mFrame == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int[] size = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(size[0], size[1]);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Borders are drawn before super.onDraw, so web content paints over them where the two
        // overlap.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
    }

}
