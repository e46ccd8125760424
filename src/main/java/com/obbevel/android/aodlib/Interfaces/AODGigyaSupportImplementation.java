package com.obbevel.android.aodlib.Interfaces;

import android.content.Context;

import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;

/**
 * For supporting Gigya authentications, This implementation is required.
 */
public interface AODGigyaSupportImplementation {

    /**
     * Initialize Gigya.
     *
     * @param applicationContext the application context
     * @param activity           the activity
     * @param gigyaAPIKey        the gigya api key
     * @param delegate           the delegate
     */
    void initialize(Context applicationContext, Context activity, String gigyaAPIKey, AODAuthenticationManager delegate);

    /**
     * Present login.
     */
    void presentLogin();

}
