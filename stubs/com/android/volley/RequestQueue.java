// Stand-in for the Volley (VolleyPlus) RequestQueue: own small replacement written from the app's callers.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpStack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each added request through the HttpStack on a worker thread and delivers its result or
 * error on the main thread. A status of 400 or more is an error carrying the NetworkResponse.
 */
public class RequestQueue {

    private final HttpStack mStack;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWorkers = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "volley-network");
        thread.setDaemon(true);
        return thread;
    });

    public RequestQueue(HttpStack stack) {
        mStack = stack;
    }

    /**
     * Runs at once on a worker in this stub, where Volley's queue waits for start() and checks its
     * cache first.
     */
    public void add(Request<?> request) {
        mWorkers.execute(() -> perform(request));
    }

    private <T> void perform(final Request<T> request) {
        VolleyError error;
        try {
            NetworkResponse networkResponse = mStack.performRequest(request);
            // Any status under 400 is parsed as a success here, while Volley's network treats a
            // status outside 200 to 299 as an error.
            if (networkResponse.statusCode < 400) {
                final Response<T> response = request.parseNetworkResponse(networkResponse);
                if (response.error == null) {
                    mMainHandler.post(() -> request.deliverResponse(response.result));
                    return;
                }
                error = response.error;
            } else {
                error = request.parseNetworkError(new VolleyError(networkResponse));
            }
        } catch (Exception e) {
            error = request.parseNetworkError(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e));
        }
        final VolleyError delivered = error;
        mMainHandler.post(() -> request.deliverError(delivered));
    }
}
