/*
 * Fetches a URL as text and, on success, reads the body's "data" object as a click action and runs
 * it through AODViewUtil.performClickAction for the given activity. A body that is not JSON, and
 * any network error, are only logged.
 */
package com.obbevel.android.aodlib.Helpers;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODViewUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AODActionDataRequest extends StringRequest {
    private static final String LOG_TAG = AODActionDataRequest.class.getSimpleName();

    public AODActionDataRequest (String url, final AODActivity activity) {
        super (url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // optJSONObject gives null when "data" is missing or is not an object, so
                        // click can be null here; only a body that is not valid JSON at all
                        // reaches the catch below.
                        JSONObject click = new JSONObject(response).optJSONObject("data");
                        HashMap<String, Object> carryOver = new HashMap<>();
                        // The activity reaches the click action through this map under the key
                        // "activity"; the second argument is passed as null.
                        carryOver.put("activity", activity);
                        AODViewUtil.performClickAction(click, null, carryOver);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "response is not a valid json", e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOG_TAG, "response error");
                }
            }
        );
    }
}
