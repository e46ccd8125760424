/*
 * Reacts to connectivity broadcasts by working out the current network type, recording it on the
 * shared AODModelService singleton, and then acting on the app phase that service reports. During
 * the splash phase, a regained connection is passed to the splash activity. While the app is
 * running, a connection dismisses the current activity's error banner and starts the config
 * download once, and a loss shows the banner. getConnectivityStatus is public and static, so other
 * code can query and record the status without a broadcast.
 */
package com.obbevel.android.aodlib.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;

/**
 * This class is responsible for handling network status changes.
 */
public class AODNetworkStatusListener extends BroadcastReceiver
{

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        AODModelService mModelService = AODModelService.getInstance(context);
        // getConnectivityStatus also stores the result on the model service. The shared status is
        // therefore updated on every broadcast, even when neither phase branch below matches.
        AODModelService.NetworkStatus status = getConnectivityStatus(context, mModelService);

        // Phases other than SPLASH and RUNNING match neither branch, so for them only the status
        // update above takes effect.
        if (mModelService.getAppPhase() == AODModelService.AppPhase.SPLASH)
        {
            // A lost connection during splash is not reported here; only a WIFI or MOBILE status
            // reaches the splash activity.
            if (status == AODModelService.NetworkStatus.WIFI || status == AODModelService.NetworkStatus.MOBILE)
            {
                AODSplashActivity splashActivity = mModelService.getSplashActivity();

                // Notify the splash activity that the network connection is back on
                if (splashActivity != null)
                    splashActivity.onNetworkConnected();
            }
        }
        else if (mModelService.getAppPhase() == AODModelService.AppPhase.RUNNING)
        {
            if (status == AODModelService.NetworkStatus.WIFI || status == AODModelService.NetworkStatus.MOBILE)
            {
                // Dismiss the network error banner if it's present
                if (mModelService.getCurrentActivity() != null)
                    mModelService.getCurrentActivity().getRootView().dismissNetworkErrorBanner();

                // The flag is set right after the download call returns. Only the first connected
                // broadcast in the RUNNING phase starts the download, and later reconnections skip
                // it.
                if (!mModelService.isJsonFileDownloaded())
                {
                    mModelService.downloadAppConfigFile(AODApplication.JSON_FILE_URL, mModelService.getCurrentActivity());
                    mModelService.setJsonFileDownloaded(true);
                }
            }
            else if (status == AODModelService.NetworkStatus.DISCONNECTED)
            {
                // Each DISCONNECTED broadcast calls showNetworkErrorBanner again on the current
                // activity's root view; nothing here checks whether a banner is already showing.
                if (mModelService.getCurrentActivity() != null)
                    mModelService.getCurrentActivity().getRootView().showNetworkErrorBanner();
            }
        }
    }

    public static AODModelService.NetworkStatus getConnectivityStatus(Context context, AODModelService mModelService)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // With no active network, both type checks are skipped and the method falls through to
        // DISCONNECTED.
        if (null != activeNetwork)
        {
            // WiFi
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                mModelService.setNetworkStatus(AODModelService.NetworkStatus.WIFI);
                return AODModelService.NetworkStatus.WIFI;
            }

            // Mobile
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                mModelService.setNetworkStatus(AODModelService.NetworkStatus.MOBILE);
                return AODModelService.NetworkStatus.MOBILE;
            }
        }

        // Disconnected
        mModelService.setNetworkStatus(AODModelService.NetworkStatus.DISCONNECTED);
        return AODModelService.NetworkStatus.DISCONNECTED;
    }
}
