/*
 * Handles push registration in two steps: registerToGCM starts AODGCMRegistrationIntentService,
 * and registerDeviceToBrightSpot posts a device token to the backend's device-registration
 * endpoint. The JSON body carries the token, the device type and a signature computed by getSHA.
 * When AODModelService holds an authentication manager, the request goes through signURLRequest;
 * otherwise it is queued unsigned.
 */
package com.obbevel.android.aodlib.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.GoogleCouldMessaging.AODGCMRegistrationIntentService;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AODPushNotificationManager {


    private static final String LOG_TAG = AODPushNotificationManager.class.getSimpleName();
    public static int sNotificationID = 0;


    // Start IntentService to register this application with GCM.
    public static void registerToGCM(Activity context) {
        Intent intent = new Intent(context, AODGCMRegistrationIntentService.class);
        context.startService(intent);
    }


    public static void registerDeviceToBrightSpot(final AODActivity activity, String deviceToken) {
        Uri.Builder builder = Uri.parse(AODApplication.APP_DOMAIN + "/aod/deviceRegistration").buildUpon();


        String url = builder.build().toString();
        // A JSON error is only logged, and the request is still sent with whichever fields were
        // already put.
        JSONObject json = new JSONObject();
        try {
            json.put("registrationToken", deviceToken);
            json.put("deviceType", "Android");
            json.put("signature", getSHA(deviceToken));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "failed to create json payload", e);
        }

        JsonObjectRequest deviceRegistrationRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                json,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(LOG_TAG, "success: register notification to BrightSpot for this device");
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "failed: register notification to BrightSpot for this device");
                    }
                }
        ) {

            // These fixed JSON headers are non-empty, so signURLRequest keeps the map it reads
            // from here and adds Authorization to it.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Signing may park the request until a bearer token exists; without a manager, the request
        // goes out at once without an Authorization header.
        if (AODModelService.getInstance(activity).getAuthenticationManager() != null) {
            AODModelService.getInstance(activity).getAuthenticationManager().signURLRequest(activity, deviceRegistrationRequest);
        }
        else {
            AODModelService.getInstance(activity).addNetworkRequestToQueue(deviceRegistrationRequest, activity.getApplicationContext());
        }
    }


    /**
     * Hashes the token followed by the literal "signature" with SHA-256 over its UTF-8 bytes and
     * returns lowercase hex. The 32-byte digest is read as a positive number and padded to 64
     * digits, so a digest starting with byte 0x0a still yields a leading "0a" rather than "a".
     */
    public static String getSHA(String deviceToken) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String text = deviceToken + "signature";
        try {
            md.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        BigInteger bigInt = new BigInteger(1,digest);
        return String.format("%064x", bigInt);
    }


}
