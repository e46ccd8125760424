// Stand-in for the Volley (VolleyPlus) VolleyError: own small replacement written from the app's callers.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

/** A failed request; networkResponse is set when the server answered with an error status. */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
