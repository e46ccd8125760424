// Stand-in for the Volley (VolleyPlus) JsonRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;

/** A request with an optional JSON body whose response body is parsed as JSON. */
abstract class JsonRequest<T> extends Request<T> {

    private final Response.Listener<T> mListener;
    private final String mRequestBody;

    JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mRequestBody = requestBody;
        mListener = listener;
    }

    /** Parses the decoded response body. */
    abstract T parseJson(String body) throws JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parseJson(StringRequest.decode(response)));
        } catch (JSONException e) {
            // A plain VolleyError in this stub, where Volley's JSON requests return a ParseError.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() {
        return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
