/*
 * Application base class that bootstraps the library when the process starts. onCreate reads
 * optional app resources by name, logging and skipping each one that is missing, and fills static
 * configuration shared with the rest of the app. It then registers whichever optional support
 * classes are on the classpath and sets up authentication, push, casting and metrics through the
 * shared model service. The config URL and app domain are kept in private preferences named after
 * the package, and a changed config URL deletes the cached core data file. A pause/resume pair of
 * timer methods decides whether the app really went to background: a pause starts a 2-second task
 * that a quick resume cancels. Subclasses supply only the setFabricApiKey hook.
 */
package com.obbevel.android.aodlib.Global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.obbevel.android.aodlib.Fragments.AODYoutubeVideoPlayerFragment;
import com.obbevel.android.aodlib.Helpers.QueryAdInfoTask;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;
import com.obbevel.android.aodlib.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract class that represents the overall app
 */

public abstract class AODApplication extends Application {

    private static final String LOG_TAG = AODApplication.class.getSimpleName();

    /**
     * Shared model service, assigned in onCreate; the background timer task reads it, so
     * startActivityTransitionTimer relies on onCreate having run first.
     */
    private static AODModelService sModelService;
    /**
     * Set to the package name in onCreate and used as the name of the private preferences file
     * holding configURL and appDomain; it is null until onCreate runs.
     */
    private static String ACCOUNT_TYPE;
    /**
     * Loaded from preferences at start, then replaced by setJsonFileUrl at the end of onCreate.
     */
    public static String JSON_FILE_URL;
    public static String APP_DOMAIN;

    /**
     * Starts true, so the app counts as background until the first stopActivityTransitionTimer
     * call.
     */
    private boolean mIsInBackground = true;
    /**
     * True only after a pause's timer task actually fired; cleared again on resume.
     */
    private boolean mWasInBackground;
    /**
     * Stays empty unless both metrics resources are defined and not the literal "null"; sent to
     * the metrics manager as-is in onCreate.
     */
    private String mComScoreC2 = "";
    private String mComScorePublisherSecret = "";

    /**
     * 0 by default; becomes 1 when the default_presentation_mode resource is "push".
     */
    private static int mDefaultPresentationMode = 0;

    /**
     * Taken from the optional bool resource isAppSwitchingMode; stays false when that resource is
     * absent.
     */
    private static boolean mAppSwitchingMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Must run before any preferences access, since ACCOUNT_TYPE names the file read just
        // below and written by setJsonFileUrl and setAppDomain.
        ACCOUNT_TYPE = getPackageName();

        checkIfAppSwitchingMode();

        //Retrieve the config url stored from a previous instance of the app
        SharedPreferences sharedPref = getSharedPreferences(
                ACCOUNT_TYPE, Context.MODE_PRIVATE);
        // Values from the previous run; JSON_FILE_URL is compared with the resource URL at the end
        // of onCreate to decide whether cached data is stale.
        JSON_FILE_URL = sharedPref.getString("configURL", "");
        APP_DOMAIN = sharedPref.getString("appDomain", "");

        initializeDefaultPresentationMode();
        initializeComScoreKeys();
        initializeYoutubeAPI();

        // Assigned before the later steps, all of which read sModelService.
        sModelService = AODModelService.getInstance(getApplicationContext());
        new QueryAdInfoTask().execute(this);

        // The support classes first: the authentication manager looks up the Gigya module among them.
        loadAODSupportClasses();
        initializeAuthenticationManager();
        initializePushNotificationManager();

        setFabricApiKey();

        initializeAODGoogleCastManager();

        HashMap<String, Object> customData = new HashMap<>();
        customData.put("comScoreC2", mComScoreC2);
        customData.put("comScorePublishSecret", mComScorePublisherSecret);
        // Both values are still empty strings here if their resources were absent.
        sModelService.getMetricsManager().logProxiesOnApplicationCreate(getApplicationContext(), customData);

        String app_config_url = "";
        try {
            app_config_url =  getResources().getString(getResources().getIdentifier("app_config_url", "string", getPackageName()));
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "app config url not defined", e);
        }
        // Runs last, so the URL stored by the previous launch is still in JSON_FILE_URL for the
        // comparison; a missing resource passes the empty string, which also counts as a change
        // against a non-empty stored URL.
        setJsonFileUrl(app_config_url);
    }

    /**
     * Called when an activity pauses. mIsInBackground is set at once, but the background work and
     * mWasInBackground only happen if stopActivityTransitionTimer does not cancel the task within
     * MAX_ACTIVITY_TRANSITION_TIME_MS. This lets a switch between activities pass without counting
     * as going to background.
     */
    public void startActivityTransitionTimer() {
        // Set at once so isInBackground reports true during the grace period, while
        // mWasInBackground waits for the task to fire.
        mIsInBackground = true;
        // A fresh Timer, with its own thread, is made for each pause; stopActivityTransitionTimer
        // cancels it.
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer's thread after the delay, and only when no resume cancelled
                // the task first.
                mWasInBackground = true;
                // when the app is in background, we write the bsps to disk
                if (sModelService.getMetricsManager() != null)
                    sModelService.getMetricsManager().writeBSPBufferToDisk();

                // when the app is going to background, mark the time
                sModelService.setAppGoToBackgroundTime(System.currentTimeMillis());
                if (sModelService.getMetricsManager() != null) {
                    sModelService.getMetricsManager().logBSPLifeCycleEvent("app went to background");
                }
            }
        };
        // One-shot: the task fires once, MAX_ACTIVITY_TRANSITION_TIME_MS (2000 ms) after the
        // pause.
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                AODApplication.MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Called on resume and clears both flags; because mWasInBackground is reset at the end, a
     * caller that needs to know whether the pause reached the background must call wasInBackground
     * before this.
     */
    public void stopActivityTransitionTimer() {
        mIsInBackground = false;
        // Both fields are null on a resume that had no earlier pause, hence the checks.
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        mWasInBackground = false;
    }

    /**
     * Sets the config url from which this app will query its data.
     * @param url String that holds the url.
     */
    public void setJsonFileUrl(String url) {
        // compare old json file url to the new config url, if any difference
        // clear all the local stored app data
        if (!url.equals(JSON_FILE_URL)) {
            Context context = getApplicationContext();
            // Cached app data lives in the private file "coreData"; deleting it forces a fresh
            // load from the new URL.
            context.deleteFile("coreData");
        }

        JSON_FILE_URL = url;
        SharedPreferences sharedPref = getSharedPreferences(
                ACCOUNT_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("configURL", JSON_FILE_URL);
        // apply writes asynchronously, but the static field is already updated, so readers in this
        // process see the new value at once.
        editor.apply();

        // Keeps the text before the first ".com" and re-appends ".com", so "xy.com/a.com" gives
        // "xy.com"; if the URL holds no ".com", the whole URL gets ".com" appended.
        String tempDomain = url.split("\\.com")[0] + ".com";
        setAppDomain(tempDomain);
    }

    /**
     * Null before onCreate has run.
     */
    public static String getAccountType() { return ACCOUNT_TYPE; }

    //Sets the app domain and stores it in the shared preferences
    protected void setAppDomain(String domain) {
        APP_DOMAIN = domain;
        SharedPreferences sharedPref = getSharedPreferences(
                ACCOUNT_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("appDomain", APP_DOMAIN);
        editor.apply();
    }

    protected void registerAODGoogleCastManager(String applicationID) {
        // The model service may hold no cast manager, in which case the application id is ignored.
        AODGoogleCastManager AODCastManager = sModelService.getAODCastManager();
        if (AODCastManager != null) {
            AODCastManager.initializeVideoCastManager(this, applicationID);
        }
    }

    /**
     * Called from onCreate after authentication and push setup and before cast setup.
     */
    protected abstract void setFabricApiKey();

    /**
     * Checks if the user is currently experiencing the app or if it recently went into background
     * @return boolean that is true if the app is in background, false otherwise
     */
    public boolean isInBackground() { return mIsInBackground; }

    /**
     * True only if a pause's timer task ran and no resume has happened since.
     */
    public boolean wasInBackground() { return mWasInBackground; }
    /**
     * Sets the flag directly, without touching the timer or mWasInBackground.
     */
    public void setIsInBackground(boolean isInBackground) { mIsInBackground = isInBackground; }

    public void setSplashImage(ImageView iv) {
        // getIdentifier returns 0 when the app package has no drawable named "splash".
        iv.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
    }

    public static int getDefaultPresentationMode() {
        return mDefaultPresentationMode;
    }

    public static boolean isAppSwitchingMode() {
        return mAppSwitchingMode;
    }
    /**
     * Registers each optional module whose class is on the classpath under a fixed key with the
     * model service; a missing class is only logged at debug level, so an app can ship any subset.
     * Each lookup has its own try, so one missing class does not stop the rest.
     */
    private void loadAODSupportClasses() {
        AODModelService supportServices = AODModelService.getInstance(this);

        try {
            Class BrightcoveFrameView = Class.forName(BRIGHTCOVE);
            supportServices.registerAODSupportClass("BrightcoveVideoView", BrightcoveFrameView);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, BRIGHTCOVE + " not found.");
        }

        try {
            Class KalturaFrameView = Class.forName(KALTURA);
            supportServices.registerAODSupportClass("KalturaVideoView", KalturaFrameView);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, KALTURA + " not found.");
        }

        try {
            Class OoyalaFrameView = Class.forName(OOYALA);
            supportServices.registerAODSupportClass("OoyalaVideoView", OoyalaFrameView);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, OOYALA + " not found.");
        }

        try {
            Class ThePlatformFrameView = Class.forName(THE_PLATFORM);
            supportServices.registerAODSupportClass("ThePlatformVideoView", ThePlatformFrameView);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, THE_PLATFORM + " not found.");
        }

        try {
            Class GigyaSupport = Class.forName(GIGYA);
            supportServices.registerAODSupportClass("AODGigyaSupportManager", GigyaSupport);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, GIGYA + " not found.");
        }

        try {
            Class StripeCardViewClass = Class.forName(STRIPE);
            supportServices.registerAODSupportClass("StripeCardView", StripeCardViewClass);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, STRIPE + " not found.");
        }

        try {
            Class gCastSupport = Class.forName(CAST);
            supportServices.registerAODSupportClass("AODCastManager", gCastSupport);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, CAST + " not found.");
        }

        try {
            Class qrCodeClass = Class.forName(QR);
            supportServices.registerAODSupportClass("AODConfigUrlQRPickerFragment", qrCodeClass);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, QR + " not found.");
        }
    }

    //Checks to see if the resource "auth_service" is set in strings. This determines what SDK needs to be used for authentication.
    private void initializeAuthenticationManager() {
        // getIdentifier gives 0 for an undefined name and getString(0) throws NotFoundException;
        // that is how absence is detected here and in the similar readers below.
        int defined = getResources().getIdentifier("auth_service", "string", getPackageName());
        String authService;
        try {
            authService = getResources().getString(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "auth_service not defined");
            return;  // No need to continue
        }

        // Any value other than these three registers nothing and creates no authentication
        // manager.
        switch(authService) {
            case "facebook":
                registerAuthenticationServiceType(R.string.authentication_service_facebook);
                AODAuthenticationManager.getInstance(this);
                break;
            case "google":
                registerAuthenticationServiceType(R.string.authentication_service_google);
                AODAuthenticationManager.getInstance(this);
                break;
            case "gigya":
                registerAuthenticationServiceType(R.string.authentication_service_gigya);
                // This branch also needs a gigya_key string; its lookup has no catch, so a missing
                // key throws out of onCreate.
                int gigyaKeyIdentifier = getResources().getIdentifier("gigya_key", "string", getPackageName());
                String gigyaKey = getResources().getString(gigyaKeyIdentifier);
                // The key is set before the authentication manager instance is created.
                AODModelService.getInstance(this).setGigyaAuthenticationKey(gigyaKey);
                AODAuthenticationManager.getInstance(this);
                break;
        }
    }
    private void registerAuthenticationServiceType(int serviceType) {
        AODModelService.getInstance(this).setAuthenticationServiceType(serviceType);
    }

    private void initializePushNotificationManager() {
        int defined = getResources().getIdentifier("gcm_sender_id", "string", getPackageName());
        String gcmSenderId;
        try {
            gcmSenderId = getResources().getString(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "gcm sender id not defined");
            return;  // No need to continue
        }
        // The literal string "null" in resources marks the value as unset.
        if (!gcmSenderId.equals("null")) {
            AODModelService.getInstance(this).setGCMSenderID(gcmSenderId);
        }
    }

    private void initializeDefaultPresentationMode() {
        int defined = getResources().getIdentifier("default_presentation_mode", "string", getPackageName());
        String defaultPresetationMode;
        try {
            defaultPresetationMode = getResources().getString(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "default presentation mode not defined");
            return;  // No need to continue
        }
        // Any value other than "push" leaves the mode at 0.
        if (defaultPresetationMode.equals("push")) {
            mDefaultPresentationMode = 1;
        }
    }

    private void initializeComScoreKeys() {
        int c2_defined = getResources().getIdentifier("comscore_c2", "string", getPackageName());
        String c2;
        try {
            c2 = getResources().getString(c2_defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "comscore c2 not defined");
            // Returning here means a defined c2 with an undefined publisher secret leaves both
            // fields empty.
            return;  // No need to continue
        }

        int cspath_defined = getResources().getIdentifier("comscore_publisher_secret", "string", getPackageName());
        String cspath;
        try {
            cspath = getResources().getString(cspath_defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "comscore_publisher_secret not defined");
            return;  // No need to continue
        }

        // Same "null" sentinel: that value keeps the empty default.
        if (!c2.equals("null")) {
            mComScoreC2 = c2;
        }

        if (!cspath.equals("null")) {
            mComScorePublisherSecret = cspath;
        }
    }

    private void initializeYoutubeAPI() {
        int defined = getResources().getIdentifier("youtube_key", "string", getPackageName());
        String key;
        try {
            key = getResources().getString(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "youtube_key not defined");
            return;  // No need to continue
        }

        if (!key.equals("null")) {
            // Stored in the video player fragment's static key field, shared by every player
            // instance.
            AODYoutubeVideoPlayerFragment.sYoutubeAPI = key;
        }
    }

    private void initializeAODGoogleCastManager() {
        int defined = getResources().getIdentifier("google_cast_application_id", "string", getPackageName());
        String castApplicationID;
        try {
            castApplicationID = getResources().getString(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "google_cast_application_id not defined");
            return;  // No need to continue
        }

        // Unlike the other readers there is no "null" check here; whatever string is defined is
        // passed on.
        registerAODGoogleCastManager(castApplicationID);
    }

    private void checkIfAppSwitchingMode() {
        int defined = getResources().getIdentifier("isAppSwitchingMode", "bool", getPackageName());
        boolean flag;
        try {
            flag = getResources().getBoolean(defined);
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "isAppSwitchingMode not defined");
            return;  // No need to continue
        }
        // Reached only when the resource exists.
        mAppSwitchingMode = flag;
    }

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Grace period between a pause and counting the app as backgrounded.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Fully qualified class names loaded by reflection in loadAODSupportClasses; they are
     * protected, so subclasses can read them.
     */
    protected static final String QR =  "com.perfectsense.aod_support_qrcode.AODConfigUrlQRPickerFragment";
    protected static final String BRIGHTCOVE = "com.obbevel.android.aod_support_brightcove_video.AODBrightcoveVideoFrameView";
    protected static final String KALTURA = "com.obbevel.android.aod_support_kaltura_video.AODKalturaVideoFrameView";
    protected static final String OOYALA = "com.obbevel.android.aod_support_ooyala_video.AODOoyalaVideoFrameView";
    protected static final String THE_PLATFORM = "com.obbevel.android.aod_support_theplatform_video.AODThePlatformVideoFrameView";
    protected static final String GIGYA =  "com.obbevel.android.aod_support_gigya_authentication.AODGigyaSupportManager";
    protected static final String STRIPE = "com.obbevel.android.stripepayment.AODStripePaymentCardInfoView";
    protected static final String CAST = "com.obbevel.android.aod_support_google_cast.AODCastManager";
}
