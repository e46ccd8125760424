// Stand-in for the Volley (VolleyPlus) Request: own small replacement written from the app's callers.
package com.android.volley;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request. A RequestQueue sends it on a worker thread, then parseNetworkResponse (or
 * parseNetworkError) runs on that thread and deliverResponse (or deliverError) on the main thread.
 */
public abstract class Request<T> {

    /** HTTP methods, numbered as the callers pass them (0 is GET, 1 is POST). */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int DELETE = 3;
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private Map<String, String> mHeaders;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The headers last given to setHeaders; an empty, immutable map before that. */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    /** No response cache is read or written. */
    public void setShouldCache(boolean shouldCache) {
    }

    /** The request body, or null to send none. */
    public byte[] getBody() throws AuthFailureError {
        // Always null in this stub, while Volley's Request encodes getParams() as a form body when
        // it returns params.
        return null;
    }

    /** The Content-Type of getBody(); null when there is no body. */
    public String getBodyContentType() {
        // Null in this stub, where Volley's Request gives a form-urlencoded type.
        return null;
    }

    /** Turns a response with a status below 400 into a result or an error (worker thread). */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Lets a subclass replace a network error, such as an error status, before delivery. */
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return volleyError;
    }

    /** Hands the parsed result to the listener (main thread). */
    protected abstract void deliverResponse(T response);

    /** Hands an error to the error listener, if there is one (main thread). */
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
