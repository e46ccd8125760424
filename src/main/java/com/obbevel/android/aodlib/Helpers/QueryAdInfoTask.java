/*
 * AdvertisingIdClient's lookup blocks and may not be made on the main thread. So doInBackground
 * performs it, and onPostExecute, back on the main thread, passes the result on to the model
 * service.
 */
package com.obbevel.android.aodlib.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obbevel.android.aodlib.Global.AODModelService;

/**
 * Looks up the device's advertising id info off the main thread (params[0] is a Context) and
 * hands it to AODModelService, where the metrics proxies read it. A failed lookup hands over
 * null, which keeps the info found before.
 */
public class QueryAdInfoTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
    private static final String LOG_TAG = QueryAdInfoTask.class.getSimpleName();

    @Override
    protected AdvertisingIdClient.Info doInBackground(Context... params) {
        try {
            // The application context is used, so the task holds no activity while it waits.
            return AdvertisingIdClient.getAdvertisingIdInfo(params[0].getApplicationContext());
        } catch (Exception e) {
            // Every exception, not only IO ones, becomes a null result.
            Log.e(LOG_TAG, "advertising id info is not available", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        AODModelService.getInstance(null).setAdInfo(adInfo);
    }
}
