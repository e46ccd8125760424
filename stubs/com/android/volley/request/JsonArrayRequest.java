// Stand-in for the Volley (VolleyPlus) JsonArrayRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

/** Sends jsonRequest (if not null) as the body and delivers the response as a JSONArray. */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
                            Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    JSONArray parseJson(String body) throws JSONException {
        return new JSONArray(body);
    }
}
