/*
 * A TextView that takes part in the AOD view system. setAODData fills it from model data (a plain
 * string, HTML with tappable links, or a JSON array of styled runs turned into spans), and
 * setAODStyle applies font, size, alignment, line limit, colour, attributed or static text, then
 * the shared styles through AODStyleEngine. When no frame is set and an AODConstraintLayout has
 * been registered, onMeasure works out a preferred width capped by the Kiwi frame width and feeds
 * the measured width and height into that layout's solver as edit variables. layout() re-measures
 * whenever the width changes and pushes the new height; mIsMeasuringTextIntrinsicSize makes that
 * nested measure skip the solver path. Frame, shadow, border, margin, view state and registered
 * styles are kept here for the style engine to read.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODAttributedText;
import com.obbevel.android.aodlib.Helpers.AODHtmlTagHandler;
import com.obbevel.android.aodlib.Helpers.AODLinkMovementMethod;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODConstraintLayoutReferenceHolder;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.birkett.kiwi.DuplicateEditVariableException;
import no.birkett.kiwi.RequiredFailureException;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.UnknownEditVariableException;
import no.birkett.kiwi.Variable;

import org.json.JSONArray;

public class AODTextView extends TextView implements AODView, AODBubbleActionChainNode, KiwiAndroidView,
        AODConstraintLayoutReferenceHolder {

    /**
     * Starts at -1 so the first layout() always counts as a width change and pushes an intrinsic
     * height; resetData puts it back to -1.
     */
    private int mPreviousWidth = -1;
    /**
     * Width forced onto the view in the frameless path; it is 0 for empty text and stays at its
     * last value when the layout is gone.
     */
    private int mPreferredWidth = 0;
    /**
     * Integer.MIN_VALUE means no exact width has been seen yet. Once an EXACTLY width spec
     * arrives, its size is stored here and replaces the computed text width in later measures.
     */
    private int mPreferredWidthDefaultValue = Integer.MIN_VALUE;
    /**
     * True only during the nested measure() in updateIntrinsicHeightOnWidthChanged, so onMeasure
     * goes straight to the TextView measurement instead of touching the solver again.
     */
    private boolean mIsMeasuringTextIntrinsicSize;
    private AODViewState mViewState;
    private List<AODStyle> mRegisteredStyles;
    private AODStyle mCurrentStyle;
    /**
     * Weak, so this view does not keep the layout alive; both users check the reference and its
     * target for null.
     */
    private WeakReference<AODConstraintLayout> mConstraintLayoutWeakRef;

    //***START View Properties***
    private AODStyle.AODFrame mFrame;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private int[] mMargin;
    //***END View Properties***

    public AODTextView(Context context) {
        super(context);
        mRegisteredStyles = new ArrayList<>();
        mViewState = new AODViewState();
        // Black is only a starting colour; a style text colour other than Integer.MAX_VALUE
        // replaces it.
        this.setTextColor(Color.BLACK);
    }

    //--- START of Methods for Content Management

    @Override
    public void setAODData(HashMap<String, Object> modelData) {
        // The keys are checked in order: "text" string, then "html", then "text" array. When both
        // a text string and html are present, the html wins because it is set last.
        if (modelData.get("text") instanceof String) {
            this.setText((String)modelData.get("text"));
        }
        if (modelData.get("html") instanceof String) {
            // A null image getter means images are not loaded; the custom tag handler handles tags
            // beyond the built-in ones, and the link movement method makes link spans respond to
            // taps.
            this.setText(Html.fromHtml((String)modelData.get("html"), null, new AODHtmlTagHandler()));
            this.setMovementMethod(AODLinkMovementMethod.getInstance());
        }
        if (modelData.get("text") instanceof JSONArray) {
            AODAttributedText at = new AODAttributedText((JSONArray) modelData.get("text"));
            CharSequence textToApplyStyle = "";
            // The context must be an Activity; any other context fails the cast on the next line.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);  //Get the display metrics
            for (AODAttributedText.AttributedTextElement e : at) {
                SpannableString spannableString = new SpannableString("");
                if (e.getText() != null) {
                    spannableString = new SpannableString(e.getText());   //Create a new SpannableString for each attributed text element
                    // A font span is added only when both the type and the size are given; -1.0f
                    // marks an unset size.
                    if (e.getTextFontType() != null && e.getTextFontSize() != -1.0f) {

                        // The size is scaled by scaledDensity and truncated to whole pixels, e.g.
                        // 15 at a scaledDensity of 2.5 gives 37 px.
                        TextAppearanceSpan tSpan = new TextAppearanceSpan(e.getTextFontType(), Typeface.NORMAL, ((int)(dm.scaledDensity * e.getTextFontSize())), null,null);
                        spannableString.setSpan(tSpan,0,spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                    // Integer.MAX_VALUE marks "no colour" for both the foreground and the
                    // background.
                    if (e.getForegroundColor() != Integer.MAX_VALUE) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(e.getForegroundColor());
                        spannableString.setSpan(colorSpan, 0, spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                    if (e.getBackgroundColor() != Integer.MAX_VALUE) {
                        BackgroundColorSpan colorSpan = new BackgroundColorSpan(e.getBackgroundColor());
                        spannableString.setSpan(colorSpan, 0, spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                }
                // Elements with null text add an empty string, so they drop out without stopping
                // the loop.
                textToApplyStyle = TextUtils.concat(textToApplyStyle, spannableString);
            }
            // Wrapping the concatenated sequence keeps each element's spans in the final text.
            SpannableString finalText = new SpannableString(textToApplyStyle);
            this.setText(finalText);
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {

        // Assigned even when null, so a style without a frame switches onMeasure to the intrinsic,
        // solver-driven path.
        mFrame = style.getFrame();

        if (style.getTextFontType() != null) {
            setTypeface(style.getTextFontType());
        }

        // The single-argument setTextSize reads the value as sp.
        if (style.getTextFontSize() != -1.0f) {
            setTextSize(style.getTextFontSize());
        }

        // 0 means no alignment; any other value is passed on as gravity flags.
        if (style.getTextAlignment() != 0) {
            setGravity(style.getTextAlignment());
        }

        // -1 means no line limit; when a limit is set, overflowing text ends with an ellipsis.
        if (style.getTextNumberOfLines() != -1) {
            setMaxLines(style.getTextNumberOfLines());
            setEllipsize(TextUtils.TruncateAt.END);
        }

        if (style.getTextColor() != Integer.MAX_VALUE) {
            setTextColor(style.getTextColor());
        }

        // Builds spans the same way setAODData does for a JSON text array, but sets the
        // concatenated sequence directly.
        if (style.getAttributedText() != null) {
            AODAttributedText at = style.getAttributedText();
            CharSequence textToApplyStyle = "";
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);  //Get the display metrics
            for (AODAttributedText.AttributedTextElement e : at) {
                SpannableString spannableString = new SpannableString("");
                if (e.getText() != null) {
                    spannableString = new SpannableString(e.getText());   //Create a new SpannableString for each attributed text element
                    if (e.getTextFontType() != null && e.getTextFontSize() != -1.0f) {

                        TextAppearanceSpan tSpan = new TextAppearanceSpan(e.getTextFontType(), Typeface.NORMAL, ((int)(dm.scaledDensity * e.getTextFontSize())), null,null);
                        spannableString.setSpan(tSpan,0,spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                    if (e.getForegroundColor() != Integer.MAX_VALUE) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(e.getForegroundColor());
                        spannableString.setSpan(colorSpan, 0, spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                    if (e.getBackgroundColor() != Integer.MAX_VALUE) {
                        BackgroundColorSpan colorSpan = new BackgroundColorSpan(e.getBackgroundColor());
                        spannableString.setSpan(colorSpan, 0, spannableString.length(), (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
                    }
                }
                textToApplyStyle = TextUtils.concat(textToApplyStyle, spannableString);
            }
            this.setText(textToApplyStyle);
        }

        // Applied after attributed text, so static text replaces it when a style has both.
        if (style.getStaticText() != null) {
            setText(style.getStaticText());
        }

        //Set properties that all AODViews have in common
        AODStyleEngine.applyGeneralStyles(this, style, this.getWindowAttachCount() != 0);
    }
    //--- END of methods for Content Management


    //--- START of methods for  AODView interface


    @Override
    public void onModelDataUpdated(HashMap<String, Object> modelData) {
        // Model updates go through the same path as the first data load.
        setAODData(modelData);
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
        // Returns the live state object rather than a snapshot, so later changes to the state show
        // through.
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState) {
        // Replaces the reference; the caller's object becomes this view's state.
        this.mViewState = viewState;
    }
    //---END of View State Management Methods

    //---START of Style Engine Integration Methods
    @Override
    public void registerStyleToAODView(AODStyle style) {
        // Registration goes through AODStyleEngine rather than adding to mRegisteredStyles here.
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
    //---END of Style Engine Integration Methods

    @Override
    public void resetData() { //Called in cases of view recycling
        // Clears the text and returns the width fields to their starting values, so a recycled
        // view works out its preferred width afresh.
        this.setText("");
        mPreviousWidth = -1;
        mPreferredWidth = 0;
        mPreferredWidthDefaultValue = Integer.MIN_VALUE;
    }

    @Override
    public void registerConstraintLayout(AODConstraintLayout constraintLayout) {
        // Needed before onMeasure and updateIntrinsicHeightOnWidthChanged can talk to the solver;
        // without it both skip the solver.
        mConstraintLayoutWeakRef = new WeakReference<>(constraintLayout);
    }

    //--- END of Methods for AODView interface

    //--- START of Methods for the KiwiAndoridView Interface
    @Override
    public double[] getViewPaddingForKiwi() {
        // Left, top, right, bottom order, widened to doubles for the Kiwi side.
        double[] padding = {
                (double)this.getPaddingLeft(),
                (double)this.getPaddingTop(),
                (double)this.getPaddingRight(),
                (double)this.getPaddingBottom()
        };
        return padding;
    }

    @Override
    public String getViewNameForKiwi() {
        // The view's tag serves as its Kiwi name, so it must be set; a null tag throws here.
        return this.getTag().toString();
    }
    //--- END of Methods for the KiwiAndoridView Interface

    //--- START of Methods for AODBubbleActionChainNode
    @Override
    public void performBubbleAction(View view, View touchedView, String bubbleAction) {
        // Passes this view as the chain node; the touched view is not forwarded.
        AODViewUtil.performDefaultBubbleAction(view, this, bubbleAction, null);
    }
    //--- END of Methods for AODBubbleActionChainNode





    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Only calculate the intrinsic frame if the view is not being measured as a result of text updates
        if (mIsMeasuringTextIntrinsicSize) {
            // Nested measure from updateIntrinsicHeightOnWidthChanged: the caller only needs the
            // TextView's own height at the given width.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // A null frame selects intrinsic sizing; with a frame, the style engine measures at the
        // end of this method.
        if (mFrame == null) {
            // An EXACTLY width, or no registered layout, takes the plain path further down, which
            // records that exact width.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && mConstraintLayoutWeakRef != null) {
                AODConstraintLayout constraintLayout = mConstraintLayoutWeakRef.get();
                // If the layout has been collected, the else branch measures with whatever
                // mPreferredWidth already holds.
                if (constraintLayout != null) {


                    //Get the constraint layout frame width so you can use this width in the TextViews
                    //calculation of its preferred width
                    int constraintLayoutWidth = (int)constraintLayout.getKiwiFrameById(this.getId()).getWidth().getValue();

                    //If there is no text set the width to 0
                    if (this.getText() != null && this.getText().length() > 0) {
                        //Need to only get the desired width once...thus use a default value
                        if (mPreferredWidthDefaultValue == Integer.MIN_VALUE) {
                            //Dynamically calculate the preferred width of of the text view
                            //so the TextView can define the value that it computes to
                            int desiredFullTextWidth = (int)Math.ceil(Layout.getDesiredWidth(getText(), getPaint()) + this.getPaddingLeft() + this.getPaddingRight());
                            // Caps the text width at the layout frame width: for a frame of 300
                            // and text wanting 420, the result is 300. A frame width of 0 or less
                            // leaves 420.
                            if (constraintLayoutWidth > 0) {
                                mPreferredWidth = Math.min(constraintLayoutWidth, desiredFullTextWidth);
                            } else {
                                mPreferredWidth = desiredFullTextWidth;
                            }
                        } else {
                            // An exact width seen earlier takes priority over the text's own
                            // width.
                            mPreferredWidth = mPreferredWidthDefaultValue;
                        }
                    } else {
                        // Empty or null text gets zero width.
                        mPreferredWidth = 0;
                    }


                    if (this.getText() != null && this.getText().length() > 0) {
                        //Measure with the preferred width and an unspecified height
                        super.onMeasure(MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    } else {
                        // Empty text is measured to a 0x0 box.
                        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                    }

                    //Get the intrinsic size variables of the TextView
                    Variable intrinsicWidth = constraintLayout.getKiwiFrameById(this.getId()).getIntrinsicWidth();
                    // These intrinsic size variables are what the solver reads as this view's
                    // content size.
                    Variable intrinsicHeight = constraintLayout.getKiwiFrameById(this.getId()).getIntrinsicHeight();

                    //Set the intrinsic width and height to be edit variables for the solver
                    try {
                        if (!constraintLayout.getSolver().hasEditVariable(intrinsicWidth)) {
                            // Each variable is added once with FAKE_REQUIRED strength; the
                            // hasEditVariable checks keep repeated measures from adding it again.
                            constraintLayout.getSolver().addEditVariable(intrinsicWidth, Strength.FAKE_REQUIRED);
                        }
                        if (!constraintLayout.getSolver().hasEditVariable(intrinsicHeight)) {
                            constraintLayout.getSolver().addEditVariable(intrinsicHeight, Strength.FAKE_REQUIRED);
                        }
                    } catch (DuplicateEditVariableException e) {
                        // Solver errors are only printed; measurement goes on either way.
                        e.printStackTrace();
                    } catch (RequiredFailureException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Pushes the measured width, plus the measured height, or 0 for empty
                        // text, as suggested values for the intrinsic variables.
                        constraintLayout.getSolver().suggestValue(intrinsicWidth, this.getMeasuredWidth());
                        if (this.getText() != null && this.getText().length() > 0) {
                            constraintLayout.getSolver().suggestValue(intrinsicHeight, this.getMeasuredHeight());
                        } else {
                            constraintLayout.getSolver().suggestValue(intrinsicHeight, 0);
                        }
                    } catch (UnknownEditVariableException e) {
                        e.printStackTrace();
                    }

                } else {
                    // No layout available: the width is the last mPreferredWidth (0 before any
                    // earlier pass), with unbounded height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                }// if constraintLayout != null
                if (this.getText() != null && this.getText().length() > 0) {
                    // Overrides the TextView's own measured width with the preferred width and
                    // keeps the measured height.
                    setMeasuredDimension(mPreferredWidth, this.getMeasuredHeight());
                } else {
                    setMeasuredDimension(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                // An exact width, or no layout registered, is measured as-is.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                //Remember the given width so later measurements keep it as the preferred width
                mPreferredWidthDefaultValue = MeasureSpec.getSize(widthMeasureSpec);

            }
        } else {


            // The engine returns width at index 0 and height at index 1.
            int[] dimensions = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(dimensions[0], dimensions[1]);
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {

        //Handle dynamic height growth for text views
        if (mPreviousWidth != r - l) { //meaning the width has changed
            // Runs before super.layout so the solver has the height for the new width; the -1
            // start value makes the first layout always take this branch.
            updateIntrinsicHeightOnWidthChanged(r - l);
            mPreviousWidth = r - l;
        }

        super.layout(l, t, r, b);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Borders are drawn first, so the text paints over them.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        // The parent state is wrapped in a Bundle under "superState"; onRestoreInstanceState
        // unwraps the same key.
        bundle.putParcelable("superState", superParcelable);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Parcelable unwrappedParcelable;
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            unwrappedParcelable = bundle.getParcelable("superState");
        } else {
            // A state that is not a Bundle is passed to the parent unchanged.
            unwrappedParcelable = state;
        }
        super.onRestoreInstanceState(unwrappedParcelable);
        // After the parent state comes back, the style the engine currently reports as valid is
        // applied again.
        this.setAODStyle(this.getValidStyle());
    }


    public void resetKiwiMeasuringParameter() {
        // Clears both cached widths, so the next frameless onMeasure computes them from the text
        // again.
        mPreferredWidthDefaultValue = Integer.MIN_VALUE;
        mPreferredWidth = 0;
    }


    private void updateIntrinsicHeightOnWidthChanged(int updatedWidth) {
        //Measure the view with the current width, thus the text view will set its new frame
        mIsMeasuringTextIntrinsicSize = true;
        // Exact width and unspecified height give the height the wrapped text needs at that width;
        // the flag keeps onMeasure from going into the solver path.
        measure(MeasureSpec.makeMeasureSpec(updatedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Cleared right away, so later measures take the normal path.
        mIsMeasuringTextIntrinsicSize = false;

        //Update the solver with the new intrinsic height
        if (mConstraintLayoutWeakRef != null) {
            AODConstraintLayout constraintLayout = mConstraintLayoutWeakRef.get();
            if (constraintLayout != null) {
                // Only the height is updated here; the intrinsic width stays as the last onMeasure
                // suggested it.
                Variable intrinsicHeight = constraintLayout.getKiwiFrameById(this.getId()).getIntrinsicHeight();
                try {
                    if (!constraintLayout.getSolver().hasEditVariable(intrinsicHeight)) {
                        constraintLayout.getSolver().addEditVariable(intrinsicHeight, Strength.FAKE_REQUIRED);
                    }
                } catch (DuplicateEditVariableException e) {
                    // As in onMeasure, solver errors are only printed.
                    e.printStackTrace();
                } catch (RequiredFailureException e) {
                    e.printStackTrace();
                }
                try {
                    if (this.getText().length() == 0) {
                        constraintLayout.getSolver().suggestValue(intrinsicHeight, 0);
                    } else {
                        // The height just measured at the new width becomes the suggested
                        // intrinsic height; empty text suggests 0 instead.
                        constraintLayout.getSolver().suggestValue(intrinsicHeight, this.getMeasuredHeight());
                    }
                } catch (UnknownEditVariableException e) {
                    e.printStackTrace();
                }

                //After the solver has been updated with the intrinsic height call the function the update
                //the frames of all the views
                constraintLayout.getSolver().updateVariables();

                //Call requestLayout of the TextView so the view will be placed accordingly
                requestLayout();
            }
        }
    }
}
