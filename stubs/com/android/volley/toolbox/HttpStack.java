// Stand-in for the Volley (VolleyPlus) HttpStack: own small replacement written from the app's callers.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.IOException;

/** Performs one request over the network and returns the server's answer, whatever its status. */
public interface HttpStack {
    NetworkResponse performRequest(Request<?> request) throws IOException, AuthFailureError;
}
