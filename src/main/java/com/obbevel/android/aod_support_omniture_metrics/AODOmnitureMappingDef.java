/*
 * Parses an analytics mapping JSON object into three lookup tables keyed by JSON member names:
 * media settings from the "aod" block, and mapping units from the "actions" and "states" blocks.
 * All parsing happens once in the constructor, which reads each block on its own, so a missing or
 * malformed block leaves only its own table empty. Each media entry is handed to
 * AODOmnitureMappingMediaSetting, while each action or state becomes an AODOmnitureMappingUnit
 * holding its label string and its dimension templates. The getters hand out the same map objects
 * the constructor filled, so changes a caller makes are seen by every later caller.
 */
package com.obbevel.android.aod_support_omniture_metrics;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
    JSON Example

    {
      "aod": {
          "default": {
          "id": "my_primary_media",
          "mediaSettings": {
            "name": "{{mediaTitle}}",
            "playerID": "my_player_id",
            "playerName": "{{playerBranding}}",
            "milestones": {
              "percentages": "25, 50, 75",
              "dimensions": {
                "eVar1": "my_media_heartbeat"
              }
            },
            "offsetMilestones": {
              "seconds": "1, 2, 3",
              "dimensions": {
                "eVar2": "my_offset_milestones"
              }
            },
            "trackSeconds": {
              "seconds": 2,
              "dimensions": {
                "eVar3": "track_seconds"
              }
            },
            "mediaEvents": {
              "dimensions": {
                "eVar4": "track_event"
              }
            }
          }
        },
        "alternate": {
          "id": "{{mediaID}}",
          "mediaSettings": {
            "name": "{{mediaTitle}}",
            "playerID": "{{playerID}}",
            "playerName": "{{playerBranding}}",
            "milestones": {
              "percentages": "25, 50, 75",
              "dimensions": {
                "eVar1": "my_media_heartbeat"
              }
            },
            "offsetMilestones": {
              "seconds": "1, 2, 3",
              "dimensions": {
                "eVar2": "my_offset_milestones"
              }
            },
            "trackSeconds": {
              "seconds": 2,
              "dimensions": {
                "eVar3": "track_seconds"
              }
            }
          }
        }
      },
      "actions": {
          "notificationDismiss": {
          "actionName": "action: notification dismissed",
          "dimensions": {
              "eVar6": "{{desktop}}",
              "hier1": "{{sdk}},{{mobileApplication}}",
              "source": "notification",
              "trackingServer": "{{trackingServerFull}}",
              "preferredLinkName": "{{mediaTitle}}",
              "prop68": "{{ip}}",
              "prop70": "{{in}}",
              "prop74": "{{uid}}",
              "prop75": "{{operatingSystem}}",
              "prop78": "{{phoneNetwork}}",
              "prop79": "{{wtvUserAppID}}",
              "prop80": "{{bbUserAppID}}",
              "prop81": "{{userAppID}}"
          }
        },
        "notificationLaunch": {
          "actionName": "action: notification launched",
            "dimensions": {
              "eVar6": "{{desktop}}",
              "hier1": "{{sdk}},{{mobileApplication}}",
              "source": "notification",
              "trackingServer": "{{trackingServerFull}}",
              "preferredLinkName": "{{mediaTitle}}",
              "prop68": "{{ip}}",
              "prop70": "{{in}}",
              "prop74": "{{uid}}",
              "prop75": "{{operatingSystem}}",
              "prop78": "{{phoneNetwork}}",
              "prop79": "{{wtvUserAppID}}",
              "prop80": "{{bbUserAppID}}",
              "prop81": "{{userAppID}}"
          }
        }
      },
      "states": {
        "notificationData": {
          "stateName": "notificationData",
            "dimensions": {
              "prop68": "{{ip}}",
              "prop70": "{{in}}",
              "prop74": "{{uid}}",
              "prop75": "{{operatingSystem}}",
              "prop78": "{{phoneNetwork}}",
              "prop79": "{{wtvUserAppID}}",
              "prop80": "{{bbUserAppID}}",
              "prop81": "{{userAppID}}"
          }
        },
        "digitalRecorder": {
          "stateName": "stateDigitalRecorder",
            "dimensions": {
              "prop68": "{{ip}}",
              "prop70": "{{in}}",
              "prop74": "{{uid}}",
              "prop75": "{{sdk}},{{mobileApplication}}",
              "prop78": "{{phoneNetwork}}",
              "prop79": "{{wtvUserAppID}}",
              "prop80": "{{bbUserAppID}}",
              "prop81": "{{userAppID}}"
          }
        }
      }
    }
 */

public class AODOmnitureMappingDef {

    /**
     * Uses the simple name of AODOmnitureMetricsProxy, so log lines from this class appear under
     * that class's tag.
     */
    private static final String LOG_TAG = AODOmnitureMetricsProxy.class.getSimpleName();

    /**
     * Media type name, such as "default" or "alternate" in the sample above, mapped to its parsed
     * mediaSettings block; types without a "mediaSettings" member are left out.
     */
    private HashMap<String, AODOmnitureMappingMediaSetting> mMediaSettingMappings;

    /**
     * Key under "actions", such as "notificationDismiss", mapped to a unit whose info is the
     * "actionName" string and whose dimensions come from "dimensions".
     */
    private HashMap<String, AODOmnitureMappingUnit> mActions;

    /**
     * Key under "states" mapped to a unit whose info is the "stateName" string; for
     * "digitalRecorder" in the sample the info is "stateDigitalRecorder".
     */
    private HashMap<String, AODOmnitureMappingUnit> mStates;

    /**
     * The maps are created before any parsing so that a null argument or an absent block still
     * yields empty, non-null maps for the getters.
     */
    public AODOmnitureMappingDef(JSONObject mappingObject) {
        mMediaSettingMappings = new HashMap<>();
        mActions = new HashMap<String, AODOmnitureMappingUnit>();
        mStates = new HashMap<String, AODOmnitureMappingUnit>();
        if (mappingObject != null) {
            JSONObject aod = null;
            if (mappingObject.has("aod")) {
                try {
                    // A present but non-object "aod" value throws here; it is only logged, aod
                    // stays null, and parsing goes on to the actions block.
                    aod = mappingObject.getJSONObject("aod");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "aod block not valid");
                }

                // names() gives the member keys, or null for an empty object, which is why it is
                // checked before the loop.
                if (aod != null && aod.names() != null) {
                    int length = aod.names().length();
                    for (int i = 0; i < length; i++) {
                        // The try sits inside the loop, so a bad entry is logged and skipped while
                        // later media types are still read.
                        try {
                            String mediaType = (String) aod.names().get(i);
                            if (mediaType != null) {
                                JSONObject media = aod.getJSONObject(mediaType);
                                // An entry with no "mediaSettings" member is skipped without
                                // logging; the "id" member shown in the sample is not read here.
                                if (media != null && media.has("mediaSettings") && media.getJSONObject("mediaSettings") != null) {
                                    // With the sample JSON this stores two entries, "default" and
                                    // "alternate"; only "default" defines a mediaEvents block.
                                    mMediaSettingMappings.put(mediaType, new AODOmnitureMappingMediaSetting(media.getJSONObject("mediaSettings")));
                                }
                            }
                            } catch(JSONException e){
                                Log.e(LOG_TAG, "invalid json in: " + aod.toString());
                        }
                    }
                }
            }

            // The actions block is parsed whether or not "aod" was present or readable.
            JSONObject actions = null;
            if (mappingObject.has("actions")) {
                try {
                    actions = mappingObject.getJSONObject("actions");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "actions not valid");
                }
            }

            if (actions != null && actions.names() != null) {
                int length = actions.names().length();
                for (int i = 0; i < length; i++) {
                    try {
                        // Member names are unique within a JSON object, so each put adds a
                        // distinct key.
                        String actionName = (String) actions.names().get(i);
                        if (actionName != null) {
                            JSONObject action = actions.getJSONObject(actionName);
                            String name = null;
                            JSONObject dimensions = null;
                            // Both members are optional: a missing "actionName" leaves the unit's
                            // info null, and a missing "dimensions" leaves its dimension map null,
                            // which getDimensions then returns as null.
                            if (action != null && action.has("actionName")) {
                                name = action.getString("actionName");
                            }
                            if (action != null && action.has("dimensions")) {
                                dimensions = action.getJSONObject("dimensions");
                            }
                            // Example: "notificationDismiss" becomes a unit with info "action:
                            // notification dismissed" and 13 dimension templates, such as prop68
                            // mapped to "{{ip}}".
                            mActions.put(actionName, new AODOmnitureMappingUnit(name, dimensions));
                        }
                    } catch (JSONException e) {
                        // The whole actions block is logged rather than the failing entry; the
                        // loop carries on with the next key.
                        Log.e(LOG_TAG, "invalid json in: " + actions.toString());
                    }
                }
            }

            // States follow the same steps as actions, except that the label is read from
            // "stateName" instead of "actionName".
            JSONObject states = null;
            if (mappingObject.has("states")) {
                try {
                    states = mappingObject.getJSONObject("states");
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "states not valid");
                }
            }

            if (states != null && states.names() != null) {
                int length = states.names().length();
                for (int i = 0; i < length; i++) {
                    try {
                        String stateName = (String) states.names().get(i);
                        if (stateName != null) {
                            JSONObject action = states.getJSONObject(stateName);
                            String name = null;
                            JSONObject dimensions = null;
                            if (action != null && action.has("stateName")) {
                                name = action.getString("stateName");
                            }
                            if (action != null && action.has("dimensions")) {
                                dimensions = action.getJSONObject("dimensions");
                            }
                            mStates.put(stateName, new AODOmnitureMappingUnit(name, dimensions));
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "invalid json in: " + states.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the map itself, not a copy; empty when "aod" was absent, unreadable, or had no entry
     * with mediaSettings.
     */
    public HashMap<String, AODOmnitureMappingMediaSetting> getMediaSettingMappings() {
        return mMediaSettingMappings;
    }

    /**
     * Same map object the constructor filled; empty when "actions" was absent or unreadable.
     */
    public HashMap<String, AODOmnitureMappingUnit> getActions() {
        return mActions;
    }

    /**
     * Same map object the constructor filled; empty when "states" was absent or unreadable.
     */
    public HashMap<String, AODOmnitureMappingUnit> getStates() {
        return mStates;
    }
}
