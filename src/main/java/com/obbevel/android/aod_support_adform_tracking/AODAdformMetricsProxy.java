/*
 * Forwards app lifecycle and video playback events to the Adform tracking SDK as track points, and
 * respects the device's limit-ad-tracking setting. A single lazily created instance starts
 * tracking when it is built. updateMediaVariables caches a video title from the model's metrics
 * JSON, and later onMediaPlayed and milestone calls attach that cached title to each track point
 * they send. On activity resume (while the app context is still held), activity pause, and each
 * media send, the SDK is first disabled when ad info is absent or limited, or enabled and then
 * given the event otherwise. The remaining callbacks only log.
 */
package com.obbevel.android.aod_support_adform_tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adform.adformtrackingsdk.AdformTrackingSdk;
import com.adform.adformtrackingsdk.TrackPoint;
import com.adform.adformtrackingsdk.entities.Order;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODMetricsMediaTrackingProxy;
import com.obbevel.android.aodlib.Interfaces.AODMetricsProxy;
import com.obbevel.android.aodlib.Models.AODModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class AODAdformMetricsProxy implements AODMetricsProxy, AODMetricsMediaTrackingProxy {

    private static final String LOG_TAG = "AodAdform";
    /**
     * The same id is passed to startTracking and to every TrackPoint built below, so all events go
     * to the one tracker.
     */
    private static final int TRACKING_ID = 0; // Adform tracking id
    private static final String PEN_APP_NAME = "PEOPLE/EW NETWORK";
    private static final String CUSTOM_EVENT = "Custom Event";
    private static final String VIDEO_TITLE = "videoTitle"; // define the name as in json configuration
    private static final String VIDEO_START = "video start";
    /**
     * Formatted with the milestone percentage and then suffixed with a literal "%", so 25 becomes
     * "video completion 25%".
     */
    private static final String VIDEO_COMPLETION = "video completion %d";
    private static final String ADFORM = "adForm";

    /**
     * Static and set once by getInstance, so every caller shares the same title state and SDK
     * setup.
     */
    private static AODAdformMetricsProxy sInstance;
    /**
     * Holds the application context weakly, so the singleton does not keep it alive; it can become
     * null, which logOnActivityResume checks.
     */
    private static WeakReference<Context> sAppContext;
    private String mTitle = ""; // hold latest mediaInfo's title


    /**
     * Private so construction only happens through getInstance; tracking is started here, once per
     * process.
     */
    private AODAdformMetricsProxy(Context appContext) {
        sAppContext = new WeakReference<>(appContext.getApplicationContext());
        AdformTrackingSdk.setAppName(PEN_APP_NAME);
        AdformTrackingSdk.startTracking(appContext, TRACKING_ID);
    }

    /**
     * Double-checked locking makes sure only one instance is built; the context passed on the
     * first call wins and later arguments are ignored.
     */
    public static AODAdformMetricsProxy getInstance(Context appContext) {
        if (sInstance == null) {
            synchronized (AODAdformMetricsProxy.class) {
                if (sInstance == null) {
                    sInstance = new AODAdformMetricsProxy(appContext);
                }
            }
        }
        return sInstance;
    }

    /**
     * Treats missing ad info as limited, so nothing is sent until AODModelService has ad info and
     * the user allows tracking.
     */
    private boolean isLimitAdTrackingEnabled(){
        AdvertisingIdClient.Info adInfo = AODModelService.getInstance(null).getAdInfo();
        return adInfo == null || adInfo.isLimitAdTrackingEnabled();
    }

    /* ******************************************************************************************** */
    /* *********** Lifecycle Callbacks ********************************************************** */
    /* ******************************************************************************************** */

    @Override
    public void logOnApplicationCreate(Context appContext, HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"logOnApplicationCreate");
        // do nothing
    }

    @Override
    public void logOnActivityCreate(Activity activity) {
        Log.d(LOG_TAG,"logOnActivityCreate");
        // do nothing
    }

    @Override
    public void logOnActivityResume(Activity activity) {
        // When the weak context has been cleared, the whole body is skipped and the SDK keeps
        // whatever enabled state it last had.
        if(sAppContext.get() != null) {
            Log.d(LOG_TAG, "logOnActivityResume");
            // Rechecked on every resume because the user may have changed the ad-tracking setting
            // while the app was in the background.
            if(isLimitAdTrackingEnabled()){
                AdformTrackingSdk.setEnabled(false);
            } else {
                AdformTrackingSdk.setEnabled(true);
                AdformTrackingSdk.onResume(sAppContext.get());
            }
        }
    }

    @Override
    public void logOnActivityPause(Activity activity) {
        Log.d(LOG_TAG,"logOnActivityPause");
        // Unlike resume, this runs without the context check because onPause takes no context.
        if(isLimitAdTrackingEnabled()){
            AdformTrackingSdk.setEnabled(false);
        } else {
            AdformTrackingSdk.setEnabled(true);
            AdformTrackingSdk.onPause();
        }
    }

    @Override
    public void logState(AODModel model) {
        Log.d(LOG_TAG,"logState");
        // do nothing
    }

    @Override
    public void logAction(AODModel model, String viewKey) {
        Log.d(LOG_TAG,"logAction");
        // do nothing
    }

    /* ******************************************************************************************** */
    /* *********** Media Tracking *************************************************** */
    /* ******************************************************************************************** */

    @Override
    public void updateMediaVariables(AODModel model) {
        Log.d(LOG_TAG,"updateMediaVariables");
        // Reset first, so a model without an adForm title sends an empty title rather than the
        // previous video's.
        mTitle = "";
        JSONObject root = model.getMetricsVariables();
        if(root != null){
            // optJSONObject gives null when the key is missing or is not an object, and optString
            // gives an empty string when the key is missing, so a partial config never throws.
            JSONObject adFormRoot = root.optJSONObject(ADFORM);
            if(adFormRoot != null){
                mTitle = adFormRoot.optString(VIDEO_TITLE);
            }
        }
    }

    @Override
    public void onMediaAutoPlay(AODModel model) {
        Log.d(LOG_TAG,"onMediaAutoPlay");
        // do nothing
    }

    @Override
    public void onMediaPrepare(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaPrepare");
        // do nothing
    }

    @Override
    public void onMediaPlayed(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaPlayed");
        if(isLimitAdTrackingEnabled()){
            AdformTrackingSdk.setEnabled(false);
        } else {
            AdformTrackingSdk.setEnabled(true);
            // Built fresh for each play event; the section name is fixed and the start label goes
            // in the app-name slot.
            TrackPoint tp = new TrackPoint(TRACKING_ID);
            tp.setSectionName(CUSTOM_EVENT);
            tp.setAppName(VIDEO_START);

            Order order = new Order();
            // Carries the title cached by the last updateMediaVariables, which is empty when none
            // was set.
            order.addSystemValue(1, mTitle);
            tp.setOrder(order);
            AdformTrackingSdk.sendTrackPoint(tp);
        }
    }

    @Override
    public void onMediaPaused(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaPaused");
        // do nothing
    }

    @Override
    public void onMediaStopped(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaStopped");
        // do nothing
    }

    @Override
    public void onMediaCompleted(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaCompleted");
        // do nothing
    }

    @Override
    public void onMediaClose(HashMap<String, Object> migrationData) {
        Log.d(LOG_TAG,"onMediaClose");
    }

    @Override
    public void onMediaProgressMilestone(int percentage) {
        // Only these four exact values send an event; any other percentage, such as 30, is ignored
        // without even logging.
        if(percentage == 25 || percentage == 50 || percentage == 75 || percentage == 100) {
            Log.d(LOG_TAG,String.format(Locale.US, "onMediaProgressMilestone: percent=%d", percentage));
            if(isLimitAdTrackingEnabled()){
                AdformTrackingSdk.setEnabled(false);
            } else {
                AdformTrackingSdk.setEnabled(true);
                TrackPoint tp2 = new TrackPoint(TRACKING_ID);
                tp2.setSectionName(CUSTOM_EVENT);
                // For percentage 50 this gives "video completion 50%", so each milestone arrives
                // as a distinct label.
                String appName = String.format(Locale.US, VIDEO_COMPLETION, percentage) + "%";
                tp2.setAppName(appName);

                Order order2 = new Order();
                order2.addSystemValue(1, mTitle);
                tp2.setOrder(order2);
                AdformTrackingSdk.sendTrackPoint(tp2);
            }
        }
    }
}
