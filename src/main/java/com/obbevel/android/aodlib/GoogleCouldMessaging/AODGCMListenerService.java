package com.obbevel.android.aodlib.GoogleCouldMessaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.android.gms.gcm.GcmListenerService;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Managers.AODPushNotificationManager;
import com.obbevel.android.aodlib.Models.AODModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * listen to incoming messages from Google Cloud Messaging, extracting the message body, and passing it on to the Notification Manager
 */

public class AODGCMListenerService extends GcmListenerService{

    private static final String LOG_TAG = AODGCMListenerService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The message text can be null if the key is absent. It is used as the notification body
        // on both paths below.
        String message = data.getString("message");
        Log.d(LOG_TAG, "From: " + from);
        Log.d(LOG_TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // With an "aod" entry, the notification waits for a content fetch. Without one, it just
        // opens the app.
        String aodString = data.getString("aod");

        if (aodString != null) {
            JSONObject payload = null;

            try {
                payload = new JSONObject(aodString);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "payload received from BrightSpot is not correct", e);
            }

            // If the payload is not valid JSON or lacks "content", no notification is shown at
            // all.
            if (payload != null) {
                String contentID = null;
                try {
                    contentID = payload.getString("content");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "content id not found from BrightSpot payload", e);
                }

                if (contentID != null) {
                    // The content id is appended with "&", so JSON_FILE_URL must already contain a
                    // query string.
                    String url = AODApplication.JSON_FILE_URL + "&content=" + contentID;
                    getBrightSpotContent(url, message);
                }

            }
        }else {
            sendNotification(message, "launchApp");
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String data) {

        Intent intent;

        // "launchApp" opens the splash screen. Any other value is the id of the content model,
        // which AODContentActivity looks up in AODModelService.
        if (data.equals("launchApp")) {
            intent = new Intent(this, AODSplashActivity.class);
        }else{
            intent = new Intent(this, AODContentActivity.class);
            intent.putExtra("modelID", data);
            intent.putExtra("triggeredFromNavigationView", false);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the pending intent usable once, so tapping the notification fires it
        // a single time. The notification's own id is its request code: intents that differ only
        // in extras would otherwise share one PendingIntent. The counter starts again in a new
        // process, so FLAG_UPDATE_CURRENT gives a reused code this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, AODPushNotificationManager.sNotificationID, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getResources().getIdentifier("push", "drawable", getPackageName()))
                .setContentTitle("New Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // High priority is set only while the app is in the foreground.
        if (!((AODApplication) getApplication()).isInBackground()) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each notification uses the current shared counter value, which is then bumped so the
        // next one does not replace this one.
        notificationManager.notify(AODPushNotificationManager.sNotificationID, notificationBuilder.build());
        AODPushNotificationManager.sNotificationID++;
    }

    /**
     * The notification is posted only if the response holds a "data" object. Network failures are
     * only logged.
     */
    private void getBrightSpotContent(String url, final String message) {
        AODModelService modelService = AODModelService.getInstance(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject data = null;
                        try {
                            data = new JSONObject(response).getJSONObject("data");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "fetched data is not a valid json object or it doesn't contain data object: " + response);
                        }

                        if (data != null) {
                            AODModel model = new AODModel(data, modelService);
                            modelService.registerModel(model.getModelID(), model);
                            sendNotification(message, model.getModelID());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "fetching content failed for notification: " + url, error);
            }
        });

        // When an authentication manager exists, the request goes to it for signing instead of
        // being queued here unsigned.
        if (modelService.getAuthenticationManager() != null) {
            modelService.getAuthenticationManager().signURLRequest(this, stringRequest);
        } else {
            modelService.addNetworkRequestToQueue(stringRequest, getApplicationContext());
        }
    }
}
