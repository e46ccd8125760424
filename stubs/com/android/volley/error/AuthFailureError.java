// Stand-in for the Volley (VolleyPlus) AuthFailureError: own small replacement written from the app's callers.
package com.android.volley.error;

/** Thrown by Request.getHeaders or getBody when the credentials for a request cannot be had. */
public class AuthFailureError extends VolleyError {

    /**
     * Private here, unlike Volley's public constructors.
     */
    private AuthFailureError() {
        super((String) null);
    }
}
