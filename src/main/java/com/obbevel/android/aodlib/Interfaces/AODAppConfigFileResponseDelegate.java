package com.obbevel.android.aodlib.Interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * The interface Aod app config file response delegate.
 */
public interface AODAppConfigFileResponseDelegate {

    /**
     * On app config file ready.
     *
     * @param appConfigFile            First app config file
     * @param mContext                 Current context {@link Context}
     */
    void onAppConfigFileReady(JSONObject appConfigFile, Context mContext);

    /**
     * On download web fonts.
     *
     * @param appConfigFile      Current app config file
     * @param mContext           Current context {@link Context}
     * @param isChildViewEnabled True if current parent view is enabled child-view
     */
    void downloadWebFonts(JSONObject appConfigFile, Context mContext, boolean isChildViewEnabled);

}
