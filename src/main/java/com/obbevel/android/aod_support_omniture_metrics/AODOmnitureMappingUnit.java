/*
 * Pairs an info string with a map of dimension names to template values, and resolves "{{name}}"
 * placeholders against a JSON variable map. The dimension map is built once in the constructor;
 * getInfo(JSONObject) and getDimensions(JSONObject) never change the stored data and resolve
 * placeholders afresh on every call. A value counts as a placeholder only when the whole string is
 * wrapped in double braces, and a placeholder with no matching variable resolves to an empty
 * string.
 */
package com.obbevel.android.aod_support_omniture_metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AODOmnitureMappingUnit {

    /**
     * Holds an action name, state name, milestone list or seconds value depending on who built the
     * unit; the media events unit passes an empty string.
     */
    private String mInfo;

    /**
     * Dimension name mapped to its raw template string; null when no dimensions were given or the
     * object was empty.
     */
    private HashMap<String, Object> mDimensions;

    private static final String LOG_TAG = AODOmnitureMetricsProxy.class.getSimpleName();

    /**
     * Anchored at both ends, so "{{ip}}" matches with group 1 "ip" while "x{{ip}}" does not match.
     */
    private static final String REGEX = "^\\{\\{(.*)\\}\\}$";

    public AODOmnitureMappingUnit(String info, JSONObject dimensions) {
        mInfo = info;
        mDimensions = buildDimensionMap(dimensions);
    }

    public String getInfo() {
        return mInfo;
    }

    /**
     * Example: info "{{mediaTitle}}" with variables {"mediaTitle":"News"} returns "News"; an info
     * without braces is returned unchanged.
     */
    public String getInfo(JSONObject variableMap) {
        String overwriteVariable = null;
        overwriteVariable = isOverwritten(mInfo);
        if (overwriteVariable != null) {
            return getOverwrittenVariable(overwriteVariable, variableMap);
        } else {
            return mInfo;
        }
    }

    /**
     * Builds a new map on each call, so one unit can be resolved against different variable maps;
     * entries whose stored value is null are left out.
     */
    public HashMap<String, Object> getDimensions(JSONObject variableMap) {
        if (mDimensions == null) {
            return null;
        }

        HashMap<String, Object> ret = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry: mDimensions.entrySet()) {
            String dimensionName = entry.getKey();
            String dimensionValue = (String) entry.getValue();
            if (dimensionValue != null) {
                String overwriteVariable = null;
                overwriteVariable = isOverwritten(dimensionValue);
                if (overwriteVariable != null) {
                    ret.put(dimensionName, getOverwrittenVariable(overwriteVariable, variableMap));
                } else {
                    ret.put(dimensionName, dimensionValue);
                }
            }
        }

        return ret;
    }

    /**
     * Returns an empty string when the map is null, lacks the name, or reading the value throws.
     */
    public static String getOverwrittenVariable(String nameVar, JSONObject variableMap) {
        String variable = "";
        if (variableMap != null && variableMap.has(nameVar)) {
            try {
                variable = variableMap.getString(nameVar);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "variable invalid: " + nameVar);
            }
        }
        return variable;
    }

    /**
     * Returns the text inside the braces, or null when s is not a single wrapped placeholder.
     */
    public static String isOverwritten(String s) {
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * An entry whose key or value read fails is still put, with null for what could not be read;
     * getDimensions later drops it because its value is null.
     */
    private HashMap<String, Object> buildDimensionMap(JSONObject dimensions) {
        if (dimensions == null) {
            return null;
        }
        HashMap<String, Object> ret = new HashMap<String, Object>();
        // names() is null for an empty object, so an empty "dimensions" block gives a null map,
        // the same as no block at all.
        if (dimensions.names() == null) {
            return null;
        }
        int dimensionsLength = dimensions.names().length();
        for (int i = 0; i < dimensionsLength; i++) {
            String key = null;
            try {
                key = dimensions.names().getString(i);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "var name invalid at index: " + i);
            }

            String dim = null;
            if (key != null) {
                try {
                    dim = dimensions.getString(key);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "var value invalid for: " + key);
                }
            }
            ret.put(key, dim);
        }
        return ret;
    }
}
