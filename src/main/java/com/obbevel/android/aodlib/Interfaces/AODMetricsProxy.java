package com.obbevel.android.aodlib.Interfaces;

import android.app.Activity;
import android.content.Context;

import com.obbevel.android.aodlib.Models.AODModel;

import java.util.HashMap;

/**
 * The interface Aod metrics proxy.
 */
public interface AODMetricsProxy {
    /**
     * On application create.
     *
     * @param activity    the activity
     * @param page_parameters the page parameters
     */
    void logOnApplicationCreate(Context activity, HashMap<String, Object> page_parameters);

    /**
     * On activity create.
     *
     * @param activity the activity
     */
    void logOnActivityCreate(Activity activity);

    /**
     * On activity resume.
     *
     * @param activity the activity
     */
    void logOnActivityResume(Activity activity);

    /**
     * On activity pause.
     *
     * @param activity the activity
     */
    void logOnActivityPause(Activity activity);

    /**
     * Log state.
     *
     * @param screen the screen
     */
    void logState(AODModel screen);

    /**
     * Log action.
     *
     * @param element the element
     * @param param   the param
     */
    void logAction(AODModel element, String param);
}
