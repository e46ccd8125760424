/*
 * Shows styled text in a child TextView and places child views ("enhancements") over spots in that
 * text marked by enhancement tags in the HTML. setAODData builds these views from an items object
 * keyed by integer index. Each tag becomes a transparent replacement span stored under the same
 * index in mBlocks. Measuring gives each span its view's size, drawing records each span's top,
 * and onDraw and onLayout then move each view onto its span. When a constraint layout is
 * registered and no frame is set, measuring suggests the text's intrinsic width and height to that
 * layout's Kiwi solver, and a width change during layout re-measures and suggests a new height.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODModelService;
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
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.birkett.kiwi.DuplicateEditVariableException;
import no.birkett.kiwi.RequiredFailureException;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.UnknownEditVariableException;
import no.birkett.kiwi.Variable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODTextLayoutView extends ViewGroup implements AODView, AODBubbleActionChainNode, KiwiAndroidView, AODConstraintLayoutReferenceHolder {
    /**
     * Set from the style; when non-null, onMeasure hands sizing to
     * AODStyleEngine.measureSizeForView instead of measuring the text itself.
     */
    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private AODStyle mCurrentStyle;
    /**
     * Starts at -1 (also after resetData), so the first onLayout always counts as a width change
     * and updates the intrinsic height.
     */
    private int mPreviousWidth = -1;
    /**
     * Exact width the TextView is measured at when inside a constraint layout and the incoming
     * width is not exact.
     */
    private int mPreferredWidth = 0;
    /**
     * MIN_VALUE means no width has been recorded yet; once a plain measure pass stores its spec
     * size here, later constraint-layout passes use it instead of the text's own desired width.
     */
    private int mPreferredWidthDefaultValue = Integer.MIN_VALUE;
    private TextView mTextView;
    /**
     * Text built from the "html" data, kept so it can be set on the TextView again after span
     * sizes change; stays empty when the text comes from other sources.
     */
    private SpannableStringBuilder mResultContent = new SpannableStringBuilder("");
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private WeakReference<AODConstraintLayout> mConstraintLayoutWeakRef;
    private AODViewState mViewState = new AODViewState();
    /**
     * Enhancement views keyed by the integer name of their entry in "items"; the same key links a
     * view to its span in mBlocks.
     */
    private SparseArray<View> mEnhancementElements = new SparseArray<>();
    /**
     * Replacement spans keyed by the data-index of their tag in the HTML.
     */
    private SparseArray<AODTextReplacementSpan> mBlocks = new SparseArray<>();
    /**
     * True once the enhancement views have been measured; onLayout places them only while this is
     * set.
     */
    private boolean mIsEnhancementMeasured;
    /**
     * True only while updateIntrinsicHeightOnWidthChanged is measuring, so onMeasure just measures
     * the TextView at the given specs.
     */
    private boolean mIsMeasuringTextIntrinsicSize;

    /**
     * The TextView is added first, so it is child 0; enhancement views follow it and are removed
     * with removeViews(1, ...).
     */
    public AODTextLayoutView(Context context) {
        super(context);
        mTextView = new TextView(context);
        addView(mTextView);
    }

    @Override
    public void setAODData(HashMap<String, Object> data) {
        // Each key is handled on its own and several may appear in one call; the text is set in
        // the order "text" string, "html", "text" array, so a later source replaces an earlier
        // one.
        if (data.get("items") instanceof JSONObject) {
            JSONObject items = (JSONObject)data.get("items");
            // New items replace the previous enhancement views, and are measured on the next pass.
            removeViews(1, getChildCount() - 1);
            mEnhancementElements.clear();
            mIsEnhancementMeasured = false;
            createAndAddEnhancementViews(items);

        }

        if (data.get("text") instanceof String) {
            mTextView.setText((String) data.get("text"));
        }

        if (data.get("html") instanceof String) {
            String htmlContent = (String) data.get("html");

            // Matches a self-closing tag with a numeric index, with or without spaces before the
            // slash, e.g. <aod:enhancement data-index="3"/> and <aod:enhancement data-index="3"
            // />.
            String regex = "<aod:enhancement data-index=\"\\d+\"\\ */ *>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(htmlContent);

            // The limit -1 keeps trailing empty strings, so there is always exactly one more token
            // than there are tags.
            String[] splitTokens = pattern.split(htmlContent, -1);
            mResultContent = new SpannableStringBuilder("");
            int count = 0;
            List<SpanPosition> positions = new ArrayList<>();

            AODHtmlTagHandler tagHandler = new AODHtmlTagHandler();

            while (matcher.find()) {
                String enhancementString = matcher.group();

                // The fixed tag text holds no digits, so the first run of digits is the index;
                // "…data-index=\"12\" />" gives 12.
                Matcher m = Pattern.compile("\\d+").matcher(enhancementString);
                m.find();
                int dataIndex = Integer.parseInt(m.group());

                //start and end position for enhancement element (e.g. widget), while enhancement element is in-line
                Spanned result = Html.fromHtml(splitTokens[count], null, tagHandler);
                // The tag itself is appended unparsed, so the span has real characters to replace;
                // its text never shows because the span draws in its place.
                mResultContent.append(result);
                mResultContent.append(enhancementString);
                // Records the range of the tag just appended; e.g. after "Hi " the range [3, 3+tag
                // length) with its index.
                positions.add(new SpanPosition(mResultContent.length() - enhancementString.length(), mResultContent.length(), dataIndex));

                // The split keeps trailing empty strings, so every tag has a token before it and
                // one more token follows the last tag. For "a<tag/>b<tag/>" the split is
                // ["a","b",""]: both tags get spans and an empty piece follows.
                if (count + 1 >= splitTokens.length) {
                    count++;
                    break;
                } else {
                    count++;
                }
            }

            // After the loop count equals the number of tags, which is the index of the final
            // token; for "a<tag/>b" the tokens are ["a","b"], count is 1 and "b" is appended.
            if (count < splitTokens.length) {
                //The last piece of string (from last matched sub-string to end)
                Spanned result = Html.fromHtml(splitTokens[count], null, tagHandler);
                mResultContent.append(result);
            }

            // Spans are attached only after all text is appended, so the recorded ranges stay
            // valid. If two tags share an index, the map keeps the later span, and the earlier one
            // stays in the text at its default size.
            for (SpanPosition position : positions) {
                AODTextReplacementSpan block = new AODTextReplacementSpan();
                mBlocks.put(position.mDataIndex, block);
                mResultContent.setSpan(block, position.mStart, position.mEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // SPANNABLE keeps the buffer editable for spans, and the same builder is set again
            // later when span sizes change.
            mTextView.setText(mResultContent, TextView.BufferType.SPANNABLE);
            //make links work correctly
            mTextView.setMovementMethod(AODLinkMovementMethod.getInstance());
        }

        // Builds one string from attributed elements; elements with null text add nothing.
        if (data.get("text") instanceof JSONArray) {
            AODAttributedText at = new AODAttributedText((JSONArray)data.get("text"));
            CharSequence result = "";
            DisplayMetrics metrics = new DisplayMetrics();
            (((Activity)getContext())).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            for (AODAttributedText.AttributedTextElement item : at) {
                SpannableString content = new SpannableString("");
                if (item.getText() != null) {
                    content = new SpannableString(item.getText());

                    // A font span is added only when both family and size are given; the size
                    // becomes pixels, e.g. 14 at a scaled density of 3 gives 42 px.
                    if (item.getTextFontType() != null && item.getTextFontSize() != -1) {
                        TextAppearanceSpan tSpan = new TextAppearanceSpan(item.getTextFontType(), Typeface.NORMAL, (int)(metrics.scaledDensity * item.getTextFontSize()), null, null);
                        content.setSpan(tSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Integer.MAX_VALUE means no colour was given, so no span is added.
                    if (item.getForegroundColor() != Integer.MAX_VALUE) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(item.getForegroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (item.getBackgroundColor() != Integer.MAX_VALUE) {
                        BackgroundColorSpan colorSpan = new BackgroundColorSpan(item.getBackgroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // TextUtils.concat keeps each piece's spans in the joined text.
                result = TextUtils.concat(result, content);
            }

            SpannableString ss = new SpannableString(result);
            mTextView.setText(ss);
        }
    }

    /**
     * Each property is applied only when it differs from its "not set" value (null, -1, 0 or
     * Integer.MAX_VALUE); unset properties keep what the TextView already has.
     */
    @Override
    public void setAODStyle(AODStyle style) {
        mFrame = style.getFrame();

        if (style.getTextFontType() != null) {
            mTextView.setTypeface(style.getTextFontType());
        }

        if (style.getTextFontSize() != -1) {
            // setTextSize with one argument takes scaled pixels (sp).
            mTextView.setTextSize(style.getTextFontSize());
        }

        // Alignment 0 means none given, and the text is then centred vertically.
        if (style.getTextAlignment() != 0) {
            mTextView.setGravity(style.getTextAlignment());
        } else {
            mTextView.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (style.getTextNumberOfLines() != -1) {
            // setLines fixes the TextView to exactly that many lines of height.
            mTextView.setLines(style.getTextNumberOfLines());
        }

        if (style.getTextColor() != Integer.MAX_VALUE) {
            mTextView.setTextColor(style.getTextColor());
        }

        // Same building as the attributed "text" in setAODData; static text set after it replaces
        // it if both are present.
        if (style.getAttributedText() != null) {
            AODAttributedText at = style.getAttributedText();
            CharSequence result = "";
            DisplayMetrics metrics = new DisplayMetrics();
            (((Activity)getContext())).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            for (AODAttributedText.AttributedTextElement item : at) {
                SpannableString content = new SpannableString("");
                if (item.getText() != null) {
                    content = new SpannableString(item.getText());

                    if (item.getTextFontType() != null && item.getTextFontSize() != -1) {
                        TextAppearanceSpan tSpan = new TextAppearanceSpan(item.getTextFontType(), Typeface.NORMAL, (int)(metrics.scaledDensity * item.getTextFontSize()), null, null);
                        content.setSpan(tSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (item.getForegroundColor() != Integer.MAX_VALUE) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(item.getForegroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (item.getBackgroundColor() != Integer.MAX_VALUE) {
                        BackgroundColorSpan colorSpan = new BackgroundColorSpan(item.getBackgroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                result = TextUtils.concat(result, content);
            }

            mTextView.setText(result);
        }

        if (style.getStaticText() != null) {
            mTextView.setText(style.getStaticText());
        }

        // The last argument tells the style engine whether this view has been attached to a window
        // at least once.
        AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {
        setAODData(data);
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

    /**
     * Returns the live state object itself, the same one getAODViewState gives.
     */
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

    /**
     * Clears text, enhancement views, spans and width tracking, but keeps the style, frame and
     * recorded default width.
     */
    @Override
    public void resetData() {
        mTextView.setText("");
        mPreviousWidth = -1;
        mPreferredWidth = 0;
        removeViews(1, getChildCount() - 1);
        mEnhancementElements.clear();
        mIsEnhancementMeasured = false;
        mBlocks.clear();
        mResultContent = new SpannableStringBuilder("");
    }

    /**
     * Held weakly so this view does not keep the layout alive; onMeasure checks for a cleared
     * reference.
     */
    @Override
    public void registerConstraintLayout(AODConstraintLayout layout) {
        mConstraintLayoutWeakRef = new WeakReference<>(layout);
    }

    /**
     * The action is re-sent with this view as the caller; the incoming caller is not used.
     */
    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, null);
    }

    /**
     * Reports the TextView's padding, since padding is applied to it and not to this group.
     */
    @Override
    public double[] getViewPaddingForKiwi() {
        return new double[]{mTextView.getPaddingLeft(), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom()};
    }

    @Override
    public String getViewNameForKiwi() {
        // Requires a tag to be set; its string form names this view to the solver.
        return getTag().toString();
    }

    /**
     * Measures in one of three ways: the intrinsic-height pass, the constraint-layout path when no
     * frame is set, or the style engine when a frame is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Intrinsic pass: only the TextView is measured, so the enhancement and solver steps are
        // skipped.
        if (mIsMeasuringTextIntrinsicSize) {
                mTextView.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
        } else {
            // Enhancement elements are measured only once, and only when this view's width is
            // exact. Each element gets that width minus the TextView's horizontal padding, and
            // height spec 0 is UNSPECIFIED. The flag is cleared by resetData and new items.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && !mIsEnhancementMeasured) {
                for (int i = 0; i < mEnhancementElements.size(); i++) {
                    int key = mEnhancementElements.keyAt(i);
                    View view = mEnhancementElements.get(key);

                    view.measure(
                            MeasureSpec.makeMeasureSpec(
                                    MeasureSpec.getSize(widthMeasureSpec) - mTextView.getPaddingLeft() - mTextView.getPaddingRight(),
                                    MeasureSpec.EXACTLY), 0);

                    // A constraint layout reports the size from its solved container frame rather
                    // than from its measured size.
                    if (view instanceof AODConstraintLayout) {
                        onEnhancementElementSizeChanged(
                                view,
                                (int)((AODConstraintLayout) view).getContainerFrame().getWidth().getValue(),
                                (int)((AODConstraintLayout) view).getContainerFrame().getHeight().getValue());
                    } else {
                        // Other elements are sized to their own measurement.
                        onEnhancementElementSizeChanged(view, view.getMeasuredWidth(), view.getMeasuredHeight());
                    }
                }

                mIsEnhancementMeasured = true;
            }

            // Without a frame, size comes from the text, either directly or through the constraint
            // layout's solver.
            if (mFrame == null) {

                // An exact width, or no registered layout, is measured directly, and the spec's
                // size is stored as the preferred width for later non-exact passes.
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY || mConstraintLayoutWeakRef == null) {
                    mTextView.measure(widthMeasureSpec, heightMeasureSpec);
                    setMeasuredDimension(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
                    mPreferredWidthDefaultValue = MeasureSpec.getSize(widthMeasureSpec);
                } else {
                    AODConstraintLayout layout = mConstraintLayoutWeakRef.get();
                    if (layout != null) {
                        // Width the solver currently gives this view's frame, looked up by this
                        // view's id.
                        int frameWidth = (int)(layout.getKiwiFrameById(getId()).getWidth().getValue());
                        if (mPreferredWidthDefaultValue == Integer.MIN_VALUE) {
                            // Desired single-line width plus horizontal padding, capped by a
                            // positive frame width; e.g. text 300 + padding 20 + 20 = 340, with
                            // frame 250 the result is 250.
                            int intrinsicWidth = (int) Layout.getDesiredWidth(mTextView.getText(), mTextView.getPaint()) + mTextView.getPaddingLeft() + mTextView.getPaddingRight();
                            if (frameWidth > 0) {
                                mPreferredWidth = Math.min(frameWidth, intrinsicWidth);
                            } else {
                                mPreferredWidth = intrinsicWidth;
                            }
                        } else {
                            mPreferredWidth = mPreferredWidthDefaultValue;
                        }

                        // Measuring at the chosen width with unbounded height finds the height the
                        // wrapped text needs.
                        mTextView.measure(
                                MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        setMeasuredDimension(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());

                        Variable intrinsicWidthVariable = layout.getKiwiFrameById(getId()).getIntrinsicWidth();
                        Variable intrinsicHeightVariable = layout.getKiwiFrameById(getId()).getIntrinsicHeight();
                        //register the intrinsic size variables with the solver and suggest the measured size
                        try {
                            if (!layout.getSolver().hasEditVariable(intrinsicWidthVariable))
                                layout.getSolver().addEditVariable(intrinsicWidthVariable, Strength.FAKE_REQUIRED);
                            if (!layout.getSolver().hasEditVariable(intrinsicHeightVariable))
                                layout.getSolver().addEditVariable(intrinsicHeightVariable, Strength.FAKE_REQUIRED);
                        } catch (DuplicateEditVariableException e) {
                            e.printStackTrace();
                        } catch (RequiredFailureException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Empty text suggests height 0, so an empty label takes no height in
                            // the constraint layout.
                            layout.getSolver().suggestValue(intrinsicWidthVariable, getMeasuredWidth());
                            if (mTextView.getText().length() == 0)
                                layout.getSolver().suggestValue(intrinsicHeightVariable, 0);
                            else
                                layout.getSolver().suggestValue(intrinsicHeightVariable, getMeasuredHeight());
                        } catch (UnknownEditVariableException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The layout has been collected, so the TextView is measured at the last
                        // preferred width without touching the solver.
                        mTextView.measure(
                                MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        setMeasuredDimension(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
                    }

                    // Final measure with an exact height: 0 for empty text, otherwise the height
                    // just found, so the TextView and this view agree.
                    if (mTextView.getText().length() == 0) {
                        mTextView.measure(
                                MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                    } else {
                        mTextView.measure(
                                MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                    }
                    setMeasuredDimension(mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
                }
            } else {
                // With a frame, size[0] is the width and size[1] the height chosen by the style
                // engine.
                int[] size = AODStyleEngine.measureSizeForView(this, widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(size[0], size[1]);
            }
        }
    }

    /**
     * A width change re-measures the text for its new height and updates the solver before
     * children are placed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPreviousWidth != r - l) {
            updateIntrinsicHeightOnWidthChanged(r - l);
            mPreviousWidth = r - l;
        }

        // The TextView fills this view; enhancement views sit on top of it.
        mTextView.layout(0, 0, r - l, b - t);

        if (mIsEnhancementMeasured) {
            for (int i = 0; i < mEnhancementElements.size(); i++) {
                int key = mEnhancementElements.keyAt(i);
                View view = mEnhancementElements.get(key);

                AODTextReplacementSpan block = mBlocks.get(key);
                // An item whose index has no tag in the text has no span to sit over.
                if (block == null) continue;
                // The view is placed at the span's horizontal offset plus left padding and at the
                // top recorded during the last draw plus top padding. It extends to the right
                // padding edge, with the span's height.
                view.layout(
                        block.mCoordinate.left + mTextView.getPaddingLeft(),
                        block.mTop + mTextView.getPaddingTop(),
                        r - l - mTextView.getPaddingRight(),
                        block.mCoordinate.bottom + block.mTop + mTextView.getPaddingTop());
            }
        }
    }

    /**
     * Borders are drawn first, so anything drawn by super.onDraw appears over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);

        // The TextView's draw has just run each span's draw, which may have moved a span's top.
        for (int i = 0; i < mBlocks.size(); i++) {
            int key = mBlocks.keyAt(i);
            AODTextReplacementSpan block = mBlocks.get(key);
            View view = mEnhancementElements.get(key);
            // A tag without a matching item has no view to move.
            if (block.mIsTopChanged && view != null) {
                // Asking the view for layout reaches this group too, whose onLayout then places it
                // at the new top.
                view.requestLayout();
                block.mIsTopChanged = false;
            }
        }
    }

    /**
     * Finds the index of the given view by identity and resizes the span with that index; a view
     * not in the map, or an index with no span, changes nothing.
     */
    public void onEnhancementElementSizeChanged(View view, int width, int height) {
        int index = -1;

        for (int i = 0; i < mEnhancementElements.size(); i++) {
            int key = mEnhancementElements.keyAt(i);
            View element = mEnhancementElements.get(key);
            if (element != null && element == view) {
                index = key;
            }
        }

        if (index != -1) {
            AODTextReplacementSpan block = mBlocks.get(index);
            if (block != null) {
                block.setSize(width, height);

                // Setting the text again makes the TextView rebuild its layout, so the span's new
                // size is read through getSize; empty content means the text came from another
                // source and is left as is.
                if (!mResultContent.toString().equals("")) {
                    mTextView.setText(mResultContent, TextView.BufferType.SPANNABLE);
                    mTextView.invalidate();
                }

                // Layout runs again so onLayout places the views using the new span sizes.
                requestLayout();
            }
        }
    }

    /**
     * These expose the inner TextView's measured size, padding and background, which belong to it
     * and not to this group.
     */
    public int getTextViewMeasuredWidth() {
        return mTextView.getMeasuredWidth();
    }

    public int getTextViewMeasuredHeight() {
        return mTextView.getMeasuredHeight();
    }

    public void measureTextView(int widthSpec, int heightSpec) {
        mTextView.measure(widthSpec, heightSpec);
    }

    public void setTextViewBackground(Drawable drawable) {
        mTextView.setBackground(drawable);
    }

    public void setTextViewPadding(int left, int top, int right, int bottom) {
        mTextView.setPadding(left, top, right, bottom);
    }

    public int[] getTextViewPadding() {
        return new int[] {mTextView.getPaddingLeft(), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom()};
    }

    /**
     * Finds the height the text needs at a new width and suggests it to the solver, then lays out
     * again.
     */
    private void updateIntrinsicHeightOnWidthChanged(int updatedWidth){
        mIsMeasuringTextIntrinsicSize = true;
        // Exact width with unbounded height; the flag set just before makes onMeasure measure only
        // the TextView, which also overwrites this view's measured size.
        measure(MeasureSpec.makeMeasureSpec(updatedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mIsMeasuringTextIntrinsicSize = false;
        if(mConstraintLayoutWeakRef!=null) {
            AODConstraintLayout layout = mConstraintLayoutWeakRef.get();
            if(layout!=null){
                Variable intrinsicHeightVariable = layout.getKiwiFrameById(getId()).getIntrinsicHeight();
                try {
                    if (!layout.getSolver().hasEditVariable(intrinsicHeightVariable))
                        layout.getSolver().addEditVariable(intrinsicHeightVariable, Strength.FAKE_REQUIRED);
                } catch (DuplicateEditVariableException | RequiredFailureException e) {
                    e.printStackTrace();
                }

                try {
                    // Empty text suggests height 0, matching what onMeasure suggests.
                    if (mTextView.getText().length() == 0)
                        layout.getSolver().suggestValue(intrinsicHeightVariable, 0);
                    else
                        layout.getSolver().suggestValue(intrinsicHeightVariable, getMeasuredHeight());
                } catch (UnknownEditVariableException e) {
                    e.printStackTrace();
                }
                // Pushes the solved values into the variables, so frames read during the next
                // layout reflect the new height.
                layout.getSolver().updateVariables();
                requestLayout();
            }
        }
    }

    /**
     * Builds one child view per entry of items and stores it under the entry's name as an integer;
     * entries whose name or value cannot be read are skipped.
     */
    private void createAndAddEnhancementViews(JSONObject items) {
        JSONArray names = items.names();
        int count = names.length();
        int index;
        for (int i = 0; i < count; i++) {
            String name;
            try {
                name = names.get(i).toString();
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // The name must be an integer string; "7" links the view to the tag with
            // data-index="7".
            index = Integer.parseInt(name);
            JSONObject item;
            try {
                item = (JSONObject)items.get(name);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            final AODModel elementModel = new AODModel(item, AODModelService.getInstance(getContext()));
            final View elementView = elementModel.createView(null, elementModel.getViewKey(), null, getContext(), null);
            // A click on the view runs the click action of the model it was built from.
            elementView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    elementModel.setClickAction(getContext(), elementView);
                }
            });
            addView(elementView);

            // Constraint layouts get a reference back to this view.
            if (elementView instanceof AODConstraintLayout) {
                ((AODConstraintLayout) elementView).registerTextLayoutView(this);
            }

            mEnhancementElements.put(index, elementView);
            // Properties and styles are mapped after the view is added as a child.
            elementModel.mapProperties(elementView, false);
            elementModel.mapStyles(elementView);
        }
    }

    /**
     * Holds space in the text for one enhancement view: getSize reserves its width and height, and
     * draw records where the line put it.
     */
    private static class AODTextReplacementSpan extends ReplacementSpan {
        private Rect mCoordinate = new Rect(0, 0, 1080, 200); //default size until the enhancement element is measured
        /**
         * Set by draw when the recorded top moved; onDraw clears it after asking the view for
         * layout.
         */
        private boolean mIsTopChanged;
        /**
         * Top of the span in TextView content coordinates, as recorded during the last draw.
         */
        private int mTop;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Only the ascent takes the height, so the line is at least that tall above the
            // baseline; e.g. a 400x120 box returns width 400 with ascent -120 and descent 0. The
            // metrics are changed only when non-null.
            if (fm != null) {
                fm.ascent = -mCoordinate.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return mCoordinate.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Drawn as a transparent box, so the tag text is hidden and the view placed over it
            // shows instead.
            canvas.save();
            int transY = top;
            canvas.translate(x, transY);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(mCoordinate, paint);
            canvas.restore();
            // The change is checked before mTop is overwritten; mCoordinate.top is 0, so this
            // compares the line's top with the previous one.
            mIsTopChanged = mCoordinate.top + transY != mTop;
            mTop = mCoordinate.top + transY;
        }

        /**
         * The box always starts at 0,0; only width and height change.
         */
        public void setSize(int width, int height) {
            mCoordinate.set(0, 0, width, height);
        }
    }

    /**
     * Character range [mStart, mEnd) of one tag in the built text and its data index, kept until
     * all text is appended.
     */
    private static class SpanPosition {
        private int mStart;
        private int mEnd;
        private int mDataIndex;

        public SpanPosition(int s, int e, int d) {
            mStart = s;
            mEnd = e;
            mDataIndex = d;
        }
    }
}
