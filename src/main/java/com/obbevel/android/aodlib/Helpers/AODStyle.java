/*
 * Holds the parsed visual and behavioral style of one view, built from a JSON style object, as
 * typed fields that views read back through getters. The constructor keeps the raw object and
 * passes it to updateStyle. updateStyle checks each known key with has() and overwrites only the
 * fields whose keys are present, so a second call with a smaller object layers its values on top
 * of the earlier ones. Most read or parse failures are logged and leave the field at its earlier
 * value or a fixed fallback. Nested static classes carry compound values: colors that may be
 * gradients, frame geometry, shadow, border, and the set of conditions the style applies under.
 */
package com.obbevel.android.aodlib.Helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Views.AODMediaInputButton;
import com.obbevel.android.aodlib.Views.AODTabView;

import java.util.HashSet;

import org.codehaus.jparsec.error.ParserException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The style of a component/view in the AOD file to update the view
 *
 */
public class AODStyle {
    /**
     * Tag used by every Log.e call in updateStyle, so all style parsing errors share one log tag.
     */
    private static final String LOG_TAG = AODStyle.class.getSimpleName();
    /**
     * The object given to the constructor. updateStyle never replaces it, so getStyleData keeps
     * returning the first JSON even after later updates have changed the fields.
     */
    private JSONObject mStyleData;
    /**
     * Set to true at the end of each updateStyle run and cleared only through setUpdated. A caller
     * can reset it and later check whether new style data was applied since then.
     */
    private boolean mIsUpdated;
    /**
     * Starts with an empty condition set and no name until setStyleCondition supplies both.
     */
    private AODStyleCondition mStyleCondition = new AODStyleCondition();
    /**
     * Starts as an AODColor with the default color code and no gradient. It stays that way unless
     * a backgroundColor key is present.
     */
    private AODColor mBackgroundColor = new AODColor();
    /**
     * Null until a frame value parses. A failed read or parse keeps whatever frame an earlier
     * update produced.
     */
    private AODFrame mFrame = null;
    /**
     * Kept as the raw padding text; nothing in this class parses it.
     */
    private String mPadding = null;
    /**
     * Insets returned by the dp-aware insets parser; null until a margin value parses.
     */
    private int[] mMargin = null;
    /**
     * Stays -1 until an alpha value parses, so readers can tell an unset alpha from a real 0.
     */
    private float mAlpha = -1;
    private String mBackgroundImage = null;
    /**
     * Created by the first shadow key seen and then shared by all four shadow keys, so each key
     * changes only its own property and the rest keep AODShadow defaults.
     */
    private AODShadow mShadow = null;
    /**
     * Created by borderWidth or borderColor, whichever comes first. A style with only one of them
     * still gets a border object whose other value is the field default.
     */
    private AODBorder mBorder = null;
    /**
     * Stays -1 until cornerRadius parses.
     */
    private float mCornerRadius = -1;

    private AODColor mTabIndicatorColor = null;
    private AODColor mTabBarColor = null;
    /**
     * Nothing in updateStyle writes this, so it always equals AODTabView.TAB_BAR_HEIGHT.
     */
    private int mTabBarHeight = AODTabView.TAB_BAR_HEIGHT;

    /**
     * Null until a font key is seen, and also when the font map lookup yields null.
     * getTextFontType replaces null with sans serif.
     */
    private Typeface mTextFontType = null;
    private float mTextFontSize = -1;
    /**
     * A Gravity bit mask. Zero means no horizontal alignment was chosen yet; the vertical
     * alignment step checks for zero before adding Gravity.START.
     */
    private int mTextAlignment = 0;
    private int mTextNumberOfLines = -1;
    /**
     * Stays black until a textColor key is present.
     */
    private int mTextColor = Color.BLACK;
    /**
     * Filled when the text value is a JSON array. A plain text value goes to mStaticText instead.
     */
    private AODAttributedText mAttributedText = null;
    private String mStaticText = null;
    private String mContentMode = null;
    private int mMinHeight = -1;
    private JSONArray mCassowaryConstraints = null;
    private boolean mIsZoomable = false;
    private boolean mIsFadeInMode = false;
    private AODColor mTintColor = null;
    /**
     * Holds Integer.MAX_VALUE until a selectedColor key is present, then holds the resolved color
     * code.
     */
    private int mSelectedColor = Integer.MAX_VALUE;
    private int mMaxNumberOfLines = -1;
    private String mKeyboardType = null;
    private String mReturnKeyType = null;
    /**
     * True unless a scrollDirection of "horizontal" has been seen. No key sets it back to true.
     */
    private boolean mCanScrollVertically = true;
    /**
     * Set to true only by a layout value of "burger"; no later update clears it.
     */
    private boolean mHamburgerEnabled;
    private boolean mEvenlyDistributedTabs;
    private boolean mIsBottomTabMode;
    private AODColor mTitleBarTintColor;
    private AODColor mTitleBarIconTintColor;
    private boolean mHorizontalScrollIndicator = false;
    private boolean mVerticalScrollIndicator = false;
    private JSONObject mSearchViewKeys;

    //Grid
    private JSONArray mGridTemplates = null;
    /**
     * Holds the raw layout value, so it also becomes "burger" for a hamburger layout. The list and
     * grid blocks compare it against "list" and "grid".
     */
    private String mGridLayoutType = null;
    /**
     * These defaults describe a single-column list with no spacing until a listLayout object
     * overrides them.
     */
    private int mColumnCount = 1;
    private int mLineSpacing = 0;
    private int mColumnSpacing = 0;
    private boolean mDynamicAnimation = false;

    private boolean mIsPaginationDisabled = false;
    private boolean mIsOverScrollGlowEnabled = false;
    /**
     * True unless refreshEnabled is the text "false". Later updates cannot turn it back on.
     */
    private boolean mRefreshEnabled = true;
    private boolean mIsFullScreen;

    /**
     * Page indicator position used until pageIndicatorPosition is present.
     */
    private String mPageIndicatorPosition = "bottom";
    private AODColor mCurrentPageIndicatorTintColor = null;
    private AODColor mPageIndicatorTintColor = null;
    private AODColor mPageIndicatorBackgroundColor = null;
    private boolean mIsCircularCarousel;
    /**
     * Null until mediaTypes is present; afterwards one of VIDEO, PHOTO or VIDEO_PHOTO.
     */
    private AODMediaInputButton.MediaInputType mMediaInputType;
    private String mMediaThumbnailViewKey;
    private boolean mIsClosedCaptionsDisabled = false;

    /**
     * Keeps the given object and applies it at once. updateStyle catches JSON read errors itself,
     * so a badly typed key is logged instead of escaping from here.
     */
    public AODStyle(JSONObject styles) throws JSONException {
        mStyleData = styles;
        updateStyle(styles);
    }

    /**
     * Applies each recognized key of freshStyle in a fixed order and leaves the fields of absent
     * keys untouched. The order matters: layout is read before listLayout and gridLayout, because
     * those blocks test mGridLayoutType. The top-level templates key is handled after gridLayout,
     * so it wins when both are present. The method ends by marking the style as updated.
     */
    public void updateStyle(JSONObject freshStyle) {
        String color = null;
        if (freshStyle.has("backgroundColor")) {
            try {
                color = freshStyle.getString("backgroundColor");
            } catch (JSONException e) {
                // On a read failure the color falls back to black, so the color lookup below
                // always receives text.
                color = "black";
                Log.e(LOG_TAG, "backgroundColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // getColor turns the text into an AODColor, which may carry a solid code, a gradient,
            // or both.
            mBackgroundColor = AODStyleEngine.getColor(color);
        }
        if (freshStyle.has("frame")) {
            try {
                // The frame text goes through the frame grammar. Both a read error and a grammar
                // error leave mFrame as it was.
                mFrame = AODParsers.framePropertyParser().parse(freshStyle.getString("frame"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "frame not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            } catch (ParserException e) {
                Log.e(LOG_TAG, "frame not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("margin")) {
            String marginStr = null;
            try {
                marginStr = freshStyle.getString("margin");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "margin not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Parsing is skipped when the read failed, so an unreadable margin keeps the earlier
            // insets.
            if (marginStr != null) {
                try {
                    mMargin = AODParsers.styleEngineInsetsParserWithDP().parse(marginStr);
                } catch (ParserException e) {
                    Log.e(LOG_TAG, "margin not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);
                }
            }
        }
        if(freshStyle.has("padding")){
            try {
                mPadding = freshStyle.getString("padding");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "padding not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("alpha")) {
            try {
                // The value is read as text and then parsed as a float, so 0.5 and "0.5" both give
                // 0.5. A non-numeric text is caught and logged, and mAlpha keeps its earlier
                // value.
                mAlpha = Float.parseFloat(freshStyle.getString("alpha"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "alpha not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "alpha not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);
            }

        }
        if (freshStyle.has("backgroundImage")) {
            try {
                mBackgroundImage = freshStyle.getString("backgroundImage");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "backgroundImage not set correctly, please double check your Json content: " + freshStyle.toString(), e);

            }
        }
        if (freshStyle.has("shadowOffset")) {
            if (mShadow == null) {
                mShadow = new AODShadow();
            }
            int[] offset = null;
            try {
                // The parser returns an array whose first two entries are the x and y offsets in
                // dp. The setters below convert them to pixels.
                offset = AODParsers.styleShadowOffsetParser().parse(freshStyle.getString("shadowOffset"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "shadowOffset not set correctly, please double check your Json content: " + freshStyle.toString(), e);

            } catch (ParserException e) {
                Log.e(LOG_TAG, "shadowOffset not set correctly, please double check your Json content: " + freshStyle.toString(), e);

            }
            // A failed read or parse leaves offset null, so the shadow keeps its previous offsets,
            // 1 and 1 by default.
            if(offset!=null) {
                mShadow.setXOffset(offset[0]);
                mShadow.setYOffset(offset[1]);
            }
        }
        if (freshStyle.has("shadowColor")) {
            if (mShadow == null) {
                mShadow = new AODShadow();
            }
            color = null;
            try {
                color = freshStyle.getString("shadowColor");
            } catch (JSONException e) {
                // Falls back to black on a read failure, matching the background color fallback.
                color = "black";
                Log.e(LOG_TAG, "shadowColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            AODColor aodColor = AODStyleEngine.getColor(color);
            // Gradients are ignored because the shadow stores a single ARGB int. setColor then
            // reapplies the current opacity to the new color.
            if(aodColor.getGradientColor() == null) {
                mShadow.setColor(aodColor.getColorCode());
            }
        }
        if (freshStyle.has("shadowOpacity")) {
            if (mShadow == null) {
                mShadow = new AODShadow();
            }
            String opa = null;
            try {
                opa = freshStyle.getString("shadowOpacity");
            } catch (JSONException e) {
               Log.e(LOG_TAG, "shadowOpacity not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (opa != null) {
                // The parse is outside any try, so shadowOpacity must be numeric. shadowColor is
                // handled before this block, so the opacity then rewrites that color's alpha; for
                // example, 0.5 gives alpha (int)(0.5 * 255) = 127.
                mShadow.setOpacity(Float.parseFloat(opa));
            }
        }
        if (freshStyle.has("shadowRadius")) {
            if (mShadow == null) {
                mShadow = new AODShadow();
            }
            String radius = null;
            try {
                radius = freshStyle.getString("shadowRadius");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "shadowRadius not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (radius != null) {
                // Parsed as a float here; setRadius then converts it from dp to pixels. As with
                // opacity, the value must be numeric because this parse is not wrapped.
                mShadow.setRadius(Float.parseFloat(radius));
            }
        }
        if (freshStyle.has("borderWidth")) {
            if (mBorder == null) {
                mBorder = new AODBorder();
            }
            String borderWidth = null;
            try {
                borderWidth = freshStyle.getString("borderWidth");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "borderWidth not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (borderWidth != null) {
                // Integer.parseInt accepts only whole numbers, and a NumberFormatException here is
                // not caught. For example, "2" works but "1.5" does not. setWidth converts the dp
                // value to pixels.
                mBorder.setWidth(Integer.parseInt(borderWidth));
            }
        }
        if (freshStyle.has("borderColor")) {
            if (mBorder == null) {
                mBorder = new AODBorder();
            }
            color = null;
            try {
                color = freshStyle.getString("borderColor");
            } catch (JSONException e) {
                color = "black";
                Log.e(LOG_TAG, "borderColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            AODColor aodColor = AODStyleEngine.getColor(color);
            // As with shadows, a gradient color is ignored and only a solid code reaches the
            // border.
            if(aodColor.getGradientColor() == null) {
                mBorder.setColor(aodColor.getColorCode());
            }
        }
        if (freshStyle.has("cornerRadius")){
            try{
                // The corner radius is stored in the units given. Unlike border width and shadow
                // radius, it is not passed through dpToPixel here.
                mCornerRadius = Float.parseFloat(freshStyle.getString("cornerRadius"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "cornerRadius not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "cornerRadius not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("font")) {
            // This fallback is used when the font value cannot be read or parsed, so a bad font
            // still produces a typeface name and a size.
            String[] font = {"monospace", "12"};
            try {
                font = AODParsers.fontParser().parse(freshStyle.getString("font"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "font not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            } catch (ParserException e) {
                Log.e(LOG_TAG, "font not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);

            }
            // The parsed array holds the typeface name first and the size second. The size text
            // goes through Float.parseFloat outside the try blocks, so it must be numeric.
            String type = font[0];
            float size = Float.parseFloat(font[1]);

            // The typeface is looked up by name in the engine's font map. A null result is later
            // replaced by sans serif in getTextFontType.
            mTextFontType = AODStyleEngine.sFontMap.get(type);
            mTextFontSize = size;
        }
        if (freshStyle.has("textAlignment")) {
            try {
                // An alignment name missing from the gravity map yields null and leaves
                // mTextAlignment unchanged.
                Integer gravity = AODStyleEngine.sGravityMap.get(freshStyle.getString("textAlignment"));
                if (gravity != null) {
                    mTextAlignment = gravity;
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "textAlignment not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("verticalAlignment")) {
            try {
                Integer gravity = AODStyleEngine.sGravityMap.get(freshStyle.getString("verticalAlignment"));
                // A vertical gravity alone would leave no horizontal bit, so START is supplied
                // first when nothing horizontal has been set.
                if (mTextAlignment == 0) {
                    mTextAlignment = Gravity.START;
                }
                if (gravity != null) {
                    // OR is used instead of assignment so the horizontal part already chosen is
                    // kept. Bits from earlier updates are never cleared here.
                    mTextAlignment |= gravity;
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "verticalAlignment not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        } else {
            // Without a verticalAlignment key the text is centered vertically. For a style with
            // neither alignment key, the result is Gravity.START | Gravity.CENTER_VERTICAL.
            if (mTextAlignment == 0) {
                mTextAlignment = Gravity.START;
            }
            mTextAlignment |= Gravity.CENTER_VERTICAL;
        }
        if (freshStyle.has("numberOfLines")) {
            try {
                // Must be a whole number; only JSONException is caught here, so a non-numeric
                // value is not handled by this block.
                mTextNumberOfLines = Integer.parseInt(freshStyle.getString("numberOfLines"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "numberOfLines not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("textColor")) {
            color = null;
            try {
                color = freshStyle.getString("textColor");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "textColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Only the solid color code of the resolved AODColor is kept for text.
            mTextColor = AODStyleEngine.getColor(color).getColorCode();
        }
        if (freshStyle.has("text")) {
            try{
                // Trying the array form first decides the kind of text. An array becomes
                // attributed text; getJSONArray fails on a plain value, and the catch stores that
                // value as static text instead.
                JSONArray JSONData =  freshStyle.getJSONArray("text");
                mAttributedText = new AODAttributedText(JSONData);
            } catch (JSONException e) {
                try{
                    mStaticText = freshStyle.getString("text");
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "text not set correctly, please double check your Json content: " + freshStyle.toString(), e);
                }
            }
        }
        if(freshStyle.has("maximumNumberOfLines")){
            try {
                mMaxNumberOfLines = Integer.parseInt(freshStyle.getString("maximumNumberOfLines"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "maximumNumberOfLines not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if(freshStyle.has("keyboardType")){
            try{
                // The keyboard type text is passed through its parser before being stored, so the
                // stored value is the parser's result, not the raw text.
                mKeyboardType = AODParsers.styleInputViewKeyboardTypeParser().parse(freshStyle.getString("keyboardType"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "keyboardType not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("returnKeyType")) {
            try{
                mReturnKeyType = freshStyle.getString("returnKeyType");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "returnKeyType not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("searchViewKeys")) {
            try{
                // Stores the nested object as given, for later lookup of its keys by the search
                // view.
                mSearchViewKeys = freshStyle.getJSONObject("searchViewKeys");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "searchViewKeys not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }

        if (freshStyle.has("contentMode")){
            try{
                mContentMode = freshStyle.getString("contentMode");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "contentMode not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("minHeight")) {
            String heightStr = null;
            try {
                heightStr = freshStyle.getString("minHeight");
                // Read as text and parsed as a whole number. Both read and number errors are
                // logged and keep the earlier minimum height.
                mMinHeight = Integer.parseInt(heightStr);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "minHeight not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "minHeight not parsed correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("zoomable")) {
            String isZoomableString = null;
            try {
                isZoomableString = freshStyle.getString("zoomable");
                // Only the exact text "true" enables zooming; any other value turns it off.
                mIsZoomable = isZoomableString.equals("true");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "zoomable not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("fadeInRemoteImage")) {
            String isFadeInModeString = null;
            try {
                isFadeInModeString = freshStyle.getString("fadeInRemoteImage");
                // Same rule as zoomable: only "true" enables fade-in, and any other value disables
                // it.
                mIsFadeInMode = isFadeInModeString.equals("true");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "fadeInRemoteImage not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("tintColor")) {
            color = null;
            try {
                color = freshStyle.getString("tintColor");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "tintColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // The tint is applied only when the read succeeded, so a bad value keeps the previous
            // tint. The same key is read again further down to fill the title bar icon tint.
            if (color != null) {
                mTintColor = AODStyleEngine.getColor(color);
            }
        }
        if (freshStyle.has("constraints")) {
            JSONArray styleContent = null;
            try {
                styleContent = freshStyle.getJSONArray("constraints");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "constraints not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Assigned after the catch, so an unreadable constraints value clears any constraints
            // set by an earlier update.
            mCassowaryConstraints = styleContent;
        }

        if (freshStyle.has("tabIndicatorColor")) {
            color = null;
            try {
                color = freshStyle.getString("tabIndicatorColor");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "tabIndicatorColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (color != null) {
                // Like the tint color, a failed read leaves the previous tab indicator color in
                // place.
                mTabIndicatorColor = AODStyleEngine.getColor(color);

            }
        }
        if (freshStyle.has("tabBarColor")) {
            color = null;
            try {
                color = freshStyle.getString("tabBarColor");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "tabBarColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (color != null) {
                mTabBarColor = AODStyleEngine.getColor(color);
            }
        }
        //Hamburger Menu
        if(freshStyle.has("layout")){
            // Defaults to "native" so that a read failure leaves hamburger mode unchanged.
            String layoutStype = "native";
            try {
                layoutStype = freshStyle.getString("layout");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "layout not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Only "burger" sets the flag; any other layout value leaves it as it was.
            if(layoutStype.equals("burger")){
                mHamburgerEnabled = true;
            }
        }
        //Evenly Distribute Tabs
        if(freshStyle.has("evenlyDistributedTabs")){
            try{
                // Read with getBoolean; a value it cannot convert is logged and the previous
                // setting stays.
                mEvenlyDistributedTabs = freshStyle.getBoolean("evenlyDistributedTabs");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "evenlyDistributedTabs not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        //Bottom tabs
        if (freshStyle.has("bottomTabs")) {
            try {
                mIsBottomTabMode = freshStyle.getBoolean("bottomTabs");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "bottomTabs not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        //Refresh
        if (freshStyle.has("refreshEnabled")) {
            String refreshEnabled = null;
            try {
                refreshEnabled = freshStyle.getString("refreshEnabled");
                // Only the text "false" has any effect; "true" or anything else keeps the current
                // value.
                if (refreshEnabled.equals("false")) {
                    mRefreshEnabled = false;
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "refreshEnabled not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        //Grid layout type
        if (freshStyle.has("layout")) {
            String layoutType = null;
            try {
                layoutType = freshStyle.getString("layout");
                // Stored unchanged so that the list and grid blocks below can switch on it, both
                // in this call and in later calls.
                mGridLayoutType = layoutType;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "layout not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        //Scroll direction
        if(freshStyle.has("scrollDirection")){
            try {
                String scrollDirection = freshStyle.getString("scrollDirection");
                // Only "horizontal" changes the flag; any other direction leaves it as it was.
                if(scrollDirection.equals("horizontal")){
                    mCanScrollVertically = false;
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "scrollDirection not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        // mGridLayoutType may come from an earlier call. A later update that carries only
        // listLayout still applies when the layout was set to "list" before.
        if (mGridLayoutType != null && mGridLayoutType.equals("list") && freshStyle.has("listLayout")) {
            JSONObject listLayoutData = null;
            try {
                listLayoutData = freshStyle.getJSONObject("listLayout");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "listLayout not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (listLayoutData != null) {
                if (listLayoutData.has("columnCount")) {
                    try {
                        // Each of the three list settings is read independently, so one bad entry
                        // does not stop the others from applying.
                        mColumnCount = listLayoutData.getInt("columnCount");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "columnCount not set correctly, please double check your Json content: " + listLayoutData.toString(), e);
                    }
                }
                if (listLayoutData.has("lineSpacing")) {
                    try {
                        mLineSpacing = listLayoutData.getInt("lineSpacing");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "lineSpacing not set correctly, please double check your Json content: " + listLayoutData.toString(), e);
                    }
                }
                if (listLayoutData.has("columnSpacing")) {
                    try {
                        mColumnSpacing = listLayoutData.getInt("columnSpacing");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "columnSpacing not set correctly, please double check your Json content: " + listLayoutData.toString(), e);
                    }
                }

            }
        }
        else if(mGridLayoutType != null && mGridLayoutType.equals("grid") && freshStyle.has("gridLayout")){
            try {
                JSONObject gridLayoutData = freshStyle.getJSONObject("gridLayout");
                // A gridLayout without a templates array throws inside the try, which leaves
                // mGridTemplates unchanged.
                mGridTemplates = gridLayoutData.getJSONArray("templates");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "gridLayout not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if(freshStyle.has("dynamic")){
            try {
                // get returns the raw JSON value. Only a value equal to the string "false" turns
                // animation off; every other value turns it on.
                mDynamicAnimation = !freshStyle.get("dynamic").equals("false");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "dynamic not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if (freshStyle.has("templates")) {
            JSONArray gridTamplates = null;
            try {
                gridTamplates = freshStyle.getJSONArray("templates");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "templates not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Assigned after the catch, so an unreadable templates value clears the templates set
            // earlier, including those just read from gridLayout.
            mGridTemplates = gridTamplates;
        }
        if(freshStyle.has("showsHorizontalScrollIndicator")) {
            try {
                mHorizontalScrollIndicator = freshStyle.getBoolean("showsHorizontalScrollIndicator");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "showsHorizontalScrollIndicator not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }

        if(freshStyle.has("showsVerticalScrollIndicator")) {
            try {
                mVerticalScrollIndicator = freshStyle.getBoolean("showsVerticalScrollIndicator");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "showsVerticalScrollIndicator not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if(freshStyle.has("paginationDisabled")) {
            try {
                mIsPaginationDisabled = freshStyle.getBoolean("paginationDisabled");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "paginationDisabled not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if(freshStyle.has("overScrollGlow")) {
            try {
                mIsOverScrollGlowEnabled = freshStyle.getBoolean("overScrollGlow");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "overScrollGlow not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        if(freshStyle.has("fullscreen")) {
            String isFullScreen = null;
            try {
                isFullScreen = freshStyle.getString("fullscreen");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "fullscreen not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Only the texts "true" and "false" change the flag; any other text leaves it as it
            // was.
            if (isFullScreen != null && isFullScreen.equals("true")) {
                mIsFullScreen = true;
            }
            if (isFullScreen != null && isFullScreen.equals("false")) {
                mIsFullScreen = false;
            }
        }
        if (freshStyle.has("pageIndicatorPosition")) {
                try {
                    mPageIndicatorPosition = freshStyle.getString("pageIndicatorPosition");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "pageIndicatorPosition not set correctly, please double check your Json content: " + freshStyle.toString(), e);

                }
        }
        if (freshStyle.has("pageIndicatorBackgroundColor")) {
            try {
                // Falls back to "clear" on a read failure, so the indicator background becomes
                // transparent.
                color = freshStyle.getString("pageIndicatorBackgroundColor");
            } catch (JSONException e) {
                color = "clear";
                Log.e(LOG_TAG, "pageIndicatorBackgroundColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            mPageIndicatorBackgroundColor = AODStyleEngine.getColor(color);
        }
        if (freshStyle.has("currentPageIndicatorTintColor")) {
            color = null;
            try {
                color = freshStyle.getString("currentPageIndicatorTintColor");
            } catch (JSONException e) {
                // Falls back to white for the current page dot when the value cannot be read.
                color = "white";
                Log.e(LOG_TAG, "currentPageIndicatorTintColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            mCurrentPageIndicatorTintColor = AODStyleEngine.getColor(color);
        }
        if (freshStyle.has("pageIndicatorTintColor")) {
            try {
                color = freshStyle.getString("pageIndicatorTintColor");
            } catch (JSONException e) {
                color = "clear";
                Log.e(LOG_TAG, "pageIndicatorTintColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            mPageIndicatorTintColor = AODStyleEngine.getColor(color);
        }
        //circular carousel
        if (freshStyle.has("circular")) {
            try {
                mIsCircularCarousel = freshStyle.getBoolean("circular");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "circular not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        //Selected color
        if (freshStyle.has("selectedColor")) {
                String selectedColor = null;
                try {
                    selectedColor = freshStyle.getString("selectedColor");
                } catch (JSONException e) {
                    // Falls back to green when the value cannot be read, and the resolved solid
                    // code replaces the Integer.MAX_VALUE default.
                    selectedColor = "green";
                    Log.e(LOG_TAG, "backgroundColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
                }
                mSelectedColor = AODStyleEngine.getColor(selectedColor).getColorCode();
        }
        //MediaTypes
        if (freshStyle.has("mediaTypes")) {
            JSONArray mediaTypeArray = null;
            try {
                mediaTypeArray = freshStyle.getJSONArray("mediaTypes");
            } catch (JSONException e) {
                // A value that is not an array selects both inputs.
                mMediaInputType = AODMediaInputButton.MediaInputType.VIDEO_PHOTO; //default is both selected.
                Log.e(LOG_TAG, "mediaTypes not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if(mediaTypeArray !=null) {
                int mediaTypeCount = mediaTypeArray.length();
                String mediaTypeString = null;
                // The set drops repeats, so ["video", "video"] counts as one type and selects
                // VIDEO.
                HashSet<String> mediaTypeHashSet = new HashSet<>();
                for (int index = 0; index < mediaTypeCount; index++) {
                    try{
                        mediaTypeString = mediaTypeArray.getString(index);
                        mediaTypeHashSet.add(mediaTypeString);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "mediaTypes not set correctly, please double check your Json content: " + freshStyle.toString(), e);
                    }
                }
                //Add video and photo input button.
                if(mediaTypeHashSet.contains("video") && mediaTypeHashSet.contains("photo")){
                        mMediaInputType = AODMediaInputButton.MediaInputType.VIDEO_PHOTO;
                    }
                    //Add only video input button.
                    else if (mediaTypeHashSet.size()==1 && mediaTypeHashSet.contains("video")){
                        mMediaInputType = AODMediaInputButton.MediaInputType.VIDEO;
                    }
                    //Add only photo input button.
                    else if(mediaTypeHashSet.size()==1 && mediaTypeHashSet.contains("photo")){
                        mMediaInputType = AODMediaInputButton.MediaInputType.PHOTO;
                    }
                    else{
                        mMediaInputType = AODMediaInputButton.MediaInputType.VIDEO_PHOTO; //default is both selected.
                    }
            }
        }
        if(freshStyle.has("mediaThumbnailViewKey")){
            String mediaThumbNailViewKey = null;
            try {
                mediaThumbNailViewKey =  freshStyle.getString("mediaThumbnailViewKey");
            } catch (JSONException e) {
                 Log.e(LOG_TAG, "mediaThumbnailViewKey not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            // Assigned after the catch, so a read failure sets the key to null instead of keeping
            // the earlier one.
            mMediaThumbnailViewKey = mediaThumbNailViewKey;
        }
        // Title Bar Tint Color
        if (freshStyle.has("barTintColor")) {
            String colorDefinition = null;
            try {
                colorDefinition = freshStyle.getString("barTintColor");
            } catch (JSONException e) {
                // Because of this fallback colorDefinition is never null, so the check below
                // always passes for this key.
                colorDefinition = "black";
                Log.e(LOG_TAG, "barTintColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (colorDefinition != null) {
                mTitleBarTintColor = AODStyleEngine.getColor(colorDefinition);

            }

        }
        // Title Bar Icon Tint Color
        if (freshStyle.has("tintColor")) {
            String colorDefinition = null;
            try {
                colorDefinition = freshStyle.getString("tintColor");
            } catch (JSONException e) {
                 Log.e(LOG_TAG, "tintColor not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
            if (colorDefinition != null) {
                mTitleBarIconTintColor = AODStyleEngine.getColor(colorDefinition);
            }
        }
        // Closed captions
        if (freshStyle.has("closedCaptioningDisabled")) {
            try{
                // Read with getBoolean; a value it cannot convert is logged and the previous
                // setting stays.
                mIsClosedCaptionsDisabled  = freshStyle.getBoolean("closedCaptioningDisabled");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "closedCaptioningDisabled not set correctly, please double check your Json content: " + freshStyle.toString(), e);
            }
        }
        // Set last, so the flag only becomes true after every key in this call has been processed.
        mIsUpdated = true; // mark the style is updated.
    }

    public AODColor getBackgroundColor() {
        return mBackgroundColor;
    }

    public AODFrame getFrame() {
        return mFrame;
    }

    public String getPadding() {
        return mPadding;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * Substitutes sans serif when no typeface is set and stores it, so later calls return the same
     * object.
     */
    public Typeface getTextFontType() {
        if (mTextFontType == null) {
            mTextFontType = Typeface.SANS_SERIF;
        }
        return mTextFontType;
    }

    public float getTextFontSize() {
        return mTextFontSize;
    }

    public int getTextAlignment() {
        return mTextAlignment;
    }

    public int getTextNumberOfLines() {
        return mTextNumberOfLines;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public AODAttributedText getAttributedText() {
        return mAttributedText;
    }

    public String getContentMode(){
        return mContentMode;
    }

    public int getMinHeight(){
        return mMinHeight;
    }

    public JSONArray getCassowaryConstraints(){
        return mCassowaryConstraints;
    }

    public JSONArray getGridTemplates(){
        return mGridTemplates;
    }

    public int[] getMargin(){
        return mMargin;
    }

    public boolean isFullScreen(){
        return mIsFullScreen;
    }

    public boolean isZoomable() {
        return mIsZoomable;
    }

    public String getBackgroundImage() {return mBackgroundImage;}

    public JSONObject getStyleData(){
        return mStyleData;
    }

    /**
     * Returns the set held by the condition object itself, with no copy, so changes made through
     * it show in this style.
     */
    public HashSet<Condition> getStyleCondition() {
        return mStyleCondition.getConditions();
    }

    /**
     * Replaces both name and set; the given set is stored by reference, not copied.
     */
    public void setStyleCondition(String name, HashSet<Condition> condition) {
        mStyleCondition.setName(name);
        mStyleCondition.setConditions(condition);
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public boolean isFadeInMode() {
        return mIsFadeInMode;
    }

    public String getStaticText() {
        return mStaticText;
    }

    public String getKeyboardType() {
        return mKeyboardType;
    }

    public int getMaximumNumberOfLines(){
        return mMaxNumberOfLines;
    }

    public AODMediaInputButton.MediaInputType getMediaInputType() {
        return mMediaInputType;
    }

    public String getMediaThumbnailViewKey() {
        return mMediaThumbnailViewKey;
    }

    /**
     * Null unless at least one shadow key was present in some update.
     */
    public AODShadow getmShadow() {
        return mShadow;
    }

    /**
     * Null unless borderWidth or borderColor was present in some update.
     */
    public AODStyle.AODBorder getmBorder() {
        return mBorder;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public AODColor getTintColor() {
        return mTintColor;
    }

    public AODColor getTabIndicatorColor() {
        return mTabIndicatorColor;
    }

    public AODColor getTabBarColor() {
        return mTabBarColor;
    }

    /**
     * updateStyle never changes this, so it always returns AODTabView.TAB_BAR_HEIGHT.
     */
    public int getTabBarHeight() {
        return mTabBarHeight;
    }

    public boolean isCircularCarousel() {
        return mIsCircularCarousel;
    }

    public String getPageIndicatorPosition() {
        return mPageIndicatorPosition;
    }

    public AODColor getCurrentPageIndicatorTintColor() {
        return mCurrentPageIndicatorTintColor;
    }

    public AODColor getPageIndicatorTintColor() {
        return mPageIndicatorTintColor;
    }

    public AODColor getPageIndicatorBackgroundColor() {
        return mPageIndicatorBackgroundColor;
    }

    public String getGridLayoutType() {
        return mGridLayoutType;
    }

    /**
     * One column unless a listLayout with columnCount was applied.
     */
    public int getmColumnCount() {
        return mColumnCount;
    }

    public int getLineSpacing() {
        return mLineSpacing;
    }

    public int getColumnSpacing() {
        return mColumnSpacing;
    }

    public boolean isDynamicAnimation() {
        return mDynamicAnimation;
    }

    public String getReturnKeyType() {
        return mReturnKeyType;
    }

    public JSONObject getSearchViewKeys() {
        return mSearchViewKeys;
    }

    public boolean isUpdated(){
        return mIsUpdated;
    }
    public void setUpdated(boolean isUpdated){
        mIsUpdated = isUpdated;
    }

    public static class AODColor {

        /**
         * Fully transparent white: alpha 0 with full red, green and blue.
         */
        public static final int CLEAR_COLOR = Color.argb(0, 255, 255, 255);
        /**
         * Stays -2 until setColorCode is called.
         */
        private int mColorCode = -2;
        /**
         * Null for solid colors. The shadow and border setup skip any AODColor whose gradient is
         * non-null.
         */
        private GradientDrawable mGradientColor;

        public int getColorCode() {
            return mColorCode;
        }

        public void setColorCode(int mColor) {
            this.mColorCode = mColor;
        }

        public GradientDrawable getGradientColor() {
            return mGradientColor;
        }

        public void setGradientColor(GradientDrawable mGradientColor) {
            this.mGradientColor = mGradientColor;
        }
    }

    /**
     * Plain holder for parsed frame geometry with public fields and no behavior; the frame parser
     * fills it.
     */
    public static class AODFrame {
        //Possible values of frame sizing types
        public enum FrameSizingType {
            RECT, PARENT, PARENT_WITH_INSETS, SIZE
        }

        /**
         * One size value paired with how it is measured: pixel, percent or auto, plus an inset
         * type string.
         */
        public static class FramePropertySizeNumber {
            public int value;
            public String insetType;
            public enum SizeNumberType {
                PIXEL, PERCENT, AUTO
            }
            public SizeNumberType sizingType;
        }
        public FrameSizingType type;
        public FramePropertySizeNumber width;
        public FramePropertySizeNumber height;
        public FramePropertySizeNumber bottomInset;
        public FramePropertySizeNumber topInset;
        public FramePropertySizeNumber leftInset;
        public FramePropertySizeNumber rightInset;
        /**
         * Nothing in this class writes the measured margins; they start at 0.
         */
        public int measuredBottomMargin;
        public int measuredTopMargin;
        public int measuredLeftMargin;
        public int measuredRightMargin;
    }

    /**
     * Name and condition set for a style. setStyleCondition replaces both values in one call.
     */
    public static class AODStyleCondition {
        private String mName;
        private HashSet<Condition> mConditions = new HashSet<>();

        public String getName() {
            return mName;
        }

        public HashSet<Condition> getConditions() {
            return mConditions;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setConditions(HashSet<Condition> conditions) {
            mConditions = conditions;
        }
    }

    /**
     * Values that may appear in a style's condition set.
     */
    public enum Condition {
        DEFAULT,
        PORTRAIT,
        LANDSCAPE,
        ANDROID,
        IOS,
        HIGHLIGHTED,
        SELECTED,
        PHONE,
        TABLET,
        EXPANDED,
        NON_EXPANDED
    }

    public static class AODShadow {
        /**
         * These defaults of 1 are stored as given, while values passed through setXOffset,
         * setYOffset and setRadius are converted from dp to pixels.
         */
        private float mXOffset = 1;
        private float mYOffset = 1;
        private int mColor = Color.BLACK;
        private float mOpacity = 1;
        private float mRadius = 1;

        public float getXOffset() {
            return mXOffset;
        }

        /**
         * Takes whole dp and stores the converted pixel value as a float.
         */
        public void setXOffset(int xOffset) {
            this.mXOffset = AODStyleEngine.dpToPixel(xOffset);
        }

        public float getYOffset() {
            return mYOffset;
        }

        public void setYOffset(int yOffset) {
            this.mYOffset = AODStyleEngine.dpToPixel(yOffset);
        }

        public int getColor() {
            return mColor;
        }

        /**
         * Reapplies the stored opacity so a color set after the opacity still receives it. For
         * example, opacity 0.5 followed by setColor(Color.BLACK) gives alpha 127.
         */
        public void setColor(int color) {
            this.mColor = color;
            setOpacity(mOpacity);
        }

        public float getOpacity() {
            return mOpacity;
        }

        /**
         * Replaces only the alpha channel and keeps red, green and blue. The alpha is truncated,
         * so 0.3 gives (int)76.5 = 76. An opacity of exactly 1 leaves mColor unchanged, including
         * any alpha it already has.
         */
        public void setOpacity(float opacity) {
            if ( opacity != 1 ) {
                int red =   Color.red(mColor);
                int green = Color.green(mColor);
                int blue =  Color.blue(mColor);
                int alpha = (int)(opacity * 255);
                mColor = Color.argb(alpha, red, green, blue);
            }
            this.mOpacity = opacity;
        }

        public float getRadius() {
            return mRadius;
        }

        public void setRadius(float radius) {
            this.mRadius = AODStyleEngine.dpToPixel(radius);
        }
    }

    public static class AODBorder {
        /**
         * Width in pixels after dpToPixel. Width is 0 and color is 0, which is fully transparent,
         * until the setters run.
         */
        private float mWidth;
        private int mColor;

        public float getWidth() {
            return mWidth;
        }

        /**
         * Takes whole dp and stores the pixel width returned by dpToPixel.
         */
        public void setWidth(int width) {
            this.mWidth = AODStyleEngine.dpToPixel(width);
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            this.mColor = color;
        }
    }

    /**
     * False once a scrollDirection of "horizontal" has been applied.
     */
    public boolean canScrollVertically() {
        return mCanScrollVertically;
    }
    public boolean isRefreshEnabled() {
        return mRefreshEnabled;
    }
    public boolean isPaginationDisabled(){
        return mIsPaginationDisabled;
    }
    public boolean isOverScrollGlowEnabled(){
        return mIsOverScrollGlowEnabled;
    }
    public boolean isHamburgerEnabled(){
        return mHamburgerEnabled;
    }

    public AODColor getTitleBarTintColor() {
        return mTitleBarTintColor;
    }
    public AODColor getTitleBarIconTintColor() {
        return mTitleBarIconTintColor;
    }
    public boolean isEvenlyDistributedTabs() {
        return mEvenlyDistributedTabs;
    }

    public boolean isBottomTabMode() {
        return mIsBottomTabMode;
    }
    /**
     * Both scroll indicators stay hidden unless their show keys are true.
     */
    public boolean isHorizontalScrollIndicatorEnabled(){return mHorizontalScrollIndicator;}
    public boolean isVerticalScrollIndicatorEnabled(){return mVerticalScrollIndicator;}
    /**
     * False unless closedCaptioningDisabled was read as true.
     */
    public boolean isClosedCaptionsDisabled(){return mIsClosedCaptionsDisabled;}

}
