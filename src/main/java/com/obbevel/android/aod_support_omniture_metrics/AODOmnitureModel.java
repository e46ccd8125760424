/*
 * Turns one Omniture metrics fragment into Adobe Analytics calls. logState walks the fragment's
 * "states" array and logAction its "actions" array; each name is looked up in the mapping
 * definition, and each name that has a mapping unit is reported with that unit's resolved name and
 * dimensions. Names without a unit are skipped, and a missing array or missing mapping table means
 * nothing is sent. mVariables feeds the units' variable substitution and may be null.
 */
package com.obbevel.android.aod_support_omniture_metrics;

import android.support.annotation.NonNull;
import android.util.Log;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class to extract and parse the Omniture metrics.
 */

public class AODOmnitureModel {
    private static final String LOG_TAG = AODOmnitureModel.class.getSimpleName();
    /**
     * Holds the "states" and "actions" name arrays; the constructor stores this reference as
     * given, without copying it.
     */
    private JSONObject mOmnitureMetric;
    private AODOmnitureMappingDef mMappingData;
    private JSONObject mVariables;

    /**
     * Constructor.
     * @param omnitureJSON Gives the states and actions used by Omniture metrics by keywords.
     * @param variables the Omniture metrics variables of the current model. It may be null when
     *                  no such variables are available.
     * @param mapping Provides the mapping information used with Omniture's framework
     */
    public AODOmnitureModel(@NonNull JSONObject omnitureJSON,
                     JSONObject variables,
                     @NonNull AODOmnitureMappingDef mapping) {
        mOmnitureMetric = omnitureJSON;
        mVariables = variables;
        mMappingData = mapping;
    }

    public void logState() {
        HashMap<String, AODOmnitureMappingUnit> mappingState = mMappingData.getStates();
        // Returns early when the mapping has no state table or the fragment has no "states" key,
        // so no Analytics call is made.
        if (mappingState == null || !mOmnitureMetric.has("states")) {
            return;
        }
        JSONArray metricState = null;
        try {
            metricState = mOmnitureMetric.getJSONArray("states");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "states invalid: " + mOmnitureMetric.toString());
        }
        if (metricState != null) {
            int len = metricState.length();
            // Each entry of the array is handled on its own, so a name listed twice is tracked
            // twice.
            for (int i = 0; i < len; i++) {
                String stateName = null;
                try {
                    stateName = (String) metricState.get(i);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "state name error: " + metricState.toString() + "  index: " + i);
                }
                // Names with no entry in the state mapping are ignored, so the fragment may list
                // states that this mapping does not report.
                if (stateName == null || mappingState.get(stateName) == null) {
                    continue;
                }
                AODOmnitureMappingUnit subunit = mappingState.get(stateName);
                if (subunit == null) {
                    continue;
                }
                // call tracking state here
                String name = subunit.getInfo() == null ? stateName : subunit.getInfo(mVariables);
                // The reported name is the raw state name when the unit has no info, and otherwise
                // the unit's info resolved against mVariables. For example, a state "home" whose
                // unit has no info is sent as "home".
                trackState(name, subunit.getDimensions(mVariables));
            }
        }
    }

    public void logAction() {
        HashMap<String, AODOmnitureMappingUnit> mappingAction = mMappingData.getActions();
        // Mirrors logState, but reads the "actions" key against the action table.
        if (mappingAction == null || !mOmnitureMetric.has("actions")) {
            return;
        }

        JSONArray metricAction = null;
        try {
            metricAction = mOmnitureMetric.getJSONArray("actions");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "actions invalid: " + mOmnitureMetric.toString());
        }
        if (metricAction != null) {
            int len = metricAction.length();
            for (int i = 0; i < len; i++) {
                String actionName = null;
                try {
                    actionName = (String) metricAction.get(i);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "action name error: " + metricAction.toString() +
                            "  index: " + i);
                }
                if (actionName == null || mappingAction.get(actionName) == null) {
                    continue;
                }
                AODOmnitureMappingUnit subunit = mappingAction.get(actionName);
                if (subunit == null) {
                    continue;
                }
                // call tracking action here
                String name = subunit.getInfo() == null ? actionName : subunit.getInfo(mVariables);
                // Uses the same naming rule as for states: the raw action name, or the unit's info
                // resolved against mVariables.
                trackAction(name, subunit.getDimensions(mVariables));
            }
        }
    }

    /**
     * Each state name is sent as its own Analytics.trackState call, carrying the unit's dimensions
     * as context data.
     */
    private void trackState(String key, HashMap<String, Object> data) {
        Analytics.trackState(key, data);
    }

    private void trackAction(String key, HashMap<String, Object> data) {
        Analytics.trackAction(key, data);
    }
}
