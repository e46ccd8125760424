/*
 * Static helpers that turn parsed style objects into a view's appearance and size.
 * applyGeneralStyles pushes background (image, gradient or color), padding, margin, alpha, shadow
 * and border onto a view. getValidStyle and getDefaultStyle pick, from the styles a view has
 * registered, the one whose conditions fit the device and the view's state. measureSizeForView
 * turns a frame description into a pixel size and writes the resolved margins back into that
 * frame. The static maps are null until initializeStyleConstants runs, so it must be called before
 * getColor or setStylesIfCached touch the caches.
 */
package com.obbevel.android.aodlib.Global;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Helpers.AODParsers;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODScrollableView;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODConstraintLayout;
import com.obbevel.android.aodlib.Views.AODTextLayoutView;
import com.obbevel.android.aodlib.Views.AODTitleBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jparsec.error.ParserException;

/**
 * Every member is static, so the class works as a shared namespace and the maps below are shared
 * by all views in the process.
 */
public class AODStyleEngine {
    private static final String LOG_TAG = AODStyleEngine.class.getSimpleName();
    /**
     * Holds strong references to pending Picasso targets. An entry is removed once its load
     * completes, whether it succeeds or fails.
     */
    public static HashSet<Target> sPicassoTargetSet = new HashSet<>();

    public static HashMap<String, String> sColorMap;
    /**
     * Keyword-to-platform lookup tables that initializeStyleConstants fills; nothing else in this
     * class adds entries to them.
     */
    public static HashMap<String, Typeface> sFontMap;
    public static HashMap<String, Integer> sGravityMap;
    public static HashMap<String, ImageView.ScaleType> sContentModeMap;
    /**
     * Memo of parsed colors keyed by the raw style string, so each distinct string goes through
     * the parsers only once when parsing succeeds.
     */
    public static HashMap<String, AODStyle.AODColor> sColorCache;
    /**
     * Keyed by the view's tag string; setStylesIfCached only checks whether a key has an entry and
     * never reads the list itself.
     */
    public static HashMap<String, List<AODStyle>> sStyleCache;

    /**
     * Creates fresh maps on every call, so calling it again discards both caches; until it has
     * run, getColor and setStylesIfCached would dereference null maps.
     */
    public static void initializeStyleConstants() {
        sColorMap = new HashMap<>();
        sFontMap = new HashMap<>();
        sGravityMap = new HashMap<>();
        sContentModeMap = new HashMap<>();
        sColorCache = new HashMap<>();
        sStyleCache = new HashMap<>();

        sFontMap.put("monospace", Typeface.MONOSPACE);
        sFontMap.put("sans_serif", Typeface.SANS_SERIF);
        sFontMap.put("serif", Typeface.SERIF);

        sGravityMap.put("center", Gravity.CENTER);
        // "left" and "right" map to START and END rather than LEFT and RIGHT, so they swap sides
        // in right-to-left layouts.
        sGravityMap.put("left", Gravity.START);
        sGravityMap.put("right", Gravity.END);
        sGravityMap.put("top", Gravity.TOP);
        sGravityMap.put("bottom", Gravity.BOTTOM);
        sGravityMap.put("topLeft", Gravity.START | Gravity.TOP);
        sGravityMap.put("topRight", Gravity.END | Gravity.TOP);
        sGravityMap.put("bottomLeft", Gravity.START | Gravity.BOTTOM);
        sGravityMap.put("bottomRight", Gravity.END | Gravity.BOTTOM);

        // Maps style scale-mode keywords onto ImageView scale types.
        sContentModeMap.put("center", ImageView.ScaleType.CENTER);
        sContentModeMap.put("scaleToFill", ImageView.ScaleType.FIT_XY);
        sContentModeMap.put("scaleAspectFit", ImageView.ScaleType.FIT_CENTER);
        sContentModeMap.put("scaleAspectFill", ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Applies each style property only when it differs from its unset value (null for strings and
     * objects, -1 for radius and alpha, -2 for color code). Background changes for images,
     * gradients and uncornered colors go through the handler, so they land on the view after this
     * method returns. Padding is parsed here and, when alreadyAttachedToWindow is true and the
     * parent supplies a top guide length, that length is added to the top.
     */
    public static void applyGeneralStyles(final View view, final AODStyle style, boolean alreadyAttachedToWindow){
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so this method must run on a thread with a Looper; every runnable posted below runs on
        // that same thread in posting order.
        final Handler handler = new Handler();

        // The style is handed to the view before any background work starts.
        if(view instanceof AODView)
        {
            ((AODView) view).setCurrentStyle(style);
        }

        if (style.getBackgroundImage() != null){

            final String url= style.getBackgroundImage();

            // Picasso reports the result through these callbacks; a bitmap is rounded here, before
            // being wrapped, so the drawable already has transparent corners.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // -1 is the "no corner radius" value checked throughout this method.
                    if (style.getCornerRadius() != -1){
                        bitmap = getRoundedCornerBitmap(bitmap, style.getCornerRadius());
                    }

                    // Wrapping with the view's Resources gives the drawable the view's display
                    // density.
                    final Drawable image = new BitmapDrawable(view.getResources(), bitmap);
                    // The runnable needs this exact Target instance to remove it from the set,
                    // since inside the runnable "this" is the Runnable.
                    final Target loadedTarget = this;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Text layout views take their background through
                            // setTextViewBackground rather than on the outer view.
                            if (view instanceof AODTextLayoutView) {
                                ((AODTextLayoutView) view).setTextViewBackground(image);
                            } else {
                                view.setBackground(image);
                            }

                            //remove target from the set once loaded so it can be garbage collected
                            sPicassoTargetSet.remove(loadedTarget);

                        }
                    });

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed load removes the target too, leaving the view's current background
                    // as it was.
                    sPicassoTargetSet.remove(this);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}

            };

            //put this target in the set in order to make sure it's kept from GC
            sPicassoTargetSet.add(target);
            // Picasso keeps only a weak reference to a Target, so the set entry added just before
            // this call keeps it reachable until one of the callbacks removes it.
            Picasso.with(view.getContext()).load(url).into(target);
        }

        //after this, we may over write the background image if Gradient color or Background color have been defined
        AODStyle.AODColor backgroundColor = style.getBackgroundColor();
        // A gradient takes precedence over a plain color code; only one of the two branches runs.
        if (backgroundColor.getGradientColor() != null){

            // setCornerRadius changes this drawable object itself, not a copy made here.
            final GradientDrawable gd = backgroundColor.getGradientColor();
            //add rounded corner
            if (style.getCornerRadius() != -1) {
                gd.setCornerRadius(style.getCornerRadius());
            }

            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (view instanceof AODTextLayoutView) {
                        ((AODTextLayoutView) view).setTextViewBackground(gd);
                    } else {
                        view.setBackground(gd);
                    }

                }
            });

        }
        else{
            // -2 means no color code was given, so the view's background is left untouched in that
            // case.
            final int colorValue = style.getBackgroundColor().getColorCode();

            //value of -2 is considered dummy so first check to see if there is color value before coloring
            if (colorValue != -2) {

                // With a radius, the solid color is painted by a new rounded GradientDrawable set
                // right away; without one, the background is cleared and a plain color is posted.
                if (style.getCornerRadius() != -1) {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(style.getCornerRadius());        //allow rounded corner drawing

                    gd.setColor(colorValue);

                    view.setBackground(gd);
                } else {
                    // Clearing first removes any drawable, such as an earlier gradient, before the
                    // plain color is set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            //clear the background before showing a color
                            view.setBackground(null);
                            view.setBackgroundColor(colorValue);

                        }
                    });
                }
            }
        }

        // The parsed array is in top, left, bottom, right order; the calls below pass [1], [0],
        // [3], [2] as left, top, right, bottom, so {8, 4, 8, 4} becomes setPadding(4, 8, 4, 8).
        if (style.getPadding() != null){
            // If parsing throws, these zeros are still applied, so an unparsable padding string
            // sets all four sides to 0.
            int[] paddingParams = new int[] {0, 0, 0, 0};

            try {

                paddingParams = AODParsers.styleEngineInsetsParserWithDP().parse(style.getPadding());

            } catch (ParserException ex) {

                Log.e(LOG_TAG, "padding not parsed correctly: " + style.toString(), ex);

            }

            // AODConstraintLayout gets the array in parser order through setKiwiPadding instead of
            // setPadding.
            if (view instanceof AODConstraintLayout){
                //we need to handle this for AODConstraintLayout differently
                //since we don't set original paddings, we need to save those values as AODKiwiPadding

                if (alreadyAttachedToWindow) {

                    //if view is already attached, then add the top layout guide to the top padding
                    ViewParent viewParent = view.getParent();
                    // Index 0 is the top, so with a parsed top of 16 and a guide of 24 the stored
                    // top becomes 40.
                    if (viewParent instanceof AODLayoutTopGuideLengthProvider) {
                        int topLayoutGuide = ((AODLayoutTopGuideLengthProvider) viewParent).getLayoutTopGuideLength();
                        paddingParams[0] += topLayoutGuide;
                    }
                }

                ((AODConstraintLayout)view).setKiwiPadding(paddingParams);

            } else {

                // Text layout views apply the padding to their inner text view.
                if (view instanceof AODTextLayoutView){
                    ((AODTextLayoutView)view).setTextViewPadding(paddingParams[1], paddingParams[0], paddingParams[3], paddingParams[2]);
                } else {
                    view.setPadding(paddingParams[1], paddingParams[0], paddingParams[3], paddingParams[2]);        //note the layout's order
                }

                //this is an edge case, if padding was set at a later time, then if we have a layout top guide we can recalculate the top padding accordingly
                if (alreadyAttachedToWindow){

                    // Padding was just set from the parsed values, so the guide length is added
                    // once on top of them; a parent that does not provide a guide leaves the
                    // padding as parsed.
                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof AODLayoutTopGuideLengthProvider) {

                        // Title bars get their current padding re-applied unchanged, leaving the
                        // guide to the title bar itself.
                        if (view instanceof AODTitleBar) {

                            // NOP: this is handled by AODTitleBar

                            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

                        } else {

                            int topLayoutGuide = ((AODLayoutTopGuideLengthProvider) viewParent).getLayoutTopGuideLength();

                            if (view instanceof AODTextLayoutView) {

                                // The returned array is in left, top, right, bottom order,
                                // matching setTextViewPadding's arguments, so index 1 is the top
                                // that receives the guide length.
                                int[] curTextViewPadding = ((AODTextLayoutView) view).getTextViewPadding();

                                ((AODTextLayoutView) view).setTextViewPadding(
                                        curTextViewPadding[0], curTextViewPadding[1] + topLayoutGuide, curTextViewPadding[2], curTextViewPadding[3]);

                            } else {

                                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topLayoutGuide, view.getPaddingRight(), view.getPaddingBottom());

                            }
                        }
                    }
                }
            }
        }

        // The margin string is handed to the view unparsed; non-AODView views ignore it.
        if (style.getMargin() != null && view instanceof AODView){

            ((AODView) view).setMargin(style.getMargin());
        }


        // -1 means unset; any other value goes straight to View.setAlpha.
        if (style.getAlpha() != -1){
            view.setAlpha(style.getAlpha());
        }

        // Shadow and border are only stored on the view here; drawShadowsForChildren and
        // drawMyBorders read them back when drawing.
        if (style.getmShadow() != null && view instanceof AODView){
            ((AODView) view).setAODShadow(style.getmShadow());
        }

        if (style.getmBorder() != null && view instanceof AODView){
            ((AODView) view).setAODBorder(style.getmBorder());
        }

        //add rounded corner
        if (style.getCornerRadius() != -1 && style.getBackgroundColor().getGradientColor() == null && style.getBackgroundColor().getColorCode() == -2
                && style.getBackgroundImage() == null){

            // Runs only when a radius is set and there is no image, gradient or color, a case the
            // branches above never gave a rounded drawable; it replaces the background with an
            // empty rounded GradientDrawable.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(style.getCornerRadius());        //allow rounded corner drawing

            view.setBackground(gd);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size: an opaque rounded rectangle is drawn first,
     * then the source is drawn with SRC_IN so only pixels inside that shape keep the image and the
     * corners stay transparent. pixels is used as both the x and y corner radius, and the input
     * bitmap is left unchanged.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels){
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the full alpha of this color matters, because SRC_IN keeps the image where the
        // destination is opaque and discards the destination's own color.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so that everything outside the rounded rectangle
        // ends up transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // From here on the paint draws only where the rounded rectangle put alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);


        return output;
    }

    /**
     * Uses system-wide display metrics, not a view's context, and truncates toward zero: 10 dp at
     * 480 dpi is 10 × 3 = 30 px, while 1.5 dp at 240 dpi is 2.25 and becomes 2.
     */
    public static int dpToPixel(float valueInDp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = valueInDp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Inverse of dpToPixel, also truncated, so a round trip can lose value: 1 dp at 240 dpi gives
     * 1 px, which converts back to 0.67 and then 0 dp.
     */
    public static int pixelToDP(float valueInPixel) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float dp = valueInPixel / (metrics.densityDpi /160f);
        return (int)dp;
    }

    /**
     * Looks up the cache first; on a miss it tries the plain color parser, then the gradient
     * parser, and caches what it gets, so later calls with the same string skip both parsers.
     */
    public static AODStyle.AODColor getColor(String color) {

        AODStyle.AODColor curColor = sColorCache.get(color);

        if (curColor == null) {

            try {
                // A rejection here is expected for gradient strings, so the exception is dropped
                // and the gradient parser gets its turn.
                curColor = AODParsers.styleEngineColorParser().parse(color);
            } catch (ParserException ex) {
            }

            if (curColor == null) {


                try {

                    curColor = getGradientColor(color);

                } catch (ParserException ex) {

                    Log.e(LOG_TAG, "color not set correctly, please check your Json content: " + color, ex);

                    return new AODStyle.AODColor();
                }
            }

            sColorCache.put(color, curColor);
        }

        return curColor;
    }

    /**
     * Returns null when the gradient parser rejects the string; the error is logged only for
     * strings containing "gradient", so plain color strings that reach this point fail without a
     * log entry.
     */
    private static AODStyle.AODColor getGradientColor(String color) {

        AODStyle.AODColor gradientColor = null;
            try {

                gradientColor = AODParsers.styleEngineGradientParser().parse(color);

            } catch (ParserException ex) {

                if (color.contains("gradient")) {// FIXME - use JParsec rather than ".contains(..)"

                    Log.e(LOG_TAG, "gradient color not set correctly: " + color, ex);

                }
            }
        return gradientColor;
    }

    /**
     * Returns {width, height} in pixels and, as a side effect, writes resolved margins into the
     * view's frame. In EXACTLY mode, percent and centered values are not recomputed: they reuse
     * the frame's stored margins and the view's previous measured size, so they depend on an
     * earlier pass that ran in another mode.
     */
    public static int[] measureSizeForView(AODView view, int widthMeasureSpec, int heightMeasureSpec){

        int[] result = new int[2];
        AODStyle.AODFrame frame = view.getAODFrame();


        // Fixed rectangle: width and height come straight from the frame, and only the left and
        // top insets are recorded as margins.
        if (frame.type == AODStyle.AODFrame.FrameSizingType.RECT){
            result[0] = frame.width .value;
            result[1] = frame.height .value;

            frame.measuredLeftMargin = frame.leftInset.value;
            frame.measuredTopMargin = frame.topInset.value;
        } else if (frame.type == AODStyle.AODFrame.FrameSizingType.PARENT){
            result[0] = MeasureSpec.getSize(widthMeasureSpec);
            result[1] = MeasureSpec.getSize(heightMeasureSpec);
        } else if (frame.type == AODStyle.AODFrame.FrameSizingType.PARENT_WITH_INSETS){

            // The left inset is subtracted twice from the width and the top inset twice from the
            // height: a 400 px spec with a 20 px left inset gives 360. The right and bottom insets
            // are recorded as margins but play no part in the size.
            result[0] = MeasureSpec.getSize(widthMeasureSpec) - frame.leftInset.value*2;
            result[1] = MeasureSpec.getSize(heightMeasureSpec) - frame.topInset.value*2;

            frame.measuredTopMargin = frame.topInset.value;
            frame.measuredLeftMargin = frame.leftInset.value;
            frame.measuredBottomMargin = frame.bottomInset.value;
            frame.measuredRightMargin = frame.rightInset.value;
        } else if (frame.type == AODStyle.AODFrame.FrameSizingType.SIZE) {

            //set values to start
            int left = 0, right = 0, top =0, bottom = 0, width = 0, height =0;

            // Each inset resolves as a percent of the spec size (outside EXACTLY mode), as AUTO,
            // or as an absolute value; for example 10% of a 360 px spec gives 36. A null inset
            // stays 0 and leaves its stored margin untouched.
            if (frame.leftInset != null) {

                if (frame.leftInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {
                    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                        left = (int) (frame.leftInset.value * 0.01 * MeasureSpec.getSize(widthMeasureSpec));
                    } else {
                        left = frame.measuredLeftMargin;
                    }
                } else if (frame.leftInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                    // An AUTO inset with an AUTO width is 0 because the width stretches instead.
                    // When both horizontal insets are AUTO, the view is centered: with a 400 px
                    // spec and a 50% width, width is 200 and left is (400 − 200) / 2 = 100. If
                    // only the left inset is AUTO, it is 0.
                    if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                        left = 0;
                    } else if (frame.rightInset != null && frame.rightInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {

                        //if right and left insets are AUTO, then center horizontally
                        if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                                width = (int) (frame.width.value * 0.01 * MeasureSpec.getSize(widthMeasureSpec));
                            } else {
                                // In EXACTLY mode the view's previous measured width stands in for
                                // the percent width.
                                width = ((View) view).getMeasuredWidth();
                            }

                        } else {
                            width = frame.width.value;
                        }

                        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                            left = (MeasureSpec.getSize(widthMeasureSpec) - width) / 2;
                        } else {
                            left = frame.measuredLeftMargin;
                        }
                    } else {
                        left = 0;
                    }
                } else {
                    left = frame.leftInset.value;
                }

                // Stored so that later EXACTLY passes can reuse it.
                frame.measuredLeftMargin = left;
            }

            // Mirrors the left inset with the same centering rule, so both sides get the same
            // half: a 400 px spec with a fixed 120 px width gives left = right = 140.
            if (frame.rightInset != null) {

                if (frame.rightInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {

                        right = (int) (frame.rightInset.value * 0.01 * MeasureSpec.getSize(widthMeasureSpec));

                    } else {
                        right = frame.measuredRightMargin;
                    }
                } else if (frame.rightInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                    if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                        right = 0;
                    } else if (frame.leftInset != null && frame.leftInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {

                        //if right and left insets are AUTO, then center horizontally
                        if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                                width = (int) (frame.width.value * 0.01 * MeasureSpec.getSize(widthMeasureSpec));
                            } else {
                                width = ((View) view).getMeasuredWidth();
                            }

                        } else {
                            width = frame.width.value;
                        }

                        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                            right = (MeasureSpec.getSize(widthMeasureSpec) - width) / 2;
                        } else {
                            right = frame.measuredRightMargin;
                        }
                    } else {
                        right = 0;
                    }
                } else {
                    right = frame.rightInset.value;
                }

                frame.measuredRightMargin = right;
            }

            //Top Inset
            if (frame.topInset != null) {
                // Top and bottom follow the same rules as left and right, measured against the
                // height spec.
                if (frame.topInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {
                    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                        top = (int) (frame.topInset.value * 0.01 * MeasureSpec.getSize(heightMeasureSpec));
                    } else {
                        top = frame.measuredTopMargin;
                    }
                } else if (frame.topInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                    if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                        top = 0;
                    } else if (frame.bottomInset != null && frame.bottomInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {

                        //if top and bottom insets are AUTO, then center vertical
                        if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                                height = (int) (frame.height.value * 0.01 * MeasureSpec.getSize(heightMeasureSpec));
                            } else {
                                height = ((View) view).getMeasuredHeight();
                            }

                        } else {
                            height = frame.height.value;
                        }

                        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                            top = (MeasureSpec.getSize(heightMeasureSpec) - height) / 2;
                        } else {
                            top = frame.measuredTopMargin;
                        }
                    } else {
                        top = 0;
                    }
                } else {
                    top = frame.topInset.value;
                }

                frame.measuredTopMargin = top;
            }

            //Bottom Inset
            if (frame.bottomInset != null) {
                // Bottom mirrors top; when both are AUTO, the two margins each get (spec height −
                // height) / 2.
                if (frame.bottomInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                        bottom = (int) (frame.bottomInset.value * 0.01 * MeasureSpec.getSize(heightMeasureSpec));
                    } else {
                        bottom = frame.measuredBottomMargin;
                    }
                } else if (frame.bottomInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                    if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                        bottom = 0;
                    } else if (frame.topInset != null && frame.topInset.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {

                        //if top and bottom insets are AUTO, then center vertical
                        if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                                height = (int) (frame.height.value * 0.01 * MeasureSpec.getSize(heightMeasureSpec));
                            } else {
                                height = ((View) view).getMeasuredHeight();
                            }

                        } else {
                            height = frame.height.value;
                        }

                        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                            bottom = (MeasureSpec.getSize(heightMeasureSpec) - height) / 2;
                        } else {
                            bottom = frame.measuredBottomMargin;
                        }
                    } else {
                        bottom = 0;
                    }

                } else {
                    bottom = frame.bottomInset.value;
                }
                frame.measuredBottomMargin = bottom;
            }

            //Width Value
            if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {
                // An AUTO width takes what the insets leave, 400 − 16 − 24 = 360 for a 400 px
                // spec, while a percent width scales the spec; any width worked out during
                // centering above is recomputed here by the same rules.
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                    width = (int) (frame.width.value * 0.01 * MeasureSpec.getSize(widthMeasureSpec));
                } else {
                    width = ((View) view).getMeasuredWidth();
                }
            } else if (frame.width.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {

                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                    width = MeasureSpec.getSize(widthMeasureSpec) - left - right;
                } else {
                    width = ((View) view).getMeasuredWidth();
                }
            } else {
                width = frame.width.value;
            }

            //Height value
            if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT) {

                // Height mirrors width: an AUTO height is the spec height minus the resolved top
                // and bottom.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    height = (int) (frame.height.value * 0.01 * MeasureSpec.getSize(heightMeasureSpec));
                } else {
                    height = ((View) view).getMeasuredHeight();
                }
            } else if (frame.height.sizingType == AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO) {
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec) - top - bottom;
                } else {
                    height = ((View) view).getMeasuredHeight();
                }
            } else {
                height = frame.height.value;
            }

            result[0] = width;
            result[1] = height;

        }

        // If frame.type matches none of the four branches, both entries stay 0.
        return result;
    }

    /**
     * Condition sets are compared with set equality, so their order does not matter. A match has
     * its data merged in place through updateStyle instead of being replaced. The list is changed
     * directly, so getRegisteredAODStyles must return a modifiable list.
     */
    public static void addStyle(AODView view, AODStyle newStyle){
        List<AODStyle> curStyles = view.getRegisteredAODStyles();

        //we need to loop through all styles and  if condition is equivalent, then replace
        for (AODStyle s : curStyles){
            HashSet<AODStyle.Condition> conditions = s.getStyleCondition();

            if (conditions.equals(newStyle.getStyleCondition())){
                s.updateStyle(newStyle.getStyleData());
                return;
            }
        }

        //will get here ONLY if there is no style with the same conditions yet
        curStyles.add(newStyle);
    }

    /**
     * A style whose only condition is ANDROID wins at once; otherwise the last style carrying
     * DEFAULT is kept. If neither exists it falls back to getValidStyle, and a view with no style
     * list gets null.
     */
    public static AODStyle getDefaultStyle(AODView view){
        AODStyle defaultStyle = null;

        List<AODStyle> allStyles = view.getRegisteredAODStyles();

        if (allStyles != null){

            for (AODStyle cur : allStyles){
                HashSet<AODStyle.Condition> conditionSet = cur.getStyleCondition();

                if (conditionSet.contains(AODStyle.Condition.DEFAULT)){
                    defaultStyle = cur;
                }

                //we also want to account if style's only condition is the Android platform
                if (conditionSet.contains(AODStyle.Condition.ANDROID) && conditionSet.size() == 1){
                    defaultStyle =  cur;
                    break;
                }
            }

            return defaultStyle == null ? getValidStyle(view) : defaultStyle;

        } else {

            return null;
        }
    }

    //returns valid style. If there is no valid style, then return default style. Ideally there is always a default style.
    public static AODStyle getValidStyle(AODView view){

        // Holds the condition count of the best match so far; because the test below uses >=, a
        // later style with the same count replaces an earlier one.
        int priority = 0;

        AODStyle result = null;
        AODStyle defaultStyle = null;

        //Orientation and Phone type
        AODStyle.Condition orientationStatus;
        // Any orientation other than portrait, including undefined, counts as LANDSCAPE.
        if (((View)view).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            orientationStatus = AODStyle.Condition.PORTRAIT;
        } else{
            orientationStatus = AODStyle.Condition.LANDSCAPE;
        }

        AODStyle.Condition phoneTypeStatus;
        // Phone versus tablet is read from the library's isTablet boolean resource.
        if (((View)view).getResources().getBoolean(R.bool.isTablet)){
            phoneTypeStatus = AODStyle.Condition.TABLET;
        } else {
            phoneTypeStatus = AODStyle.Condition.PHONE;
        }

        AODStyle.Condition platformStatus = AODStyle.Condition.ANDROID;

        //have different states for buttons
        //TODO expand valid states to have Error? Sending?
        AODViewState.ButtonState buttonState = view.getAODViewState().getButtonState();
        // Button states other than SELECTED and HIGHLIGHTED add no condition, so styles that
        // require either of those cannot match then.
        AODStyle.Condition selectionStatus = null;

        if (buttonState == AODViewState.ButtonState.SELECTED){
            selectionStatus = AODStyle.Condition.SELECTED;
        } else if (buttonState == AODViewState.ButtonState.HIGHLIGHTED){
            selectionStatus = AODStyle.Condition.HIGHLIGHTED;
        }

        //Expanding state
        AODViewState.ExpandingState expandingState = view.getAODViewState().getExpandingState();
        AODStyle.Condition expandingStatus;
        if (expandingState == AODViewState.ExpandingState.EXPANDED){
            expandingStatus = AODStyle.Condition.EXPANDED;
        } else {
            expandingStatus = AODStyle.Condition.NON_EXPANDED;
        }


        // For a portrait phone with a selected, collapsed view this set is {PORTRAIT, ANDROID,
        // PHONE, SELECTED, NON_EXPANDED}. A style is a candidate only if all its conditions are in
        // this set, so {PORTRAIT, SELECTED} (size 2) beats {ANDROID} (size 1). DEFAULT is never
        // added here, so a style carrying DEFAULT can only be returned through the fallback.
        HashSet<AODStyle.Condition> curStatus = new HashSet<>();
        curStatus.add(orientationStatus); curStatus.add(platformStatus);
        curStatus.add(phoneTypeStatus);

        //add selection status (if applicable)
        if (selectionStatus != null){
            curStatus.add(selectionStatus);
        }

        //always add expanding status
        curStatus.add(expandingStatus);

        List<AODStyle> allStyles = view.getRegisteredAODStyles();

        for (AODStyle cur : allStyles){
            HashSet<AODStyle.Condition> conditionSet = cur.getStyleCondition();

            //If a certain style has the most conditions after comparing them, then that style has highest priority
            int size = conditionSet.size();
            if (curStatus.containsAll(conditionSet) && size >= priority){

                //save higher priority style
                result = cur;
                priority = size;

            }

            if (conditionSet.contains(AODStyle.Condition.DEFAULT)){
                defaultStyle = cur;
            }

        }


        // Falls back to the last DEFAULT style seen, or null when there is neither a match nor a
        // default.
        return result != null ? result : defaultStyle;
    }

    /**
     * Compares by identity. When the valid style has changed, the default style is applied first
     * and the valid one on top of it.
     */
    public static void scheduleStyleUpdate(AODView view){

        AODStyle currentStyle = view.getCurrentStyle();
        AODStyle validStyle = getValidStyle(view);


        if (currentStyle != validStyle){
            view.setAODStyle(getDefaultStyle(view));
            view.setAODStyle(validStyle);
        }
    }

    /**
     * The top edge of the decor view's visible display frame is taken as the status bar height, so
     * the value depends on the window having been laid out.
     */
    public static int getStatusBarHeight(AODActivity activity) {

        Rect rectangle = new Rect();

        Window window = activity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int statusBarHeight = rectangle.top;

        return statusBarHeight;
    }

    /**
     * Walks the view tree depth first: each AODView gets its default style, then its valid style
     * if that differs, then scroll views restore their position, then the children are visited.
     */
    public static void onConfigurationChanged(View view){

        if (view instanceof AODView){
            AODStyle defaultStyle = getDefaultStyle((AODView)view);

            if (defaultStyle != null)
                ((AODView)view).setAODStyle(defaultStyle);

            AODStyle validStyle = ((AODView) view).getValidStyle();


            //don't redo if already set
            if (validStyle != null && validStyle != defaultStyle){
                ((AODView)view).setAODStyle(validStyle);
            }
        }

        //restore scroll position
        if (view instanceof AODScrollableView){
            ((AODScrollableView)view).restoreScrollPosition();
        }


        // Children are visited for every ViewGroup, including ones that are not AODViews, so AOD
        // descendants of plain containers are still updated.
        if (view instanceof ViewGroup){

            int count = ((ViewGroup)view).getChildCount();

            for(int i=0; i<count; i++){

                View child = ((ViewGroup)view).getChildAt(i);
                onConfigurationChanged(child);
            }
        }

    }

    /**
     * The view's tag must be null or a String, and any view whose tag has a cache entry must
     * implement AODView, or the casts throw. It returns true only when a default style was found
     * and applied; only direct AODView children are asked to do the same, and they recurse through
     * their own setStylesIfCached.
     */
    public static boolean setStylesIfCached(View view){

        String viewKey = (String) view.getTag();

        boolean stylesSet = false;

        List<AODStyle> styleList = sStyleCache.get(viewKey);

        if (styleList != null){

            AODView aodView = (AODView)view;
            AODStyle defaultStyle = getDefaultStyle(aodView);

            if (defaultStyle != null) {
                aodView.setAODStyle(defaultStyle);

                AODStyle validStyle = aodView.getValidStyle();

                //don't redo if already set
                if (validStyle != defaultStyle){
                    aodView.setAODStyle(validStyle);
                }

                if (view instanceof ViewGroup) {

                    int count = ((ViewGroup) view).getChildCount();

                    for (int i = 0; i < count; i++) {

                        View child = ((ViewGroup) view).getChildAt(i);

                        if (child instanceof AODView){

                            ((AODView)child).setStylesIfCached();
                        }
                    }
                }

                stylesSet = true;
            }
        }

        return stylesSet;
    }

    /**
     * For each AODView child that has a shadow, draws a rectangle at the child's position and
     * measured size onto the parent's canvas, using the shadow settings. The rectangle itself is
     * filled with Paint's default opaque black.
     */
    public static void drawShadowsForChildren(ViewGroup view, Canvas canvas){
        int count = view.getChildCount();
        for(int i=0;i<count;i++) {

            View child = view.getChildAt(i);
            if (child instanceof AODView){

                AODStyle.AODShadow shadow  = ((AODView)child).getAODShadow();

                if (shadow != null){
                    float x = child.getX();
                    float y = child.getY();

                    Paint myPaint = new Paint();

                    myPaint.setShadowLayer(shadow.getRadius(), shadow.getXOffset(), shadow.getYOffset(), shadow.getColor());

                    // The parent is switched to a software layer once and stays that way; later
                    // calls skip the switch.
                    if (view.getLayerType() != View.LAYER_TYPE_SOFTWARE) {

                        // Only works for software layers
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, myPaint);
                    }

                    canvas.drawRect(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight(), myPaint);

                }
            }

        }
    }

    /**
     * Scales the HSV value component by 0.7, so pure white (value 1.0) comes back with value 0.7;
     * HSVToColor(float[]) returns an opaque color, so any alpha in the input is dropped.
     */
    public static int DarkenColor(int color){

        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);

        hsv[2] *= 0.7f; // value component

        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Strokes a rectangle over the view's own bounds using the border's color and width; a stroke
     * is centered on the edge, so half its width falls outside 0..width.
     */
    public static void drawMyBorders(View view, Canvas canvas){

        if (view instanceof AODView){

            AODStyle.AODBorder border = ((AODView)view).getAODBorder();

            if (border != null){

                Paint myPaint = new Paint();

                myPaint.setColor(border.getColor());
                myPaint.setStrokeWidth(border.getWidth());
                myPaint.setStyle(Paint.Style.STROKE);

                //TODO height minus 1 is hack to get rid of some artifacts. remove it when drawing properly

                canvas.drawRect(0,0,view.getWidth(), view.getHeight()-1, myPaint);
            }
        }
    }
}
