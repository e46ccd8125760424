// Stand-in for the Volley (VolleyPlus) ByteRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/** A request whose response body is delivered as raw bytes. The listeners may be null. */
public class ByteRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteRequest(int method, String url, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
