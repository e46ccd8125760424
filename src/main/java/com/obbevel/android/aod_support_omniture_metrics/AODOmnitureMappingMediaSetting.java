/*
 * Holds one media type's "mediaSettings" block from the mapping JSON: three plain strings (name,
 * player ID, player name) and four mapping units for milestones, offset milestones, tracked
 * seconds and media events. Everything is read in the constructor in a fixed order inside a single
 * try, so a JSON error stops parsing at that point: fields read earlier keep their values and all
 * later ones stay null. The string getters return values exactly as read, placeholders such as
 * "{{mediaTitle}}" included, with no substitution.
 */
package com.obbevel.android.aod_support_omniture_metrics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AODOmnitureMappingMediaSetting {

    private static final String LOG_TAG = AODOmnitureMetricsProxy.class.getSimpleName();

    /**
     * Raw "name" value, for example "{{mediaTitle}}" in the sample; null when the member is
     * absent.
     */
    private String mMediaName;

    private String mPlayerID;

    private String mPlayerName;

    /**
     * Info is the "percentages" string kept whole, for example "25, 50, 75"; it is not split into
     * numbers here.
     */
    private AODOmnitureMappingUnit mMilestones;

    private AODOmnitureMappingUnit mOffsetMilestones;

    /**
     * Info is "seconds" read with getString, so a numeric 2 in the JSON is stored as the string
     * "2".
     */
    private AODOmnitureMappingUnit mTrackSeconds;

    /**
     * Built with an empty info because the "mediaEvents" block carries only dimensions.
     */
    private AODOmnitureMappingUnit mMediaEvents;

    /**
     * Expects a non-null object; the caller in AODOmnitureMappingDef passes the result of
     * getJSONObject.
     */
    public AODOmnitureMappingMediaSetting(JSONObject mediaSettings) {

        try {
            if (mediaSettings.has("name")) {
                mMediaName = mediaSettings.getString("name");
            }

            if (mediaSettings.has("playerID")) {
                mPlayerID = mediaSettings.getString("playerID");
            }

            if (mediaSettings.has("playerName")) {
                mPlayerName = mediaSettings.getString("playerName");
            }

            // Each sub-block is optional; when a block is present but lacks its value or
            // "dimensions" member, the unit is still built with null in that slot.
            if (mediaSettings.has("milestones")) {
                JSONObject milestones = mediaSettings.getJSONObject("milestones");
                String percentages = null;
                JSONObject dimensions = null;
                if (milestones != null && milestones.has("percentages")) {
                    percentages = milestones.getString("percentages");
                }

                if (milestones != null && milestones.has("dimensions")) {
                    dimensions = milestones.getJSONObject("dimensions");
                }
                mMilestones = new AODOmnitureMappingUnit(percentages, dimensions);
            }

            if (mediaSettings.has("offsetMilestones")) {
                JSONObject milestones = mediaSettings.getJSONObject("offsetMilestones");
                String seconds = null;
                JSONObject dimensions = null;
                if (milestones != null && milestones.has("seconds")) {
                    seconds = milestones.getString("seconds");
                }

                if (milestones != null && milestones.has("dimensions")) {
                    dimensions = milestones.getJSONObject("dimensions");
                }
                mOffsetMilestones = new AODOmnitureMappingUnit(seconds, dimensions);
            }

            if (mediaSettings.has("trackSeconds")) {
                JSONObject milestones = mediaSettings.getJSONObject("trackSeconds");
                String seconds = null;
                JSONObject dimensions = null;
                if (milestones != null && milestones.has("seconds")) {
                    seconds = milestones.getString("seconds");
                }

                if (milestones != null && milestones.has("dimensions")) {
                    dimensions = milestones.getJSONObject("dimensions");
                }
                mTrackSeconds = new AODOmnitureMappingUnit(seconds, dimensions);
            }

            if (mediaSettings.has("mediaEvents")) {
                JSONObject events = mediaSettings.getJSONObject("mediaEvents");
                JSONObject dimensions = null;
                if (events != null && events.has("dimensions")) {
                    dimensions = events.getJSONObject("dimensions");
                }

                mMediaEvents = new AODOmnitureMappingUnit("", dimensions);
            }
        } catch (JSONException e) {
            // Logs the whole mediaSettings object; fields not reached before the exception stay
            // null.
            Log.e(LOG_TAG, "invalid json in: " + mediaSettings.toString());
        }
    }

    public String getMediaName() {
        return mMediaName;
    }

    public String getPlayerID() {
        return mPlayerID;
    }

    public String getPlayerName() {
        return mPlayerName;
    }


    /**
     * Null when the JSON had no "milestones" block or parsing failed before reaching it.
     */
    public AODOmnitureMappingUnit getMilestones() {
        return mMilestones;
    }

    public AODOmnitureMappingUnit getOffsetMilestones() {
        return mOffsetMilestones;
    }

    public AODOmnitureMappingUnit getTrackSeconds() {
        return mTrackSeconds;
    }

    public AODOmnitureMappingUnit getMediaEvents() {
        return mMediaEvents;
    }
}
