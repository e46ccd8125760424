// Stand-in for the Volley (VolleyPlus) NetworkResponse: own small replacement written from the app's callers.
package com.android.volley;

import java.util.Map;

/** A received HTTP response: status code, body bytes and headers (names match case-insensitively). */
public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
