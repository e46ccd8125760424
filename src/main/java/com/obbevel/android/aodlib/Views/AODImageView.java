/*
 * Shows an image from a URL taken from AOD data, the style path or a direct setter. Picasso loads
 * it with this view as the Target, and each loaded bitmap sets the image's width-to-height ratio.
 * When a constraint layout is registered, the ratio goes into that layout's Kiwi frame for this
 * view, the solver re-solves, and a new layout pass is requested. Measuring uses the style frame
 * through AODStyleEngine if one is set, else the Kiwi-solved size, else the superclass. Most
 * interface methods only store or return fields that AODStyleEngine reads and writes.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODConstraintLayoutReferenceHolder;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.birkett.kiwi.Variable;

public class AODImageView extends TouchImageView implements AODView, AODBubbleActionChainNode, Target, KiwiAndroidView,
        AODConstraintLayoutReferenceHolder {

    /**
     * Width divided by height of the current bitmap, and -1 when no bitmap is set (resetData
     * writes -1). For example, an 800x400 bitmap gives 2.0.
     */
    private double mRatio = -1.0d;
    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private AODStyle mCurrentStyle;
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODViewState mViewState = new AODViewState();
    private String mUrl;
    private boolean mIsFadeInModeEnabled;
    /**
     * When true, resetData keeps the URL, the ratio and the drawable.
     */
    private boolean mIsContentResetDisabled;
    private AODStyle.AODColor mTintColor;
    /**
     * Set only by registerConstraintLayout. Until then, or once the layout is collected, ratio
     * changes and measuring ignore Kiwi.
     */
    private WeakReference<AODConstraintLayout> mConstraintLayoutWeakRef;

    public AODImageView(Context context) {
        super(context);
    }

    @Override
    public void setAODData(HashMap<String, Object> data) {
        // Only a String value is taken. A missing or differently typed "url" leaves the earlier
        // URL in place, and nothing is loaded here.
        if (data.get("url") instanceof String) {
            mUrl = (String)data.get("url");
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {
        if (style != null) {
            // Fade mode and tint are stored before loadImage because onBitmapLoaded reads them,
            // and Picasso can call it at once for a memory-cached image.
            mIsFadeInModeEnabled = style.isFadeInMode();
            mTintColor = style.getTintColor();
            if (mUrl != null && !mUrl.equals("")) {
                loadImage(mUrl);
            } else {
                // With no URL, the stored ratio is re-applied so the Kiwi frame constraints are
                // refreshed.
                setImageRatio(mRatio);
            }
            mFrame = style.getFrame();
            if (style.getMinHeight() != -1) {
                setMinimumHeight(style.getMinHeight());
            }
            if (style.getContentMode() != null
                    && AODStyleEngine.sContentModeMap.containsKey(style.getContentMode())) {
                setScaleType(AODStyleEngine.sContentModeMap.get(style.getContentMode()));
            }
            if (style.isZoomable()) {
                maxScale = 3;
                super.setClickable(true);
                super.setOnTouchListener(new PrivateOnTouchListener());
            }
            // The last argument is true once the view has been attached to a window at least once.
            AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
        } else {
            // A null style still starts loading a non-empty URL.
            if (mUrl != null && !mUrl.equals("")) {
                loadImage(mUrl);
            }
        }
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {
        // Unlike setAODData, a new URL here is loaded straight away. An empty string is stored but
        // not loaded.
        if (data.get("url") instanceof String) {
            mUrl = (String)data.get("url");
            if (mUrl != null && !mUrl.equals("")) {
                loadImage(mUrl);
            }
        }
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
        mViewState = viewState;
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
        // Setting the ratio to -1 also pushes the reset into the Kiwi constraints before the
        // drawable is cleared.
        if (!mIsContentResetDisabled) {
            mUrl = null;
            setImageRatio(-1);
            setImageDrawable(null);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        // Goes through the override below, so the ratio and the constraints update before the tint
        // is applied.
        setImageBitmap(bitmap);
        if (mTintColor != null) {
            setColorFilter(mTintColor.getColorCode());
        }

        // Do Fade In Animation
        if (from == Picasso.LoadedFrom.NETWORK && mIsFadeInModeEnabled) {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(2000);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeIn);
            animation.setRepeatCount(1);
            setAnimation(animation);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Do nothing here
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Do nothing here
    }

    @Override
    public void registerConstraintLayout(AODConstraintLayout layout) {
        mConstraintLayoutWeakRef = new WeakReference<>(layout);
    }

    @Override
    public double[] getViewPaddingForKiwi() {
        return new double[] {getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom()};
    }

    @Override
    public String getViewNameForKiwi() {
        // Needs a tag on the view. Its string is the name Kiwi uses.
        return getTag().toString();
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent chain exists only once the view is attached, so the carousel search runs
        // here.
        isInCarousel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AODConstraintLayout layout;
        Variable widthVariable, heightVariable;
        // There are three cases: a style frame lets AODStyleEngine decide; a live registered
        // layout gives the solved Kiwi width and height, truncated to int (120.7 becomes 120);
        // otherwise the superclass measures.
        if (mFrame == null) {
            if (mConstraintLayoutWeakRef != null && mConstraintLayoutWeakRef.get() != null) {
                layout = mConstraintLayoutWeakRef.get();
                widthVariable = layout.getKiwiFrameById(getId()).getWidth();
                heightVariable = layout.getKiwiFrameById(getId()).getHeight();
                setMeasuredDimension((int)widthVariable.getValue(), (int)heightVariable.getValue());
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            int[] size = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(size[0], size[1]);
        }
        // Copies the measured size into the inherited viewWidth and viewHeight.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Borders are drawn first, so the image is painted on top of them.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
        return;
    }

    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // automatically calculate image ratio
        if (bm != null) {
            double bitmapHeight = bm.getHeight();
            double bitmapWidth = bm.getWidth();
            // Integer sizes are widened to double first, so 300x200 gives 1.5 rather than 1.
            setImageRatio(bitmapWidth / bitmapHeight);
        }
    }

    public void setIsContentResetDisabled(boolean isContentResetDisabled) {
        mIsContentResetDisabled = isContentResetDisabled;
    }

    public void setImageUrlDirectly(String imageSource) {
        mUrl = imageSource;
        if (mUrl != null && !mUrl.equals("")) {
            loadImage(mUrl);
        }
    }

    private void loadImage(String url) {
        // The view itself is the Target, so the result arrives in onBitmapLoaded rather than being
        // set directly.
        Picasso.with(getContext()).load(url).into((Target) this);
    }

    /**
     * Returns early when there is no layout. Otherwise it feeds the ratio into this view's Kiwi
     * frame, re-solves, requests layout, and, if the direct parent is an AODConstraintLayout,
     * passes that parent the registered layout's own solved width and height.
     */
    private void onImageRatioChanged() {
        if (mConstraintLayoutWeakRef == null) {
            return;
        } else {
            AODConstraintLayout layout = mConstraintLayoutWeakRef.get();
            if (layout == null) {
                return;
            }
            layout.getKiwiFrameById(getId()).updateImplicitConstraintsForImageRatio(mRatio);
            layout.getSolver().updateVariables();
            AODImageView.this.requestLayout();
            if (getParent() instanceof AODConstraintLayout) {
                ((AODConstraintLayout)getParent())
                        .onSizeChanged((int)layout.getKiwiFrameById(layout.getId()).getWidth().getValue(),
                        (int)layout.getKiwiFrameById(layout.getId()).getHeight().getValue());
            }
        }
    }

    /**
     * Walks up the parents. It stops with true at the first AODCarouselView, which it records with
     * a maximum zoom of 3. It stops with false at an AODRootView or at the top of the chain.
     */
    private boolean isInCarousel() {
        // search view in the upper layers
        ViewParent parentView = getParent();

        while (parentView != null) {
            if (parentView instanceof AODCarouselView) {
                carouselView = (AODCarouselView) parentView;
                setMaxZoom(3);
                return true;
            } else if (parentView instanceof AODRootView) {
                // stop at the root view
                return false;
            } else {
                parentView = parentView.getParent();
            }
        }

        return false;
    }

    /**
     * Every ratio change goes through here, so the stored value and the Kiwi constraints stay in
     * step.
     */
    private void setImageRatio(double ratio) {
        mRatio = ratio;
        onImageRatioChanged();
    }
}
