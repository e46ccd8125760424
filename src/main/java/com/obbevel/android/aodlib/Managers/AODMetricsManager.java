package com.obbevel.android.aodlib.Managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonArrayRequest;
import com.android.volley.request.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODMetricsMediaTrackingProxy;
import com.obbevel.android.aodlib.Interfaces.AODMetricsProxy;
import com.obbevel.android.aodlib.Models.AODModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metrics Manager for the AODLIB.
 * <p/>
 * Buffers bsp metrics events and forwards lifecycle, state, action and media events to the
 * metrics proxies that are found on the classpath at runtime.
 */
public class AODMetricsManager {

    /// the reference to the current instance of this class
    private static volatile AODMetricsManager sInstance;

    /// the model service
    private AODModelService mModelService;

    /// the application context
    private Context mAppContext;

    /// device info json object
    private JSONObject mDeviceInfo = new JSONObject();

    /// used for synchronization, prevents multi access to the buffer queue
    private final Object mSynchLock = new Object();

    /// the path the bsp metrics collection is posted to, under APP_DOMAIN as it is at the post
    private static final String BSP_URL = "/aod/_track-json";

    /// the name of the file to write the metrics to if they aren't send out
    private static final String BSP_METRICS_BUFFER_FILE_NAME = "bsp_metrics";

    /// LinkedList to buffer the broadspot metrics
    private LinkedList<JSONObject> mBspMetricsBuffer = new LinkedList<JSONObject>();

    /// JSONArray to store the collected remote collection that hasn't been cleared from the buffered file
    private JSONArray mCollectionInMemory = new JSONArray();

    /// the timer to schedule events for calling the network service
    private Timer mTimer;

    /// defines the timer interval in milliseconds
    private static final int TIMER_INTERVAL = 10000;

    /// tag used for logging
    private static final String LOG_TAG = AODMetricsManager.class.getSimpleName();

    /// Class reference for the omniture metrics tracker
    private static final String OMNITURE_PROXY = "com.obbevel.android.aod_support_omniture_metrics.AODOmnitureMetricsProxy";

    /// Class reference for the comscore metrics tracker
    private static final String COMSCORE_PROXY = "com.obbevel.android.aod_support_comscore_metrics.AODComscoreMetricsProxy";

    /// Class reference for the adform metrics tracker
    private static final String ADFORM_PROXY = "com.obbevel.android.aod_support_adform_tracking.AODAdformMetricsProxy";

    /// Command to call the static instance getter in the proxy
    private static final String PROXY_GET_INSTANCE_METHOD = "getInstance";

    /// the sequence for registering proxies
    private static final String[] PROXY_CLASSES = {OMNITURE_PROXY, COMSCORE_PROXY, ADFORM_PROXY,};

    /// the registered proxy instances, keyed by class name
    private HashMap<String, Object> mRegisteredProxies = new HashMap<String, Object>();

    /// Returns the singleton instance, creating it on first use.
    public static AODMetricsManager getInstance(Context appContext, AODModelService modelService) {
        //double check locking pattern
        if (sInstance == null) {
            //only synchronized if the object is null
            synchronized (AODMetricsManager.class) {
                // The second check, made under the class lock, catches another thread that created
                // the instance between the first unsynchronized check and taking the lock. Because
                // sInstance is volatile, threads on the fast path see a fully constructed object.
                if (sInstance == null) {
                    sInstance = new AODMetricsManager(appContext, modelService);
                }
            }
        }
        // The arguments are used only on the first call. Later calls return the existing instance
        // and ignore them.
        return sInstance;
    }

    /**
     * Does nothing.
     *
     * @param brightspotURLString ignored
     */
    public void setBrightspotURLString(String brightspotURLString) {
    }

    //region Constructors

    /**
     * Creates a new metrics manager for handling all of the different types of metric tags.
     *
     * @param appContext   The application context if its ever needed. Initializes to the context applicationContext.
     * @param modelService The model service instance
     */
    private AODMetricsManager(Context appContext, AODModelService modelService) {
        // The application context is kept so the singleton never holds on to an Activity. It must
        // be set before DeviceInfo is built, because every DeviceInfo getter reads mAppContext.
        this.mAppContext = appContext.getApplicationContext();
        this.mModelService = modelService;

        //do some initialization here
        DeviceInfo deviceInfo = new DeviceInfo();

        // A failing put ends the block, so mDeviceInfo may hold only the keys put before the
        // failure.
        try {
            this.mDeviceInfo.put("vendorID", deviceInfo.vendorID);
            this.mDeviceInfo.put("screenSize", deviceInfo.screenSize);
            this.mDeviceInfo.put("screenScale", deviceInfo.screenScale);
            this.mDeviceInfo.put("formFactor", deviceInfo.formFactor);
            this.mDeviceInfo.put("os", deviceInfo.os);
            this.mDeviceInfo.put("vendor", deviceInfo.vendor);
            this.mDeviceInfo.put("locale", deviceInfo.locale);
            this.mDeviceInfo.put("osVersion", deviceInfo.osVersion);

            this.mDeviceInfo.put("appID", deviceInfo.appID);
            this.mDeviceInfo.put("appVersion", deviceInfo.appVersion);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "device info not collected successfully", e);
        }

        // The timer starts with zero delay, so its first run can happen before the lifecycle event
        // below is buffered. That event is then picked up on a later tick.
        this.startTimer();

        this.logBSPLifeCycleEvent("app starts");

        // mRegisteredProxies is filled only here and never changed afterwards, so the proxy loops
        // read it without taking mSynchLock.
        this.registerProxies();
    }
    //endregion

    //region Public Methods

    /**
     * Sends a life cycle event to each proxy. This is equivalent to anything the system would call
     * inside Application.onCreate().
     *
     * @param application   proxy application context parameter
     * @param launchOptions proxy launchOptions parameter
     */
    public void logProxiesOnApplicationCreate(Context application, HashMap<String, Object> launchOptions) {
        // Only proxies implementing AODMetricsProxy receive the call. instanceof is false for
        // null, so a proxy whose getInstance returned null is skipped. HashMap iteration gives no
        // fixed order between proxies.
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logOnApplicationCreate(application, launchOptions);
            }
        }
    }

    /**
     * Sends the activity create event to each proxy.
     *
     * @param activity the created activity
     */
    public void logProxiesOnActivityCreate(Activity activity) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logOnActivityCreate(activity);
            }
        }
    }

    /**
     * Sends the resume event to each proxy. This is equivalent to anthing the system would call
     * inside Activity.onResume().
     *
     * @param activity the resumed activity
     */
    public void logProxiesOnActivityResume(Activity activity) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logOnActivityResume(activity);
            }
        }
        // Facebook app event activation runs after the proxies on resume, mirrored by
        // deactivateApp on pause.
        AppEventsLogger.activateApp(activity);
    }

    /**
     * Send the pause to each proxy. This is equivilant to anything the system would call inside
     * Activity.onPause()
     *
     * @param activity the paused activity
     */
    public void logProxiesOnActivityPause(Activity activity) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logOnActivityPause(activity);
            }
        }
        AppEventsLogger.deactivateApp(activity);
    }

    /**
     * Log a life cycle event.
     *
     * @param eventID the life cycle event name
     */
    public void logBSPLifeCycleEvent(String eventID) {
        JSONObject metricsObject = new JSONObject();

        try {
            metricsObject.put("event", "lifecycle");
            metricsObject.put("eventID", eventID);
            metricsObject.put("sessionID", this.mModelService.getAppSessionID());
            metricsObject.put("startTime", this.mModelService.getAppSessionStartTime());
            metricsObject.put("eventTime", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "life cycle events not created successfully", e);
            return;
        }

        synchronized (this.mSynchLock) {
            this.mBspMetricsBuffer.add(metricsObject);
        }
    }
    /**
     * log the state to all the proxies. This is usually done when displaying the content on the screen.
     *
     * @param model the model being displayed
     */
    public void logState(AODModel model) {
        // The impression is buffered and the insightExpress tags are fired before the proxies see
        // the state.
        this.logBSPImpression(model);
        this.logInsightExpressMarketingTags(model);

        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logState(model);
            }
        }
    }

    /**
     * Log the action to each proxy defined in the application.
     *
     * @param model   the model the action happened on
     * @param viewKey the view key of the clicked view, or null
     */
    public void logAction(AODModel model, String viewKey) {
        // model must not be null here, because logBSPClick reads its click metrics without a null
        // check, unlike logBSPImpression.
        this.logBSPClick(model, viewKey);
        //perform the logging for all the proxies
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsProxy) {
                AODMetricsProxy proxy = (AODMetricsProxy) this.mRegisteredProxies.get(key);
                proxy.logAction(model, viewKey);
            }
        }
    }

    /**
     * Tells the proxies that a media file has been automatically played.
     *
     * @param model the model of the media
     */
    public void logAutoPlay(AODModel model) {
        for (String key : this.mRegisteredProxies.keySet()) {
            // A proxy may implement both interfaces. Media events go only to those implementing
            // AODMetricsMediaTrackingProxy.
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaAutoPlay(model);
            }
        }
    }

    /**
     * Update the current state of the media files attributes in the proxies.
     *
     * @param model the model of the media
     */
    public void updateMediaMetricsVariables(AODModel model) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.updateMediaVariables(model);
            }
        }
    }

    /**
     * Log the event that the a media file is being loaded.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnPrepare(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaPrepare(customDataDict);
            }
        }
    }

    /**
     * Log the event that the started playing a media file.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnStartedEvent(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaPlayed(customDataDict);
            }
        }
    }

    /**
     * Log the event that a media file was paused.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnPausedEvent(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaPaused(customDataDict);
            }
        }
    }

    /**
     * Log the event that the stopped playing a media file.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnStoppedEvent(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaStopped(customDataDict);
            }
        }
    }

    /**
     * Log the media completed event to the proxies.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnCompletedEvent(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaCompleted(customDataDict);
            }
        }
    }

    /**
     * Log the media event that the popup is being closed.
     *
     * @param customDataDict The custom data to send into the metric log
     */
    public void logMediaOnClose(HashMap<String, Object> customDataDict) {
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaClose(customDataDict);
            }
        }
    }

    /**
     * Log a media progress milestone to the media proxies.
     *
     * @param milestone The milestone to log.
     */
    public void logMediaProgressMilestone(int milestone) {
        //perform the logging for all the proxies of type media
        for (String key : this.mRegisteredProxies.keySet()) {
            if (this.mRegisteredProxies.get(key) instanceof AODMetricsMediaTrackingProxy) {
                AODMetricsMediaTrackingProxy proxy = (AODMetricsMediaTrackingProxy) this.mRegisteredProxies.get(key);
                proxy.onMediaProgressMilestone(milestone);
            }
        }
    }
    //endregion

    //region Broadspot Helper Methods

    /**
     * Cancels the timer and writes the buffered metrics, together with the collection in memory,
     * to a file in the applications file path.
     */
    public void writeBSPBufferToDisk() {
        //cancel the timer and then write the json to disc
        this.mTimer.cancel();

        // The timer was cancelled above so the task cannot drain the buffer while it is being
        // written out. From here on the periodic task stays stopped until startTimer is called
        // again.
        JSONArray collectionToRestore;

        // When both the buffer and the collection in memory are empty this returns here without
        // touching the file. In that case the file from an earlier write stays in place.
        synchronized (mSynchLock) {
            //move on if the counts are 0
            if (this.mBspMetricsBuffer.size() == 0 && this.mCollectionInMemory.length() == 0)
                return;

            JSONArray buffer = new JSONArray();
            //pull events off the buffer
            while (this.mBspMetricsBuffer.size() > 0)
                buffer.put(this.mBspMetricsBuffer.pop());

            JSONObject bspMetricsCombo = new JSONObject();
            try {
                bspMetricsCombo.put("events", buffer);
                bspMetricsCombo.put("deviceinfo", this.mDeviceInfo);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "metric combo creation failed", e);
                return;
            }

            // The file holds a JSON array. Its first element is the newest combo, if the buffer
            // held events, {"events":[...],"deviceinfo":{...}}, followed by every combo still in
            // mCollectionInMemory in their existing order.
            collectionToRestore = new JSONArray();
            if (buffer.length() > 0)
                collectionToRestore.put(bspMetricsCombo);

            try {
                int i;
                for (i = 0; i < this.mCollectionInMemory.length(); i++)
                    collectionToRestore.put(this.mCollectionInMemory.getJSONObject(i));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "metrics in memory failed to write to disk " + this.mCollectionInMemory.toString(), e);
            }
        }

        //delete and write the file to disk
        if (this.mAppContext == null)
            return;
        // The old file is removed before writing, so a write that fails leaves no file rather than
        // the earlier contents.
        this.mAppContext.deleteFile(BSP_METRICS_BUFFER_FILE_NAME);

        FileOutputStream outputStream;
        try {
            outputStream = this.mAppContext.openFileOutput(BSP_METRICS_BUFFER_FILE_NAME, Context.MODE_PRIVATE);
            String outputString = collectionToRestore.toString();
            // getBytes() uses the platform default charset. readBSPBufferFromDisk reads the file
            // back through InputStreamReader's default charset, so the two must stay matched.
            outputStream.write(outputString.getBytes());
            outputStream.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, "error during caching json file to local storage");
            e.printStackTrace();
        }
    }

    /**
     * Reads the bsp metrics buffered on disk into the collection in memory.
     */
    public void readBSPBufferFromDisk() {
        // Entries read from the file are appended to mCollectionInMemory, not swapped in. The file
        // is removed once read, so a later start does not add them again.
        JSONArray json = null;
        try {
            //open the file from the application context
            FileInputStream fis = this.mAppContext.openFileInput(BSP_METRICS_BUFFER_FILE_NAME);

            //convert the file contents to a string
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader responseReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();

            String line;

            //read it back from the json file
            while ((line = responseReader.readLine()) != null) {
                sb.append(line);
            }

            //close the file input stream
            fis.close();
            this.mAppContext.deleteFile(BSP_METRICS_BUFFER_FILE_NAME);

            //save the string
            String resultSet = sb.toString();

            //parse the string into a JSONArray
            try {
                // Malformed content is logged and json stays null, so nothing is added to the
                // collection.
                json = new JSONArray(resultSet);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Current stored file is not invalid json", e);
            }

            //move the json into the memory collection
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    // The lock is taken once per element, so the timer thread is held off only
                    // briefly at a time.
                    synchronized (this.mSynchLock) {
                        this.mCollectionInMemory.put(json.getJSONObject(i));
                    }
                }
            }
        }catch (FileNotFoundException e) {
            // A missing file is the normal case before the first write.
            Log.d(LOG_TAG, "File for bsp metrics cache is not found, it's ok when there's no buffer stored");
        }catch (IOException e) {
            Log.e(LOG_TAG, "Error during reading json file", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "metrics cached in disk failed to restore " + json.toString(), e);
        }
    }

    /**
     * Take the collection and schedule a post metrics event for the bsp metrics.  If it is a success,
     * remove it from the memory collection.
     *
     * @param bspCollection the collection to post
     */
    public void scheduleBSPMetricsCollection(JSONArray bspCollection) {
        // On success the whole collection in memory is cleared, including entries added after this
        // request was built, because clearCollectionInMemory swaps in a new array. A failed post
        // only logs and leaves the collection as it is.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST, AODApplication.APP_DOMAIN + BSP_URL, bspCollection, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                clearCollectionInMemory();
                Log.d(LOG_TAG, "bsp metrics sent successfully");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(LOG_TAG, "bsp metrics post failed");
            }
        });

        //add the event to the request queue
        this.mModelService.addNetworkRequestToQueue(jsonObjectRequest, this.mAppContext);

        // This is logged once the request is queued, before any response arrives.
        Log.d(LOG_TAG, "bsp metrics collection uploaded");
    }

    /**
     * Initializes the timer and starts it at a given interval.
     */
    public void startTimer() {
        this.mTimer = new Timer();
        this.mTimer.scheduleAtFixedRate(new PostBSPMetricsEventTask(), 0, TIMER_INTERVAL);
    }

    /**
     * Clears the collection in memory.
     */
    public void clearCollectionInMemory() {
        // The array is replaced rather than emptied, so any array already handed out, such as one
        // passed to scheduleBSPMetricsCollection, keeps its contents.
        synchronized (this.mSynchLock) {
            this.mCollectionInMemory = new JSONArray();
        }
    }

    /**
     * Logs a firebase event.
     *
     * @param name   The name of the event.
     * @param bundle The bundle associated with the event.
     */
    public void logFirebaseAnalyticsEvent(String name, Bundle bundle) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.mAppContext);
        mFirebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * Registers the proxies defined in the PROXY_CLASSES array.
     */
    private void registerProxies() {
        for (int i = 0; i < PROXY_CLASSES.length; i++) {
            String proxyClass = PROXY_CLASSES[i];
            Class clazz = null;
            try {
                // A proxy class that is not on the classpath is skipped, so each proxy library is
                // optional.
                clazz = Class.forName(proxyClass);
            } catch (ClassNotFoundException e) {
                Log.d(LOG_TAG, proxyClass + " not found.");
            }
            if (clazz != null) {
                Method method = null;
                try {
                    // The proxy must declare a public getInstance(Context). It is invoked with a
                    // null receiver, so it must also be static.
                    method = clazz.getMethod(PROXY_GET_INSTANCE_METHOD, Context.class);
                } catch (NoSuchMethodException e) {
                    Log.d(LOG_TAG, PROXY_GET_INSTANCE_METHOD + "() method not found in " + proxyClass);
                }

                if (method != null) {
                    try {
                        Object proxy = method.invoke(null, this.mAppContext);
                        // Proxies are keyed by class name, so each is registered at most once,
                        // whatever getInstance returns.
                        this.mRegisteredProxies.put(proxyClass, proxy);
                    } catch (InvocationTargetException e) {
                        Log.d(LOG_TAG, PROXY_GET_INSTANCE_METHOD + "() method not invoked correctly due to InvocationTargetException");
                    } catch (IllegalAccessException e) {
                        Log.d(LOG_TAG, PROXY_GET_INSTANCE_METHOD + "() method not invoked correctly due to IllegalAccessException");
                    }
                }
            }
        }
    }

    /**
     * Fire the tracking url event for the payload.
     *
     * @param trackingURL the url to send the call to
     */
    private void fireTrackingURL(String trackingURL) {
        // Responses and errors are ignored, so a failed tracking call is neither retried nor
        // recorded.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, trackingURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) { }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Add the request to the RequestQueue.
        this.mModelService.addNetworkRequestToQueue(stringRequest, this.mAppContext);
    }

    /**
     * Buffers a bsp impression event for the model if it has impression metrics.
     *
     * @param model the displayed model
     */
    private void logBSPImpression(AODModel model) {
        if (model != null) {
            // A model without impression metrics produces no bsp event and, in
            // logInsightExpressMarketingTags, no tags.
            JSONObject impressions = model.getImpressionMetrics();
            if (impressions != null) {
                JSONObject bspMetrics = new JSONObject();

                //create the impression
                BSPMetrics bspMetricsObject = new BSPMetrics(model, impressions, "impression", "impression");
                //save to json object, then move to the buffer
                try {
                    // BSPMetrics computes sessionTime, but it is not written to the event.
                    bspMetrics.put("event", bspMetricsObject.event);
                    bspMetrics.put("actionID", bspMetricsObject.actionID);
                    bspMetrics.put("sessionID", bspMetricsObject.sessionID);
                    bspMetrics.put("eventTime", bspMetricsObject.eventTime);
                    bspMetrics.put("trackingURL", bspMetricsObject.trackingURL);
                    bspMetrics.put("viewKey", bspMetricsObject.viewKey);
                    bspMetrics.put("dataKey", bspMetricsObject.dataKey);
                    bspMetrics.put("metrics", bspMetricsObject.metrics);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "bsp metrics is not created successfully", e);
                    return;
                }

                synchronized (this.mSynchLock) {
                    this.mBspMetricsBuffer.add(bspMetrics);
                }
            }
        }
    }

    /**
     * Fires the insightExpress tag urls of the impression metrics, with the advertising id filled in.
     *
     * @param model the displayed model
     */
    private void logInsightExpressMarketingTags(AODModel model) {
        if (model != null) {
            JSONObject impressions = model.getImpressionMetrics();
            if (impressions != null) {
                JSONObject insightExpressObject = impressions.optJSONObject("insightExpress");
                if (insightExpressObject != null) {
                    //get the advertiser id from the service
                    AdvertisingIdClient.Info adInfo = AODModelService.getInstance(null).getAdInfo();

                    //get the tags from the model
                    JSONArray tags = insightExpressObject.optJSONArray("tags");
                    // Without advertising info no tag is fired at all.
                    if (tags != null && adInfo != null) {
                        //loop through the tags
                        for (int i = 0; i < tags.length(); i++) {
                            // optString returns "" for a missing element and the string form of
                            // any non-string value.
                            String tag = tags.optString(i);
                            // Every occurrence of ADVERTISING_ID in the tag is replaced. When the
                            // user has limited ad tracking, the fixed zero id is inserted instead
                            // of the real id.
                            tag = tag.replace("ADVERTISING_ID", adInfo.isLimitAdTrackingEnabled() ? "00000000-0000-0000-0000-000000000000" : adInfo.getId());
                            if (tag != null) {
                                //process the tag
                                this.fireTrackingURL(tag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Buffers a bsp click event for the model if it has click metrics.
     *
     * @param model   the clicked model
     * @param viewKey the view key of the clicked view, or null
     */
    private void logBSPClick(AODModel model, String viewKey) {
        // A null viewKey means a click on the list item itself, so the model-level click metrics
        // are used. Otherwise the metrics for that view key are used.
        JSONObject click = null;
        if (viewKey == null) {
            //user clicks on the list
            click = model.getClickMetrics();
        } else {
            //user clicks on a button
            click = model.getClickMetricsForViewKey(viewKey);
        }

        //fire the event if it is not null
        if (click != null) {
            JSONObject bspMetrics = new JSONObject();

            // Building BSPMetrics fires the click's trackingURL right away, before the event is
            // buffered.
            BSPMetrics bspMetricsObject = new BSPMetrics(model, click, "useraction", "click");

            //save to json object, then move to the buffer
            try {
                bspMetrics.put("event", bspMetricsObject.event);
                bspMetrics.put("actionID", bspMetricsObject.actionID);
                bspMetrics.put("sessionID", bspMetricsObject.sessionID);
                bspMetrics.put("eventTime", bspMetricsObject.eventTime);
                bspMetrics.put("trackingURL", bspMetricsObject.trackingURL);
                bspMetrics.put("viewKey", bspMetricsObject.viewKey);
                bspMetrics.put("dataKey", bspMetricsObject.dataKey);
                bspMetrics.put("metrics", bspMetricsObject.metrics);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "bsp metrics is not created successfully", e);
                return;
            }

            synchronized (mSynchLock) {
                mBspMetricsBuffer.add(bspMetrics);
            }
        }
    }

    /**
     * Class for buffering the metric events.
     */
    private class BSPMetrics {
        String event;
        String actionID;
        String sessionID;
        String sessionTime;
        String eventTime;
        String trackingURL;
        String viewKey;
        String dataKey;
        JSONObject metrics;

        /**
         * Construction has a side effect: getTrackingURL sends a GET to the tracking URL whenever
         * the metrics object has one.
         */
        public BSPMetrics(AODModel model, JSONObject metricsObject, String event, String actionID) {
            this.event = event;
            this.actionID = actionID;
            this.sessionID = this.getSessionID();
            this.sessionTime = this.getSessionTime();
            this.eventTime = this.getEventTime();
            this.trackingURL = this.getTrackingURL(metricsObject);
            this.viewKey = this.getViewKey(model);
            this.dataKey = this.getDataKey(model);
            this.metrics = this.getMetrics(metricsObject);
        }

        /**
         * Get the event name. Always empty.
         */
        private String getEvent() {
            String result = "";
            return result;
        }

        /**
         * Gets the session id of the app.
         */
        private String getSessionID() {
            return mModelService.getAppSessionID();
        }

        /**
         * Gets the amount of time spent in the current app session, in milliseconds.
         */
        private String getSessionTime() {
            long now = System.currentTimeMillis();
            long sessionStart = mModelService.getAppSessionStartTime();
            // This is elapsed time in milliseconds, despite the variable name. For example, a
            // start of 1000 and a now of 61000 give "60000".
            long seconds = (now - sessionStart);
            return Long.toString(seconds);
        }

        /**
         * Gets the current time in milliseconds since the epoch.
         */
        private String getEventTime() {
            return Long.toString(System.currentTimeMillis());
        }

        /**
         * Gets the tracking url from the json object and fires it if present.
         *
         * @param metricsObject the metrics object
         */
        private String getTrackingURL(JSONObject metricsObject) {
            String result = "";
            if (metricsObject.has("trackingURL")) {
                try {
                    result = metricsObject.getString("trackingURL");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "trackingURL not set correctly: " + metricsObject.toString(), e);
                }
                fireTrackingURL(result);
            }
            return result;
        }

        /**
         * Gets the view key of the model, or an empty string.
         *
         * @param model the model
         */
        private String getViewKey(AODModel model) {
            // Null view and data keys become "" so the event always carries both keys. org.json's
            // put removes a key when given a null value.
            String result = model.getViewKey();
            if (result == null)
                result = "";
            return result;
        }

        /**
         * Gets the data key of the model, or an empty string.
         *
         * @param model the model
         */
        private String getDataKey(AODModel model) {
            String result = model.extractDataKey();
            if (result == null)
                result = "";
            return result;
        }

        /**
         * Gets the metrics for the current object. If no metrics are set, it sets it to an empty json object.
         *
         * @param metricsObject the metrics object
         */
        private JSONObject getMetrics(JSONObject metricsObject) {
            JSONObject result = new JSONObject();

            // A "bsp" value that is not an object is logged, and the empty object is kept.
            if (metricsObject.has("bsp")) {
                try {
                    result = metricsObject.getJSONObject("bsp");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "bsp not set correctly: " + metricsObject.toString(), e);
                }
            }
            return result;
        }
    }

    /**
     * Class for gatthering all of the device information for each metric posted to the bsp server.
     */
    private class DeviceInfo {
        String vendorID;
        String screenSize;
        String screenScale;
        String formFactor;
        String model;
        String os;
        String vendor;
        String locale;
        String osVersion;
        String appID;
        String appVersion;

        public DeviceInfo() {
            this.vendorID = this.getVendorID();
            this.screenSize = this.getScreenSize();
            this.screenScale = this.getScreenScale();
            this.formFactor = this.getFormFactor();
            this.model = this.getModel();
            this.os = this.getOs();
            this.vendor = this.getVendor();
            this.locale = this.getLocale();
            this.osVersion = this.getOsVersion();
            this.appID = this.getAppID();
            this.appVersion = this.getAppVersion();
        }

        /**
         * Gets a 15 digit device id built from the build properties.
         */
        private String getVendorID() {
            // Each Build field adds the last digit of its length, so the id is "35" plus 13
            // digits, 15 characters in all. For example, BOARD "msm8996" has length 7 and adds 7,
            // while a length of 12 adds 2. Different devices can end up with the same id.
            String m_szDevIDShort = "35" +
                    (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                    (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                    (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                    (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                    (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                    (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                    (Build.USER.length() % 10);

            return m_szDevIDShort;
        }

        /**
         * Gets the screen size.
         */
        private String getScreenSize() {
            WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Width and height in pixels joined by "*", e.g. "1080*1920".
            return size.x + "*" + size.y;
        }

        /**
         * Gets the screen scale.
         */
        private String getScreenScale() {
            DisplayMetrics dm = mAppContext.getResources().getDisplayMetrics();
            // xdpi and ydpi are floats, so the value looks like "420.0*420.0".
            return dm.xdpi + "*" + dm.ydpi;
        }

        /**
         * Form factor is not reported; always empty.
         */
        private String getFormFactor() {
            String result = "";
            return result;
        }

        /**
         * Gets the model of the device.
         */
        private String getModel() {
            return android.os.Build.MODEL;
        }

        /**
         * Returns the string android.
         */
        private String getOs() {
            return "android";
        }

        /**
         * Gets the vendor for the device.
         */
        private String getVendor() {
            return android.os.Build.MANUFACTURER;
        }

        /**
         * Gets the country of the current device locale.
         */
        private String getLocale() {
            // Only the country part of the locale is returned, e.g. "US". It is empty for a locale
            // without a country.
            return mAppContext.getResources().getConfiguration().locale.getCountry();
        }

        /**
         * Gets the version of the os.
         */
        private String getOsVersion() {
            return android.os.Build.VERSION.RELEASE;
        }

        /**
         * Gets the package name of the app.
         */
        private String getAppID() {
            return mAppContext.getPackageName();
        }

        /**
         * Gets the version code of the app.
         */
        private String getAppVersion() {
            String result = "";
            try {
                PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
                String version = pInfo.versionName;
                // The reported appVersion is the integer versionCode as a string, e.g. "42". On
                // any failure it stays "".
                result = Integer.toString(pInfo.versionCode);
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed to get application version number");
            }
            return result;
        }
    }

    /**
     * Timer task that periodically moves the buffered bsp metrics into the collection in memory
     * and posts that collection.
     */
    private class PostBSPMetricsEventTask extends TimerTask {
        /**
         * Pulls the buffered events into a combo, adds it to the collection in memory and then
         * posts that collection, which a successful post clears.
         */
        @Override
        public void run() {
            //pull the metrics off the stack, but only if there are some events to send
            synchronized (mSynchLock) {
                // This runs on the Timer's own thread every TIMER_INTERVAL (10000 ms), so every
                // access to the buffer and the collection must stay inside mSynchLock. When both
                // are empty the run does nothing.
                if ((mBspMetricsBuffer.size() != 0) || (mCollectionInMemory.length() != 0)) {
                    JSONArray buffer = new JSONArray();
                    //pull events off the buffer
                    while (mBspMetricsBuffer.size() > 0)
                        buffer.put(mBspMetricsBuffer.pop());

                    //add the metrics to the collection in memory
                    if (buffer.length() > 0) {
                        JSONObject bspMetricsCombo = new JSONObject();
                        try {
                            bspMetricsCombo.put("events", buffer);
                            // The same mDeviceInfo object is placed in every combo. It is filled
                            // once, in the constructor.
                            bspMetricsCombo.put("deviceinfo", mDeviceInfo);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "metric combo creation failed", e);
                            return;
                        }
                        //push events onto the collection
                        mCollectionInMemory.put(bspMetricsCombo);
                    }

                    // The collection stays until a post of it succeeds, so a failed post is tried
                    // again on the next run.
                    scheduleBSPMetricsCollection(mCollectionInMemory);
                }
            }
        }
    }
    //endregion
}
