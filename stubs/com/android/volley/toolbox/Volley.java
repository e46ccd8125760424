// Stand-in for the Volley (VolleyPlus) Volley factory: own small replacement written from the app's callers.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /** A running queue that sends its requests through stack. No disk cache is kept. */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        return new RequestQueue(stack);
    }
}
