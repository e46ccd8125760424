// Stand-in for the Volley (VolleyPlus) JsonObjectRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends jsonRequest (if not null) as the body and delivers the response as a JSONObject. */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    JSONObject parseJson(String body) throws JSONException {
        return new JSONObject(body);
    }
}
