/*
 * Text input for the AOD view tree. Each edit goes to an enclosing AODSearchView, if one is found,
 * and schedules a debounced auto-suggestion request. The edit is also written to the attached
 * model under this view's tag as "text". setAODStyle turns style values into typeface, size,
 * gravity, line limits, colour, attributed or static text, input type and a search return key. The
 * search key bubbles a "search" message up through performBubbleAction. Frame, margin, shadow,
 * border, styles and view state are plain fields that AODStyleEngine reads and writes.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODAttributedText;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AODInputView extends EditText implements AODView, AODBubbleActionChainNode, KiwiAndroidView {

    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private List<AODStyle> mRegisteredStyles;
    private AODViewState mViewState;
    private AODStyle mCurrentStyle;
    private AODModel mModel;

    /**
     * Being static, it holds no reference to the input view. It holds the search view only weakly,
     * so a pending post does not keep that view alive.
     */
    private static class AutoSuggestionRunnable implements Runnable {

        WeakReference<AODSearchView> mSearchViewRef;

        public AutoSuggestionRunnable() {
            // do nothing
        }

        public void setSearchView(AODSearchView searchView) {
            // One instance is reused, and each text change replaces the search view it targets.
            mSearchViewRef = new WeakReference<AODSearchView>(searchView);
        }

        @Override
        public void run() {
            // Does nothing if no search view was set or the search view has been collected.
            if (mSearchViewRef != null && mSearchViewRef.get() != null) {
                mSearchViewRef.get().requestAutoSuggestion();
            }
        }
    }

    /**
     * Created on the first text change that finds a search view.
     */
    private AutoSuggestionRunnable mAutoSuggestionRunnable;

    public AODInputView(Context context) {
        super(context);
        // Removes the EditText's default background and padding, so size and borders come only
        // from the AOD style.
        setBackground(null);
        setPadding(0, 0, 0, 0);
        mRegisteredStyles = new ArrayList<>();
        mViewState = new AODViewState();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // trigger auto suggestion (delay an interval)
                View searchView = AODViewUtil.findOuterViewBasedOnType(AODSearchView.class, AODInputView.this);
                // With no search view found, neither the content callback nor a suggestion
                // happens.
                if (searchView != null) {
                    ((AODSearchView)searchView).onSearchInputViewContentUpdate(s, start, before, count);
                    if (mAutoSuggestionRunnable == null) {
                        mAutoSuggestionRunnable = new AutoSuggestionRunnable();
                    }
                    // Debounce: the pending request is cancelled before a new one is posted 250 ms
                    // later. Typing "abc" quickly gives one request, 250 ms after the "c".
                    AODInputView.this.removeCallbacks(mAutoSuggestionRunnable);
                    mAutoSuggestionRunnable.setSearchView((AODSearchView)searchView);
                    AODInputView.this.postDelayed(mAutoSuggestionRunnable, 250);
                }

                // update model data
                if (mModel != null) {
                    // Needs a tag on the view. The whole current text replaces the model's "text"
                    // for that tag.
                    mModel.modifyModelData(getTag().toString(), "text", s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void setAODData(HashMap<String, Object> data) {
        // A missing "model" gives null and turns off model updates. A value of another type makes
        // the cast throw ClassCastException.
        mModel = (AODModel)data.get("model");
        if (data.get("placeholder") instanceof String) {
            setHint((String)data.get("placeholder"));
            setHintTextColor(Color.GRAY);
        }
        if (data.get("text") instanceof String) {
            // mModel is assigned above first, so this setText fires the watcher and writes the
            // text back to the new model.
            setText((String)data.get("text"));
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {
        // style is used without a null check, so callers must pass a non-null style.
        mFrame = style.getFrame();

        if (style.getTextFontType() != null) {
            setTypeface(style.getTextFontType());
        }

        // -1 means unset. TextView.setTextSize(float) reads the value in sp.
        if (style.getTextFontSize() != -1.0f) {
            setTextSize(style.getTextFontSize());
        }

        // 0 means no alignment was given, and the view falls back to vertical centring.
        if (style.getTextAlignment() != 0) {
            setGravity(style.getTextAlignment());
        } else {
            // default: Gravity Center Vertical
            setGravity(Gravity.CENTER_VERTICAL);
        }

        if (style.getTextNumberOfLines() != -1) {
            setLines(style.getTextNumberOfLines());
        }

        // Integer.MAX_VALUE means unset, which leaves -1 (opaque white) free as a real colour.
        if (style.getTextColor() != Integer.MAX_VALUE) {
            setTextColor(style.getTextColor());
        }

        if (style.getAttributedText() != null) {
            AODAttributedText attributedText = style.getAttributedText();
            CharSequence result = "";

            // The context must be an Activity for this cast to succeed.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Iterator<AODAttributedText.AttributedTextElement> iter = attributedText.iterator();
            while (iter.hasNext()) {
                AODAttributedText.AttributedTextElement item = iter.next();
                // An element with null text adds an empty string, so it takes no space.
                SpannableString content = new SpannableString("");

                if (item.getText() != null) {
                    content = new SpannableString(item.getText());

                    // A font span needs both a typeface and a size. The size goes from sp to
                    // pixels with scaledDensity; at 2.0 density, 14 becomes 28 px.
                    if (item.getTextFontType() != null
                            && item.getTextFontSize() != -1.0f) {
                        TextAppearanceSpan tSpan = new TextAppearanceSpan(item.getTextFontType(),
                                Typeface.NORMAL,
                                (int)(metrics.scaledDensity * item.getTextFontSize()),
                                null, null);
                        content.setSpan(tSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Integer.MAX_VALUE marks an unset color, so opaque white (-1) can be chosen.
                    if (item.getForegroundColor() != Integer.MAX_VALUE) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(item.getForegroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (item.getBackgroundColor() != Integer.MAX_VALUE) {
                        BackgroundColorSpan colorSpan = new BackgroundColorSpan(item.getBackgroundColor());
                        content.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // TextUtils.concat keeps each element's spans in the joined text.
                result = TextUtils.concat(result, content);
            }
            setText(result);
        }

        if (style.getStaticText() != null) {
            // Runs after the attributed text, so static text replaces it when both are set.
            setText(style.getStaticText());
        }

        if (style.getMaximumNumberOfLines() != -1) {
            setMaxLines(style.getMaximumNumberOfLines());
        }

        if (style.getKeyboardType() != null) {

            // numberPad maps to the phone input class. Unknown keyboard names leave the input type
            // as it was.
            switch (style.getKeyboardType()) {
                case "numberPad":
                    setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case "emailAddress":
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "password":
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
            }
        }

        // Comes after the keyboard type, so the search return key resets the input type to plain
        // text and overrides any value set above.
        if (style.getReturnKeyType() != null) {
            if (style.getReturnKeyType().equals("search")) {
                setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                setInputType(InputType.TYPE_CLASS_TEXT);
                setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,
                                                  int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performBubbleAction(AODInputView.this, AODInputView.this, "search");
                            handled = true;
                        }
                        // Other actions return false, which leaves them to the default editor
                        // handling.
                        return handled;
                    }
                });
            }
        }

        AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {
        // setText fires the text watcher, so this also rewrites the model and schedules a
        // suggestion.
        if (data.get("text") instanceof String) {
            setText((String)data.get("text"));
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

    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String message) {
        AODViewUtil.performDefaultBubbleAction(sourceView, this, message, null);
    }

    @Override
    public double[] getViewPaddingForKiwi() {
        return new double[] {getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
    }

    @Override
    public String getViewNameForKiwi() {
        // Needs a tag on the view. Its string is the name Kiwi uses.
        return getTag().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Borders are drawn first, and the text is drawn over them.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
        return;
    }
}
