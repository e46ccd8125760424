/*
 * Loads the app's JSON configuration, builds the root model from it, and keeps one process-wide
 * registry of models, collection data, support classes, request codes and session state. For an
 * http address, downloadAppConfigFile first replays the cached "coreData" file and then starts a
 * fetch task. Otherwise it reads a bundled raw resource. In both cases the parsed JSON goes
 * through downloadWebFonts to the font download manager. The delegate callback
 * onAppConfigFileReady stores views and screens, records the data version, replaces the root
 * AODModel and notifies a splash activity. A Timer task schedules one refetch ten minutes after
 * each reset. restartApp clears the model state and relaunches the process at the splash screen.
 * All network requests share one Volley queue, which attaches a stored Authorization header.
 */
package com.obbevel.android.aodlib.Global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.error.AuthFailureError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.Helpers.AODFetchAppConfigurationTask;
import com.obbevel.android.aodlib.Helpers.AODPotentialPendingActionInfo;
import com.obbevel.android.aodlib.Interfaces.AODAppConfigFileResponseDelegate;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;
import com.obbevel.android.aodlib.Managers.AODFontDownloadManager;
import com.obbevel.android.aodlib.Managers.AODMetricsManager;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*-----------------------------------------------------------------------
This is a service class which acts as a central broker for model objects
and other information and settings for the app.
 -----------------------------------------------------------------------*/
public class AODModelService implements AODAppConfigFileResponseDelegate {
    
    /**
     * Version number 2 of the data layout, in the same terms as the integer
     * parseJsonDataStructureVersion reads from the data object's "version" key.
     */
    public static final int JSON_DATA_STRUCT_VERSION_2 = 2;
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes. It is the one-shot delay before the
     * scheduled config refetch runs; the refetch does not repeat.
     */
    private static final long CONFIG_DOWNLOAD_INTERVAL = 10 * 60 * 1000;
    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile AODModelService sInstance;
    private static final String LOG_TAG = AODModelService.class.getSimpleName();
    private final boolean DBG = false;
    private boolean mJsonFileDownloaded;
    /**
     * Both stay null until a config arrives, and each keeps its previous value when a new config
     * lacks that section.
     */
    private JSONObject mViews = null;
    private JSONObject mScreens = null;
    private HashSet<String> mViewGroupSet;
    private HashSet<String> mSpecialViewSet;
    /**
     * Created at declaration rather than in its initializer, so initializePredefinedProperties
     * only adds to it.
     */
    private HashSet<String> mPredefinedProperties = new HashSet<>();
    /**
     * Request codes are looked up by name. The two maps reuse the values 1 and 2, so a code is
     * unique only within its own map.
     */
    private HashMap<String, Integer> mActivityForResultRequestCodes;
    private HashMap<String, Integer> mPermissionResultCodes;
    private String mGigyaAuthenticationKey;
    private String mGCMSenderID;
    private AODModel mRootModel;
    /**
     * Models registered by reference string; restartApp empties this map.
     */
    private HashMap<String, AODModel> mModelHub;
    private String mAppSessionID;
    private NetworkStatus mNetworkStatus;
    private AppPhase mAppPhase;
    private RequestQueue mNetworkRequestQueue;
    private HashMap<String, AODCollectionData> mCollectionDataRouter;
    /**
     * Classes registered by key; getAODCastManager looks one up under "AODCastManager" and
     * reflects on it.
     */
    private HashMap<String, Class> mAODSupportClasses;
    private AODMetricsManager mMetricsManager;
    private long mAppSessionStartTime;
    /**
     * Starts at -1 and changes only when a caller records a background time.
     */
    private long mAppGoToBackgroundTime = -1;
    private long mCurContentRefreshingSession = 0;
    private AODSplashActivity mSplashActivity;
    private AODActivity mCurrentActivity;
    private boolean mNeedRestartUI;
    private Timer mRootConfigDownloaderTimer;
    /**
     * The current task holds a Context until cleanUp is called on it.
     */
    private AODConfigDownloaderTimerTask mRootConfigDownloaderTimerTask;
    private AODAuthenticationManager mAuthenticationManager;
    private String mAuthenticationServiceType;
    private AODGoogleCastManager mAODCastManager;
    private AODPotentialPendingActionInfo mPotentialPendingActionInfo;
    private boolean mShouldExecutePotentialPendingAction;
    private AdvertisingIdClient.Info mAdInfo;
    /**
     * Stays 0 when the config data has no readable "version".
     */
    private int mJsonDataStructureVersion;

    /**
     * Get singleton instance
     */
    public static AODModelService getInstance(Context context) {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance. After the
        // first call, the context argument is ignored.
        if (sInstance == null) {
            synchronized (AODModelService.class) {
                if (sInstance == null) {
                    sInstance = new AODModelService(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Private Constructor
     */
    private AODModelService(Context context) {

        // The lookup sets and code maps are filled before anything can query them, and the style
        // constants are set up once here, as part of creating the singleton.
        initializeViewGroupSet();
        initializeSpecialViewSet();
        initializeActivityForResultRequestCodes();
        initializePermissionResultCodes();
        initializePredefinedProperties();
        AODStyleEngine.initializeStyleConstants();
        mModelHub = new HashMap<>();
        HurlStack stack = new HurlStack(null, null, "Android");
        // Built from the application context, so the long-lived queue never holds on to an
        // Activity.
        mNetworkRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
        mCollectionDataRouter = new HashMap<>();
        mAODSupportClasses = new HashMap<>();
        mMetricsManager = AODMetricsManager.getInstance(context.getApplicationContext(), this);
        // Each process starts a session with the current time and a fresh random session id.
        mAppSessionStartTime = System.currentTimeMillis();
        updateAppSessionID();

    }

    /**
     * Returns true only when the "coreData" file exists and parses as JSON. In that case it also
     * passes the parsed config to downloadWebFonts with callOnAppConfigFileReady true, so the
     * cached copy goes down the normal ready path.
     */
    public boolean readCachedAppConfigFileFromDisk(Context context) {

        boolean cachedFileOK = false;
        FileInputStream fIn;
        try {
            fIn = context.getApplicationContext().openFileInput("coreData");
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators. Joining the lines without them keeps JSON
                // intact, because raw newlines can only be whitespace between tokens.
                sb.append(line);
            }
            fIn.close();
            JSONObject response;

            try {
              response = new JSONObject(sb.toString());
              cachedFileOK = true;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Current stored file is not invalid json", e);
                // An unparsable file returns false before downloadWebFonts, so no cached config is
                // delivered.
                return false;
            }
            downloadWebFonts(response, context, true);

        } catch (FileNotFoundException e) {
            // A missing file is the normal case on first launch; the false result makes the caller
            // force a network fetch.
            Log.d(LOG_TAG, "File for core json is not found, it's ok if this is the first time you run this app.", e);
            cachedFileOK = false;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error during reading json file", e);
            cachedFileOK = false;
        }

        return cachedFileOK;
    }

    public void downloadAppConfigFile(String jsonFileUrl, Activity context) {
        // Any address containing "http", including https, goes to the network path. Anything else
        // reads the config bundled in the app's raw resources.
        if (jsonFileUrl.contains("http")) {
            // forceFetch is true only when no usable cache was found. When the cache was fine, its
            // config has already been delivered and the task runs with forceFetch false; the timer
            // task passes true as the last argument where this passes false.
            boolean forceFetch = !readCachedAppConfigFileFromDisk(context);
            AODFetchAppConfigurationTask task = new AODFetchAppConfigurationTask(context, forceFetch, false);
            task.execute(jsonFileUrl);
        } else {
            String json = "";
            try {
                Resources res = context.getResources();
                InputStream is = res.openRawResource(R.raw.inspireconfidence);
                // The buffer is sized by available() and filled with a single read. The bytes are
                // decoded with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                json = new String(buffer);
            } catch (Exception e) {
                Log.e(LOG_TAG, "File Reading Error", e);
            }
            // If reading or parsing failed, this stays null and the downloadWebFonts call below
            // does nothing, so this path then produces no root model. An empty string, for
            // example, fails parsing.
            JSONObject basicConfigJson = null;
            try {
                basicConfigJson = new JSONObject(json);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Json Parsing Error", e);
            }
            downloadWebFonts(basicConfigJson, context, true);
        }
    }

    @Override
    public void downloadWebFonts(JSONObject response, Context activityContext, boolean callOnAppConfigFileReady) {
        if (response != null) {
            AODFontDownloadManager fontManager = new AODFontDownloadManager(activityContext);
            try {
                fontManager.downloadWebFonts(response, callOnAppConfigFileReady);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Json Parsing Error", e);
            }
        }
    }

    @Override
    public void onAppConfigFileReady(JSONObject jsonResponse, Context context) {

        if (jsonResponse == null)
            return;
        JSONObject data = null;
        // Not all data require views. Having views in the data is optional.
        try {
            data = jsonResponse.getJSONObject("data");
            mViews = jsonResponse.getJSONObject("views");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Json Parsing Error", e);
        }

        // The has() check keeps a config without "screens" from logging an error; mScreens then
        // keeps its previous value.
        if (jsonResponse.has("screens")) {
            try {
                mScreens = jsonResponse.getJSONObject("screens");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Json Screen definition not found", e);
            }
        }

        mJsonDataStructureVersion = parseJsonDataStructureVersion(data);

        // data may still be null here, and it is passed to AODModel as is. The new model replaces
        // any earlier root model.
        AODModel rootModel = new AODModel(data, this);
        setRootModel(rootModel);

        // Only a splash activity is notified. With any other context, the root model is swapped
        // without a callback.
        if (context instanceof AODSplashActivity) {
            ((AODSplashActivity) context).onRootModelReady();

        }
    }

    /**
     * View type names that isViewGroup treats as containers. Matching is exact and case-sensitive.
     */
    public void initializeViewGroupSet() {
        mViewGroupSet = new HashSet<>();
        mViewGroupSet.add("TabView");
        mViewGroupSet.add("ListView");
        mViewGroupSet.add("ConstraintLayout");
        mViewGroupSet.add("ContainerView");
        mViewGroupSet.add("ButtonView");
        mViewGroupSet.add("GridView");
        mViewGroupSet.add("CarouselView");
        mViewGroupSet.add("NavigationView");
        mViewGroupSet.add("ThumbnailView");
        mViewGroupSet.add("ExpandableView");
    }

    /**
     * View type names that isSpecialView reports as special; matching is exact.
     */
    public void initializeSpecialViewSet() {
        mSpecialViewSet = new HashSet<>();
        mSpecialViewSet.add("BrowserView");
        mSpecialViewSet.add("YouTubeVideoView");
        mSpecialViewSet.add("ShareView");
        mSpecialViewSet.add("ActionView");
    }

    /**
     * Codes 1 to 7, keyed by the name callers pass to getActivityForResultRequestCode.
     */
    public void initializeActivityForResultRequestCodes() {
        mActivityForResultRequestCodes = new HashMap<>();
        mActivityForResultRequestCodes.put("thumbnailViewSelectionResult", 1);
        mActivityForResultRequestCodes.put("mediaInputButtonNewPhotoResult", 2);
        mActivityForResultRequestCodes.put("mediaInputButtonNewVideoResult", 3);
        mActivityForResultRequestCodes.put("mediaInputButtonExistingPhotoResult", 4);
        mActivityForResultRequestCodes.put("mediaInputButtonExistingVideoResult", 5);
        mActivityForResultRequestCodes.put("articleGalleryLayoutReturnIndex", 6);
        mActivityForResultRequestCodes.put("GoogleServiceNotFound", 7);
    }

    public void initializePermissionResultCodes() {
        mPermissionResultCodes = new HashMap<>();
        mPermissionResultCodes.put("savePhotoToDisk", 1);
        mPermissionResultCodes.put("videoWriteToDiskPermission", 2);
    }

    /**
     * Keys that hasPredefinedProperty reports as predefined.
     */
    public void initializePredefinedProperties() {
        mPredefinedProperties.add("actions");
        mPredefinedProperties.add("metrics");
    }

    public JSONObject getViews() {
        return mViews;
    }

    public JSONObject getScreens() {
        return mScreens;
    }

    public boolean hasPredefinedProperty(String key) {
        return mPredefinedProperties.contains(key);
    }

    public boolean isViewGroup(String viewNodeType) {
        return mViewGroupSet.contains(viewNodeType);
    }

    public boolean isSpecialView(String viewNodeType) {
        return mSpecialViewSet.contains(viewNodeType);
    }

    public int getActivityForResultRequestCode(String request) {
        // An unknown name gets null from the map, and unboxing that null to int throws a
        // NullPointerException. The same holds for getPermissionResultCode.
        return mActivityForResultRequestCodes.get(request);
    }

    public int getPermissionResultCode(String request) {
        return mPermissionResultCodes.get(request);
    }


    /**
     * Returns null when no entry is stored under the key.
     */
    public AODCollectionData getFromCollectionDataRouter(String key) {
        return mCollectionDataRouter.get(key);
    }

    public void putEntryInCollectionDataRouter(String key, AODCollectionData data) {
        mCollectionDataRouter.put(key, data);
    }

    public void removeFromCollectionDataRouter(String key) {
        mCollectionDataRouter.remove(key);
    }

    public void registerAODSupportClass(String key, Class support) {
        mAODSupportClasses.put(key, support);
    }

    public Class getAODSupportClass(String key) {
        return mAODSupportClasses.get(key);
    }

    public String getGigyaAuthenticationKey() {
        return mGigyaAuthenticationKey;
    }

    public void setGigyaAuthenticationKey(String key) {
        mGigyaAuthenticationKey = key;
    }

    public String getGCMSenderID() {
        return mGCMSenderID;
    }

    public void setGCMSenderID(String GCMID) {
        mGCMSenderID = GCMID;
    }

    public void registerModel(String reference, AODModel model) {
        // Registering the same reference again replaces the earlier model.
        mModelHub.put(reference, model);
    }

    public AODModel getModel(String reference) {
        return mModelHub.get(reference);
    }

    public void removeModel(String reference) {
        mModelHub.remove(reference);
    }

    public NetworkStatus getNetworkStatus() {
        return mNetworkStatus;
    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        mNetworkStatus = networkStatus;
    }

    public void updateAppSessionID() {
        // Each call replaces the session id with a new random UUID string.
        mAppSessionID = UUID.randomUUID().toString();

    }

    public AppPhase getAppPhase() {
        return mAppPhase;
    }

    public AODSplashActivity getSplashActivity() {
        return mSplashActivity;
    }

    public void setSplashActivity(AODSplashActivity splashActivity) {
        mSplashActivity = splashActivity;
    }

    public void setAppPhase(AppPhase appPhase) {
        mAppPhase = appPhase;
    }

    public AODActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public AODMetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    public void setCurrentActivity(AODActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public boolean isJsonFileDownloaded() {
        return mJsonFileDownloaded;
    }

    public void setJsonFileDownloaded(boolean jsonFileDownloaded) {
        this.mJsonFileDownloaded = jsonFileDownloaded;
    }

    public String getAppSessionID() {
        return mAppSessionID;
    }

    public void setAppSessionID(String sessionID) {
        this.mAppSessionID = sessionID;
    }

    public long getAppSessionStartTime() {
        return mAppSessionStartTime;
    }

    public void setAppSessionStartTime(long startTime) {
        this.mAppSessionStartTime = startTime;
    }

    public long getAppGoToBackgroundTime() {
        return mAppGoToBackgroundTime;
    }

    public void setAppGoToBackgroundTime(long mAppGoToBackgroundTime) {
        this.mAppGoToBackgroundTime = mAppGoToBackgroundTime;
    }

    public long getCurContentRefreshingSession() {
        return mCurContentRefreshingSession;
    }

    public void setCurContentRefreshingSession(long curContentRefreshingSession) {
        this.mCurContentRefreshingSession = curContentRefreshingSession;
    }

    public boolean isNeedRestartUI() {
        return mNeedRestartUI;
    }

    public void setNeedRestartUI(boolean needRefreshUI) {
        this.mNeedRestartUI = needRefreshUI;
    }

    /**
     * Every call creates a new Timer. The old task's context is dropped before the task is
     * replaced. The new task runs once, CONFIG_DOWNLOAD_INTERVAL after scheduling.
     */
    private void startRootConfigDownloaderTimer(Context context) {
        mRootConfigDownloaderTimer = new Timer();
        //This is for release resources
        if(mRootConfigDownloaderTimerTask != null)
        {
            mRootConfigDownloaderTimerTask.cleanUp();
        }
        mRootConfigDownloaderTimerTask = new AODConfigDownloaderTimerTask(context);
        mRootConfigDownloaderTimer.schedule(mRootConfigDownloaderTimerTask, CONFIG_DOWNLOAD_INTERVAL);
    }

    /**
     * Cancels any pending task and its Timer thread before starting over, so only the latest reset
     * leads to a refetch. For example, resets at minute 0 and minute 5 give a single fetch at
     * minute 15.
     */
    public void resetRootConfigDownloaderTimer(final Context context) {
        if(mRootConfigDownloaderTimerTask != null)
        {
            mRootConfigDownloaderTimerTask.cancel();
        }
        if(mRootConfigDownloaderTimer != null) {
            mRootConfigDownloaderTimer.cancel();
        }
        startRootConfigDownloaderTimer(context);
    }

    public AODAuthenticationManager getAuthenticationManager() {
        return mAuthenticationManager;
    }

    public void setAuthenticationManager(AODAuthenticationManager am) {
        mAuthenticationManager = am;
    }

    public String getAuthenticationServiceType() {
        return mAuthenticationServiceType;
    }

    /**
     * Compares string resource ids. An id that matches none of the three leaves the previous
     * service type unchanged.
     */
    public void setAuthenticationServiceType(int accountType) {
        if (accountType == R.string.authentication_service_facebook) {
            mAuthenticationServiceType = "facebook";
        }

        if (accountType == R.string.authentication_service_google) {
            mAuthenticationServiceType = "google";
        }

        if (accountType == R.string.authentication_service_gigya) {
            mAuthenticationServiceType = "gigya";
        }

    }

    /**
     * Created lazily. Looks up the class registered as "AODCastManager" and calls its static
     * no-argument getInstance by reflection. If nothing is registered or the call throws, it
     * returns null and tries again on the next call.
     */
    public AODGoogleCastManager getAODCastManager() {
        if (mAODCastManager == null) {
            Class AODCast = getAODSupportClass("AODCastManager");
            if (AODCast != null) {
                AODGoogleCastManager tempAODGoogleCastManager = null;
                try {
                    Method method = AODCast.getMethod("getInstance");
                    tempAODGoogleCastManager = (AODGoogleCastManager) method.invoke(null);
                    mAODCastManager = tempAODGoogleCastManager;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mAODCastManager;

    }

    /**
     * Turns off response caching and copies the request's existing headers. When a context is
     * given and the shared preferences named by the account type hold a non-empty "BSPAuth" value,
     * it adds that value as the Authorization header. If reading the headers throws
     * AuthFailureError, the request is queued with its headers unchanged.
     */
    public void addNetworkRequestToQueue(Request request, Context context) {
        request.setShouldCache(false);
        try {
            final HashMap<String, String> myHeaders = new HashMap<String, String>(request.getHeaders());

            if (context != null) {
                SharedPreferences settings = context.getSharedPreferences(AODApplication.getAccountType(), 0);
                String auth = settings.getString("BSPAuth", "");
                if (auth.length() != 0) {
                    myHeaders.put("Authorization", auth);
                }
            }

            request.setHeaders(myHeaders);
        } catch (AuthFailureError e) {
            Log.e(LOG_TAG, "AuthFailureError");
        }

        mNetworkRequestQueue.add(request);
    }

    public AODModel getRootModel() {
        return mRootModel;
    }

    public void setRootModel(AODModel rootModel) {
        this.mRootModel = rootModel;
    }

    /**
     * Drops the root model, releases the refetch task's context, empties the model hub and clears
     * the restart flag. ProcessPhoenix then restarts the process and opens the splash activity.
     */
    public void restartApp(Activity currentActivity) {
        mRootModel = null;
        //This is for release resources
        if(mRootConfigDownloaderTimerTask != null)
        {
            mRootConfigDownloaderTimerTask.cleanUp();
        }
        mModelHub.clear();
        setNeedRestartUI(false);
        Log.d(LOG_TAG, "app restarted");
        Intent intent = new Intent(currentActivity.getApplicationContext(), AODSplashActivity.class);
        ProcessPhoenix.triggerRebirth(currentActivity, intent);
    }

    public AODPotentialPendingActionInfo getPotentialPendingActionInfo() {
        return mPotentialPendingActionInfo;
    }

    public void setPotentialPendingActionInfo(AODPotentialPendingActionInfo mPotentialPendingActionInfo) {
        this.mPotentialPendingActionInfo = mPotentialPendingActionInfo;
    }

    public boolean shouldExecutePotentialPendingAction() {
        return mShouldExecutePotentialPendingAction;
    }

    public void setShouldExecutePotentialPendingAction(boolean mExecutePotentialPendingAction) {
        this.mShouldExecutePotentialPendingAction = mExecutePotentialPendingAction;
    }

    public AdvertisingIdClient.Info getAdInfo() {
        return mAdInfo;
    }

    /**
     * A null argument is ignored, so the last known advertising info is kept.
     */
    public void setAdInfo(AdvertisingIdClient.Info adInfo) {

        if (adInfo != null) {
            this.mAdInfo = adInfo;
        }
    }

    /**
     * Returns 0 when the data is null or has no readable int "version". For example, {"version":2}
     * gives 2 and {} gives 0.
     */
    private int parseJsonDataStructureVersion(final JSONObject JSONData) {
        int version = 0;
        try {
            if (JSONData != null) {
                version = JSONData.getInt("version");
            }
        } catch (JSONException e) {
        }
        return version;
    }

    public int getJsonDataStructureVersion() {
        return mJsonDataStructureVersion;
    }

    /**
     * Phase of the app, set by callers through setAppPhase.
     */
    public enum AppPhase {
        SPLASH,
        RUNNING
    }

    /**
     * Connection type recorded by callers through setNetworkStatus.
     */
    public enum NetworkStatus {
        WIFI,
        MOBILE,
        DISCONNECTED
    }

    /**
     * A static nested class, so it holds no reference to the service. It keeps only the context it
     * was given, until cleanUp.
     */
    private static class AODConfigDownloaderTimerTask extends TimerTask
    {
        private Context mContext;

        public AODConfigDownloaderTimerTask(final Context context)
        {
            mContext = context;
        }

        @Override
        public void run() {
            // Runs on the Timer thread. Always fetches from AODApplication.JSON_FILE_URL, not from
            // any address passed to downloadAppConfigFile, with forceFetch false and the last flag
            // true.
            AODFetchAppConfigurationTask task =
                    new AODFetchAppConfigurationTask(mContext, false, true);
            task.execute(AODApplication.JSON_FILE_URL);
        }

        /**
         * Releases the held context. Called before the task is replaced and when the app restarts.
         */
        public void cleanUp()
        {
            mContext = null;
        }
    }


}
