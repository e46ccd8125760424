/*
 * The IntentService runs onHandleIntent on its own worker thread, so the blocking token request
 * stays off the main thread. The sender id and the activity the registration is made for both come
 * from the AODModelService singleton.
 */
package com.obbevel.android.aodlib.GoogleCouldMessaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Managers.AODPushNotificationManager;

/**
 * Gets this app's GCM token for the sender id in AODModelService and registers the device with
 * the server under it. Started on the main screen and again whenever the token is refreshed.
 */
public class AODGCMRegistrationIntentService extends IntentService {

    private static final String TAG = AODGCMRegistrationIntentService.class.getSimpleName();

    /**
     * The name given to IntentService names its worker thread; the class's simple name also serves
     * as the log tag.
     */
    public AODGCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AODModelService modelService = AODModelService.getInstance(getApplicationContext());
        // An exception from either the token request or the registration is only logged and
        // nothing here retries. The token is asked for again only when the service is started
        // again.
        try {
            String token = InstanceID.getInstance(this).getToken(modelService.getGCMSenderID(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // The registration is sent for the activity on screen; with none, the next start of
            // this service registers the token.
            AODActivity activity = modelService.getCurrentActivity();
            if (activity != null) {
                AODPushNotificationManager.registerDeviceToBrightSpot(activity, token);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get the GCM token", e);
        }
    }
}
