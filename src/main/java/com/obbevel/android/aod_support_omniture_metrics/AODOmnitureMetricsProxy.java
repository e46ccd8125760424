package com.obbevel.android.aod_support_omniture_metrics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MediaState;
import com.obbevel.android.aodlib.Interfaces.AODMetricsMediaTrackingProxy;
import com.obbevel.android.aodlib.Interfaces.AODMetricsProxy;
import com.obbevel.android.aodlib.Models.AODModel;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementing proxy class of AODMetricsProxy interface as well as AODMetricsMediaTrackingProxy
 * interface to parse and capture Omniture metrics in AOD.
 *
 * The Omniture metrics used by this class are described in ADBMobileConfigMetricsMappings.json of
 * application assets.
 */

public class AODOmnitureMetricsProxy implements AODMetricsProxy, AODMetricsMediaTrackingProxy {
    private static final String LOG_TAG = AODOmnitureMetricsProxy.class.getSimpleName();
    private static Context sAppContext;
    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed instance.
     */
    private static volatile AODOmnitureMetricsProxy sInstance;

    private static AODOmnitureMappingDef sMappingData;
    private static HashSet<String> sEnabledMediaPlayers;

    private static JSONObject sMediaVariables;
    /**
     * One callback is shared by every player. Each onMediaPrepare overwrites its fields, so
     * milestones and dimensions always come from the most recently prepared player.
     */
    private static MyMediaCallback mCallback = new MyMediaCallback();

    private AODOmnitureMetricsProxy(Context context) {
        // Keeping the application context rather than an activity stops this static field from
        // holding an activity after it is destroyed.
        sAppContext = context.getApplicationContext();
        // Null when the mapping asset cannot be opened or read. logState, logAction and
        // onMediaAutoPlay then track nothing.
        sMappingData = readMappingData();
        sEnabledMediaPlayers = new HashSet<>();
    }

    /**
     * Lazily created singleton using double-checked locking.
     * @param context Used to build application context
     * @return an AODOmnitureMetricsProxy object
     */
    public static AODOmnitureMetricsProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AODOmnitureMetricsProxy.class) {
                if (sInstance == null) {
                    // Only the first call's context is used; later calls return the existing
                    // instance whatever they pass.
                    sInstance = new AODOmnitureMetricsProxy(context);
                }
            }
        }

        return sInstance;
    }

    @Override
    public void logOnApplicationCreate(Context context, HashMap<String, Object> customData) {
        setContext(context);
    }

    @Override
    public void logOnActivityCreate(Activity activity) {
    }

    @Override
    public void logOnActivityResume(Activity activity) {
        collectLifecycleData(activity);
    }

    @Override
    public void logOnActivityPause(Activity activity) {
        pauseCollectingLifecycleData();
    }

    /**
     * Capture metrics for a state, for example, a view impression.
     * @param currentMetricsModel : current metrics data object
     */
    @Override
    public void logState(AODModel currentMetricsModel) {
        if (currentMetricsModel != null) {
            JSONObject omnitureData = currentMetricsModel.getImpressionMetrics();
            if (omnitureData != null) {
                JSONObject om = null;
                try {
                    // Throws when the impression metrics have no "omniture" object. om then stays
                    // null and nothing is tracked.
                    om = omnitureData.getJSONObject("omniture");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "");
                }
                if (om != null && sMappingData != null) {
                    // mapping data and item data is available in here
                    JSONObject variables =null;
                    try {
                        // Catching Exception also covers a null getMetricsVariables(). Tracking
                        // still runs, with null variables.
                        variables = currentMetricsModel.getMetricsVariables().getJSONObject("omniture");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "no omniture variable found");
                    }
                    AODOmnitureModel model = new AODOmnitureModel(om, variables, sMappingData);
                    model.logState();
                }
            }
        }

    }

    /**
     * Capture metrics for action, for example, click
     *
     * @param metricsModel The metrics JSON associated with the model view or it's intermediate/child views
     * @param viewKey The metrics instrumentation key defined for the model view in AOD
     */
    @Override
    public void logAction(AODModel metricsModel, String viewKey){
        if (metricsModel != null) {
            JSONObject actionMetrics = null;
            // Without a view key the model's own click metrics are used; otherwise those defined
            // for that child view are used.
            if (viewKey == null)
                actionMetrics = metricsModel.getClickMetrics();
            else
                actionMetrics = metricsModel.getClickMetricsForViewKey(viewKey);

            if (actionMetrics != null) {
                JSONObject om = null;
                try {
                    om = actionMetrics.getJSONObject("omniture");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "");
                }
                if (om != null && sMappingData != null) {
                    // mapping data and item data is available in here
                    JSONObject variables = null;
                    try {
                        variables = metricsModel.getMetricsVariables().getJSONObject("omniture");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "no omniture variable found");
                    }
                    AODOmnitureModel model = new AODOmnitureModel(om, variables, sMappingData);
                    model.logAction();
                }
            }
        }

    }

    /**
     * Capture the media auto play event of a media player
     * @param model media auto play metrics model
     */
    @Override
    public void onMediaAutoPlay(AODModel model){
        if (model != null) {
            JSONObject autoPlayMetrics = model.getAutoPlayMetrics();
            if (autoPlayMetrics != null) {
                JSONObject om = null;
                try {
                    om = autoPlayMetrics.getJSONObject("omniture");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "");
                }
                if (om != null && sMappingData != null) {
                    // mapping data and item data is available in here
                    JSONObject variables = null;
                    try {
                        variables = model.getMetricsVariables().getJSONObject("omniture");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "no omniture variable found");
                    }
                    AODOmnitureModel modelAction = new AODOmnitureModel(om, variables, sMappingData);
                    // Auto-play is reported as an action, not a state.
                    modelAction.logAction();
                }
            }
        }

    }

    /**
     * Initialize media player.
     * @param metricsVariables customized variables for this media player, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaPrepare(HashMap<String, Object> metricsVariables) {
        String playerName = (String) metricsVariables.get("omniture_player_name");
        String playerID = (String) metricsVariables.get("omniture_player_id");

        // Players without an id or without a mapping entry are never registered, so their later
        // play, stop and close calls are ignored.
        if (playerID == null || sMappingData == null || sMappingData.getMediaSettingMappings() == null) {
            return;
        }
        AODOmnitureMappingMediaSetting mediaSetting =
                sMappingData.getMediaSettingMappings().get(playerID);

        if (mediaSetting == null)
            return;
        // Registering here is what lets onMediaPlayed, onMediaStopped and onMediaClose forward to
        // Media for this player.
        sEnabledMediaPlayers.add(playerID);
        String mediaName =
                getMediaName(playerID,(String) metricsVariables.get("omniture_media_name"));
        // The value must be a non-null Double, since it is cast and unboxed; an Integer in the map
        // fails the cast.
        double duration = (Double) metricsVariables.get("omniture_media_length");
        // Name and id from the mapping file take precedence over the caller's values.
        playerName = mediaSetting.getPlayerName() != null ? mediaSetting.getPlayerName() : playerName;
        playerID = mediaSetting.getPlayerID() != null ? mediaSetting.getPlayerID() : playerID;
        MediaSettings mediaSettings = Media.settingsWith(mediaName, duration, playerName, playerID);

        HashSet<Integer> milestonePercentage = new HashSet<>();
        if (mediaSetting.getMilestones() != null) {
            String milestoneInfo = mediaSetting.getMilestones().getInfo();
            if (milestoneInfo != null) {
                // The raw string goes to the SDK, and the parsed set lets the callback recognise
                // each milestone. Entries must be integers separated by bare commas, e.g.
                // "25,50,75" gives {25, 50, 75}; a space or other text makes parseInt throw.
                mediaSettings.milestones = milestoneInfo;
                String[] milestones = milestoneInfo.split(",");
                for(String track : milestones) {
                    milestonePercentage.add(Integer.parseInt(track));
                }
            }
        }

        HashSet<Integer> offsetMilestoneSeconds = new HashSet<>();
        if (mediaSetting.getOffsetMilestones() != null) {
            String offsetMilestoneInfo = mediaSetting.getOffsetMilestones().getInfo();
            if (offsetMilestoneInfo != null) {
                // Same format and parsing rule as the percentage milestones above.
                mediaSettings.offsetMilestones = offsetMilestoneInfo;
                String[] milestones = offsetMilestoneInfo.split(",");
                for(String track : milestones) {
                    offsetMilestoneSeconds.add(Integer.parseInt(track));
                }
            }
        }

        // MIN_VALUE marks "not configured"; the callback only tracks played time when trackSeconds
        // is positive.
        int trackSeconds = Integer.MIN_VALUE;
        if (mediaSetting.getTrackSeconds() != null) {
            String seconds = mediaSetting.getTrackSeconds().getInfo();
            if (seconds != null) {
                trackSeconds = Integer.parseInt(seconds);
            }
        }

        // Assigned before Media.open so the callback sees this player's settings from its first
        // invocation.
        mCallback.milestonePercentages = milestonePercentage;
        mCallback.offsetMilestoneSeconds = offsetMilestoneSeconds;
        mCallback.mediaMapping = mediaSetting;
        mCallback.customData = metricsVariables;
        mCallback.trackSeconds = trackSeconds;
        mCallback.mediaName = mediaName;

        Media.open(mediaSettings, mCallback);

    }

    /**
     * Progress milestones of a media player.
     * @param percentage progress of the media in percent
     */
    @Override
    public void onMediaProgressMilestone(int percentage){
        // NOP
        // Milestones are tracked by MyMediaCallback
    }

    /**
     * Called some callback method's functionality here to collect data of a media player from the
     * start to when a new event of video playing begins.
     * @param metricsVariables customized variables for this frame, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaPlayed(HashMap<String, Object> metricsVariables){
        String playerID = (String) metricsVariables.get("omniture_player_id");

        if (sEnabledMediaPlayers.contains(playerID)) {
            String mediaName =
                    getMediaName(playerID,(String) metricsVariables.get("omniture_media_name"));
            // omniture_media_offset must hold a non-null Double, because it is unboxed for the
            // call.
            Media.play(mediaName, (Double) metricsVariables.get("omniture_media_offset"));
        }
    }

    /**
     * Called some callback method's functionality here to collect data of a media player from the
     * start to when the media pauses.
     * @param metricsVariables customized variables for this frame, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaPaused(HashMap<String, Object> metricsVariables){
        // A pause is reported to Media as a stop at the current offset.
        onMediaStopped(metricsVariables);
    }

    /**
     * Called some callback method's functionality here to collect data of a media player from the
     * start to when media stops.
     * @param metricsVariables customized variables for this frame, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaStopped(HashMap<String, Object> metricsVariables){
        String playerID = (String) metricsVariables.get("omniture_player_id");

        if (sEnabledMediaPlayers.contains(playerID)) {
            String mediaName =
                    getMediaName(playerID,(String) metricsVariables.get("omniture_media_name"));
            Media.stop(mediaName, (Double) metricsVariables.get("omniture_media_offset"));
        }
    }

    /**
     * Called some callback method's functionality here to collect data of a media player from the
     * start to when media is completed.
     * @param metricsVariables customized variables for this frame, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaCompleted(HashMap<String, Object> metricsVariables){
        // No-op for omniture
    }

    /**
     * Called some callback method's functionality here to collect data of a media player from the
     * start to when media closes.
     * @param metricsVariables customized variables for this frame, it contains omniture
     *                         and lap metrics variables
     */
    @Override
    public void onMediaClose(HashMap<String, Object> metricsVariables) {
        String playerID = (String) metricsVariables.get("omniture_player_id");

        if (sEnabledMediaPlayers.contains(playerID)) {
            String mediaName =
                    getMediaName(playerID,(String) metricsVariables.get("omniture_media_name"));
            Media.close(mediaName);
        }

    }

    @Override
    public void updateMediaVariables(AODModel model) {
        if (model != null && model.getMetricsVariables() != null ) {
            try {
                // Read at call time by getMediaName and by the media callback, so this must run
                // first for overwritten names and dimensions to resolve. On a JSONException the
                // previous value stays in place.
                sMediaVariables = model.getMetricsVariables().getJSONObject("omniture");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "no omniture variables found");
            }
        } else {
            // A null model or missing variables clears the stored variables.
            sMediaVariables = null;
        }
    }

    /**
     * The mapping's media_name wins over the clip's name. When it is marked as overwritten, the
     * value comes from the current sMediaVariables. With no mapping entry the clip's own name is
     * returned.
     */
    private String getMediaName(String playerID, String fromClipMetaData) {
        // look for "media_name" in ADBMobileConfigMetricsMappings.json
        // if null, return "media_name" in metricsVariables
        if (sMappingData.getMediaSettingMappings() == null) {
            return fromClipMetaData;
        }
        AODOmnitureMappingMediaSetting mediaSetting =
                sMappingData.getMediaSettingMappings().get(playerID);
        if (mediaSetting == null || mediaSetting.getMediaName() == null) {
            return fromClipMetaData;
        }

        // replace the name with variable overwriting
        String overwriteKey = AODOmnitureMappingUnit.isOverwritten(mediaSetting.getMediaName());
        return overwriteKey != null ?
                AODOmnitureMappingUnit.getOverwrittenVariable(overwriteKey, sMediaVariables) :
                mediaSetting.getMediaName();
    }

    private void setContext(Context context) {
        Config.setContext(context.getApplicationContext());
    }

    private void collectLifecycleData(Activity activity, HashMap<String, Object> metricsVariables){
        Config.collectLifecycleData(activity, metricsVariables);
    }

    private void collectLifecycleData(Activity activity){
        Config.collectLifecycleData(activity);
    }

    private void pauseCollectingLifecycleData() {
        Config.pauseCollectingLifecycleData();
    }

    private AODOmnitureMappingDef readMappingData() {
        try {
            InputStream is = sAppContext.getAssets().open("ADBMobileConfigMetricsMappings.json");
            InputStreamReader in = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(in);
            String line;
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators. This is harmless for JSON, where line breaks
            // are only whitespace between tokens.
            while( ( line = br.readLine()) != null ) {
                builder.append( line );
            }
            is.close();
            JSONObject mappings = null;
            try {
                mappings = new JSONObject(builder.toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Current stored file is not invalid json", e);
            }

            // Invalid JSON still yields a mapping object, built from null.
            return new AODOmnitureMappingDef(mappings);
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "File not found: " + "ADBMobileConfigMetricsMappings.json", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error during reading json file", e);
        }
        // No mapping file could be read.
        return null;

    }

    /**
     * Fields are set by onMediaPrepare. call runs each time the SDK reports a MediaState.
     */
    private static class MyMediaCallback implements Media.MediaCallback {
        private HashSet<Integer> milestonePercentages;
        private HashSet<Integer> offsetMilestoneSeconds;
        private int trackSeconds;
        private HashMap<String, Object> customData;
        private AODOmnitureMappingMediaSetting mediaMapping;
        private String mediaName;

        @Override
        public void call(Object state) {
            if (state instanceof MediaState) {
                HashMap<String, Object> dims;
                // The checks are independent, so one state can produce several track calls, e.g. a
                // percentage milestone that also falls on a trackSeconds multiple.
                if (milestonePercentages != null &&
                        milestonePercentages.contains(((MediaState) state).milestone)) {
                    dims =  mediaMapping.getMilestones() == null ? null : mediaMapping.getMilestones().getDimensions(sMediaVariables);
                    Media.track(mediaName, dims);
                }
                if (offsetMilestoneSeconds != null &&
                        offsetMilestoneSeconds.contains(((MediaState) state).offsetMilestone)) {
                    dims = mediaMapping.getOffsetMilestones() == null ? null :
                            mediaMapping.getOffsetMilestones().getDimensions(sMediaVariables);
                    Media.track(mediaName, dims);
                }
                // With trackSeconds 10 this fires whenever timePlayed is an exact multiple of 10,
                // including 0.
                if (trackSeconds > 0 && ((MediaState) state).timePlayed % trackSeconds == 0) {
                    dims = mediaMapping.getTrackSeconds() == null ? null :
                            mediaMapping.getTrackSeconds().getDimensions(sMediaVariables);
                    Media.track(mediaName, dims);
                }
                // PLAY, STOP and CLOSE all send the same media-event dimensions.
                if (((MediaState) state).mediaEvent != null &&
                        ((MediaState) state).mediaEvent.equals("PLAY")) {
                    dims = mediaMapping != null && mediaMapping.getMediaEvents() != null ?
                            mediaMapping.getMediaEvents().getDimensions(sMediaVariables) : null;
                    Media.track(mediaName, dims);
                } else if (((MediaState) state).mediaEvent != null &&
                        ((MediaState) state).mediaEvent.equals("STOP")) {
                    dims = mediaMapping != null && mediaMapping.getMediaEvents() != null ?
                            mediaMapping.getMediaEvents().getDimensions(sMediaVariables) : null;
                    Media.track(mediaName, dims);
                } else if (((MediaState) state).mediaEvent != null &&
                        ((MediaState) state).mediaEvent.equals("CLOSE")) {
                    dims = mediaMapping != null && mediaMapping.getMediaEvents() != null ?
                            mediaMapping.getMediaEvents().getDimensions(sMediaVariables) : null;
                    Media.track(mediaName, dims);
                }
            }
        }
    }
}
