/*
 * A fixed-height banner whose content comes from the "AODConnectionBanner" screen description held
 * by the model service. The constructor builds a view from that description, maps its properties
 * and styles, and adds it as the only child. When the description is missing or the lookup throws,
 * the error is logged and the banner stays empty. Measuring always yields the full width offered
 * and a height of BANNER_HEIGHT.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Models.AODModel;

import org.json.JSONObject;

public class AODConnectionBannerLayout extends AODFrameLayout
{
    private static final String LOG_TAG = AODConnectionBannerLayout.class.getSimpleName();
    /**
     * Raw pixels, not scaled by screen density.
     */
    public static final int BANNER_HEIGHT = 100; //100px

    public AODConnectionBannerLayout(Context context)
    {
        super(context);
        JSONObject aodBannerDescription = null;
        try
        {
            // Any exception is caught here, including a missing key, which leaves
            // aodBannerDescription null.
            aodBannerDescription = AODModelService.getInstance(getContext()).getScreens().getJSONObject("AODConnectionBanner");
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "AODConnectionBanner not set correctly");
        }
        if(aodBannerDescription != null)
        {
            final AODModel aodBanner = new AODModel(aodBannerDescription, AODModelService.getInstance(getContext()));
            View view = aodBanner.createView(null, aodBanner.getViewKey(), null, context, null);
            aodBanner.mapProperties(view, false);
            aodBanner.mapStyles(view);
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Full given width, fixed banner height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(BANNER_HEIGHT, MeasureSpec.EXACTLY));
        // Takes the spec's size whatever its mode, so an AT_MOST spec of 1080 gives a width of
        // 1080.
        int widthLayout = MeasureSpec.getSize(widthMeasureSpec);
        int heightLayout = BANNER_HEIGHT;
        setMeasuredDimension(widthLayout, heightLayout);

    }
}
