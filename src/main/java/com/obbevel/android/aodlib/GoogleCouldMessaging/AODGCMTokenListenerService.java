package com.obbevel.android.aodlib.GoogleCouldMessaging;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * If token is ever regenerated, we have to handle it. Calling a new RegistrationIntentService to fetch the new Token
 */

public class AODGCMTokenListenerService extends InstanceIDListenerService {

    private static final String TAG = AODGCMTokenListenerService.class.getSimpleName();

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onTokenRefresh() {

        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, AODGCMRegistrationIntentService.class);
        // Registration, including fetching the new token, runs in AODGCMRegistrationIntentService
        // rather than in this callback.
        startService(intent);
    }
}
