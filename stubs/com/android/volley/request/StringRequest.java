// Stand-in for the Volley (VolleyPlus) StringRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;

/** A request whose response body is delivered as a String. The listeners may be null. */
public class StringRequest extends Request<String> {

    private final Response.Listener<String> mListener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** A GET request. */
    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(decode(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /** The body decoded with the charset named in Content-Type, UTF-8 when none is named. */
    static String decode(NetworkResponse response) {
        // Volley uses ISO-8859-1 when Content-Type names no charset and falls back to the platform
        // default for an unsupported one, while this stub uses UTF-8, and Charset.forName throws
        // for an unknown name.
        String charset = "UTF-8";
        String contentType = response.headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    charset = param.substring(8).replace("\"", "");
                }
            }
        }
        return new String(response.data, Charset.forName(charset));
    }
}
