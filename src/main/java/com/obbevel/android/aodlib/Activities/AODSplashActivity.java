/*
 * Runs the app launch sequence. In app-switching mode, with no "readyToProceed" extra, it shows
 * only a picker of configured app names plus a QR code item; a choice stores the config URL and
 * restarts this activity with that extra. Otherwise it builds the splash layout, registers itself
 * with AODModelService, enters the SPLASH phase, and downloads the config on WIFI or MOBILE or
 * falls back to a cached copy. onRootModelReady hides the spinner, adds the launch screen and
 * starts a 2000 ms timer that opens AODMainActivity and finishes. onPause and onResume drop and
 * re-post that timer while mTimerPending is set.
 */
package com.obbevel.android.aodlib.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODNetworkStatusListener;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODFrameLayout;
import com.obbevel.android.aodlib.Views.AODSplashLayout;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class AODSplashActivity extends AppCompatActivity
{
    /**
     * Delay in milliseconds before the timer runs; each onResume re-posts the full delay.
     */
    private static final int SPLASH_TIME_OUT = 2000;
    private static final String LOG_TAG = AODSplashActivity.class.getSimpleName();
    /**
     * Passed to requestPermissions by the picker and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private AODSplashLayout mLayout;
    private AODModelService mModelService;
    /**
     * Created only in onRootModelReady, so startTimer and cancelTimer rely on that method having
     * run.
     */
    private Handler mHandler;
    private AODFrameLayout mRootLayout;
    /**
     * True unless the app is in switching mode; onCreate may still turn it on through the intent
     * extra.
     */
    private boolean mReadyToProceed = !AODApplication.isAppSwitchingMode();
    /**
     * True from startTimer until the timer runs or cancelTimer is called, so the lifecycle methods
     * know whether to stop and re-post the countdown.
     */
    private boolean mTimerPending = false;

    /**
     * Clears the pending flag, opens the main activity, unregisters this activity from the model
     * service, frees the logo image and finishes.
     */
    Runnable timer = new Runnable()
    {
        @Override
        public void run()
        {
            mTimerPending = false;
            Intent intent = new Intent(getApplicationContext(), AODMainActivity.class);
            startActivity(intent);
            //on start of the main activity, we remove the reference of this object for it to be
            //ready for GC
            mModelService.setSplashActivity(null);

            mLayout.freeLogoImageResource();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // "readyToProceed" is set once the user has selected an app URL in the AODEnvironmentSwitchingFragment
        mReadyToProceed = getIntent().getBooleanExtra("readyToProceed", false) || mReadyToProceed;

        if (!mReadyToProceed)
        {
            // The picker takes the whole window through the framework fragment manager; in this
            // branch mLayout, mRootLayout and mModelService stay null.
            getFragmentManager().beginTransaction().replace(android.R.id.content, AODEnvironmentSwitchingFragment.newInstance()).commit();
        }
        else
        {
            // The layout needs the resolver in its constructor, and the resolver gets its
            // container only once the layout exists, hence this order.
            KiwiViewIdResolver resolver = new KiwiViewIdResolver();
            mLayout = new AODSplashLayout(this, resolver);
            resolver.setContainer(mLayout);

            mRootLayout = new AODFrameLayout(this);
            setContentView(mRootLayout);
            // The splash layout is the first child, so the launch screen view added later by
            // showAODLaunchScreen draws above it.
            mRootLayout.addView(mLayout);

            mModelService = AODModelService.getInstance(this);
            mModelService.setSplashActivity(this);

            // The app is now in its splash phase.
            mModelService.setAppPhase(AODModelService.AppPhase.SPLASH);

            // The service is handed to the listener, and the status is then read back from
            // mModelService.
            AODNetworkStatusListener.getConnectivityStatus(this, mModelService);
            AODModelService.NetworkStatus networkConnected = mModelService.getNetworkStatus();
            // Any status other than WIFI or MOBILE counts as disconnected and takes the
            // cached-config path.
            if ((networkConnected != AODModelService.NetworkStatus.WIFI) && (networkConnected != AODModelService.NetworkStatus.MOBILE))
            {
                onNetworkDisconnected();
            }
            else
            {
                onNetworkConnected();
            }

            deleteAllPreviousModelFiles();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The null check covers the picker branch, where mModelService is never set.
        if (mModelService != null && mModelService.getMetricsManager() != null)
        {
            mModelService.getMetricsManager().logProxiesOnActivityResume(this);
        }
        if (mTimerPending)
        {
            // Removing first keeps one pending post; the countdown restarts with the full 2000 ms,
            // not the time left when paused.
            mHandler.removeCallbacks(timer);
            mHandler.postDelayed(timer, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mModelService != null && mModelService.getMetricsManager() != null)
        {
            mModelService.getMetricsManager().logProxiesOnActivityPause(this);
        }
        if (mTimerPending)
        {
            // mTimerPending stays true, so the next onResume posts the timer again.
            mHandler.removeCallbacks(timer);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is looked up by name from the model service; only RESULT_OK starts the
        // timer, and any other result leaves the splash screen waiting.
        if (requestCode == mModelService.getActivityForResultRequestCode("GoogleServiceNotFound"))
        {
            if (resultCode == RESULT_OK)
            {
                startTimer();
            }
        }
    }

    public void onRootModelReady()
    {
        //dismiss loading spinner
        dismissLoadingSpinner();

        //show app launch screen elements as defined in the config JSON file
        showAODLaunchScreen();

        // Created before startTimer, which posts the timer on this handler.
        mHandler = new Handler();

        //start timer to go to the main activity
        startTimer();

    }

    public void onNetworkConnected()
    {
        dismissNetworkErrorMessage();
        showLoadingSpinner();

        // Fetches the config from AODApplication.JSON_FILE_URL, with this activity passed along
        // with the request.
        mModelService.downloadAppConfigFile(AODApplication.JSON_FILE_URL, AODSplashActivity.this);
    }

    public void onNetworkDisconnected()
    {
        // Returns whether a cached config was read; the error message is shown only when none was.
        boolean jsonFileCached = mModelService.readCachedAppConfigFileFromDisk(this);
        if (!jsonFileCached)
        {
            showNetworkErrorMessage();
        }
    }

    public void showLoadingSpinner()
    {
        // The spinner and the error message below use INVISIBLE, so their space in the layout is
        // kept.
        mLayout.setProgressBarVisibility(View.VISIBLE);
    }

    public void dismissLoadingSpinner()
    {
        mLayout.setProgressBarVisibility(View.INVISIBLE);
    }

    public void showNetworkErrorMessage()
    {
        mLayout.setErrorMessageVisibility(View.VISIBLE);
    }

    public void dismissNetworkErrorMessage()
    {
        mLayout.setErrorMessageVisibility(View.INVISIBLE);
    }

    public void cancelTimer()
    {
        mTimerPending = false;
        mHandler.removeCallbacks(timer);
    }

    /**
     * Each call posts the timer again without removing an earlier post.
     */
    public void startTimer()
    {
        mTimerPending = true;
        mHandler.postDelayed(timer, SPLASH_TIME_OUT);
    }

    /**
     * Builds the "AODLaunchScreen" entry of the config screens into a view and adds it over the
     * splash layout. If the entry is missing or fails to parse, the error is logged and nothing is
     * added. Properties are mapped before styles.
     */
    private void showAODLaunchScreen()
    {
        JSONObject screens = mModelService.getScreens();

        if (screens != null && screens.has("AODLaunchScreen"))
        {
            JSONObject screenData = null;
            try
            {
                screenData = screens.getJSONObject("AODLaunchScreen");
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "AODLaunchScreen not parsed correctly: " + screens.toString());
            }

            if (screenData != null)
            {
                AODModel screenModel = new AODModel(screenData, mModelService);
                View launchScreenView = screenModel.createView(null, screenModel.getViewKey(), null, this, null);
                screenModel.mapProperties(launchScreenView, false);
                screenModel.mapStyles(launchScreenView);
                mRootLayout.addView(launchScreenView);
            }
        }
    }

    /**
     * Removes every file in the app's internal files directory whose name contains
     * "aod-model-data".
     */
    private void deleteAllPreviousModelFiles()
    {
        File dirFiles = getFilesDir();
        for (String strFile : dirFiles.list())
        {
            if (strFile.contains("aod-model-data"))
            {
                deleteFile(strFile);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the camera request code is handled; an empty result array, as on a cancelled
        // request, counts as denied.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_CAMERA:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startQRReader();
                }
                return;
            }
        }
    }

    /**
     * The picker class is looked up by name. Any reflection failure is printed and leaves
     * qrFragment null, and then the picker stays as it is.
     */
    private void startQRReader()
    {
        Object qrFragment = null;

        // Looks the class up by name; a null result means it is not available and leads to the log
        // below.
        Class qrFragmentClass = AODModelService.getInstance(null).getAODSupportClass("AODConfigUrlQRPickerFragment");
        if (qrFragmentClass != null)
        {
            try
            {
                qrFragment = qrFragmentClass.getConstructor().newInstance();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        if (qrFragment == null)
        {
            Log.e(LOG_TAG, "AODConfigUrlQRPickerFragment not found");
            return;
        }

        // Added to the back stack as "qrCode", so back returns from the QR picker to the
        // environment list.
        getFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) qrFragment).addToBackStack("qrCode").commit();
    }

    public static class AODEnvironmentSwitchingFragment extends Fragment
    {
        /**
         * Parallel arrays: name i and URL i describe the same environment, and the QR item sits
         * one past the last index of both.
         */
        private String[] mAppNames;
        private String[] mAppUrls;

        public static AODEnvironmentSwitchingFragment newInstance()
        {
            AODEnvironmentSwitchingFragment newFrag = new AODEnvironmentSwitchingFragment();
            return newFrag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAppNames = getResources().getStringArray(R.array.appNames);
            mAppUrls = getResources().getStringArray(R.array.appUrls);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.aod_layout_environment_switching, container, false);
            // The background is the drawable named "splash", found by name in the app's package.
            view.setBackgroundResource(getResources().getIdentifier("splash", "drawable", view.getContext().getPackageName()));
            // The layout's root is cast to RelativeLayout, and its first child to the
            // RecyclerView.
            RecyclerView list = (RecyclerView) ((RelativeLayout)view).getChildAt(0);

            list.setLayoutManager(new LinearLayoutManager(container.getContext()));
            list.setAdapter(new RecyclerView.Adapter<CellViewHolder>()
            {
                @Override
                public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
                {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_1, parent, false);
                    v.setBackgroundResource(android.R.color.darker_gray);
                    // Alpha 180 out of 255 keeps the gray rows partly see-through over the splash
                    // background.
                    v.getBackground().setAlpha(180);
                    return new CellViewHolder(v);
                }

                @Override
                public void onBindViewHolder(CellViewHolder holder, int position)
                {
                    // The position is kept on the holder so onClick knows which row was tapped.
                    holder.mPosition = position;
                    TextView tv = (TextView) (holder.itemView);
                    tv.setTextSize(18.0f);
                    // One row past the names is the QR item; with 3 names, getItemCount returns 4
                    // and position 3 shows "QR Code".
                    if(position == mAppNames.length) //qr code url selection item
                    {
                        tv.setText("QR Code");
                    }
                    else
                    {
                        tv.setText(mAppNames[position]);
                    }
                }

                @Override
                public int getItemCount()
                {
                    return mAppNames.length + 1;
                }
            });

            // Puts 10 dp of space below each row.
            list.addItemDecoration(new VerticalSpaceItemDecoration(AODStyleEngine.dpToPixel(10.0f)));

            return view;
        }

        private static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration
        {
            private final int verticalSpaceHeight;

            public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
                this.verticalSpaceHeight = verticalSpaceHeight;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = verticalSpaceHeight;
            }
        }

        private class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            int mPosition;

            CellViewHolder(View v)
            {
                super(v);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {

                // A position equal to the URL count is the QR item; the names and URLs arrays must
                // have the same length for this match to line up with onBindViewHolder.
                if(mPosition == mAppUrls.length) //qr code url selection item
                {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                    {
                        // The result of the request is delivered to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                    else
                    {
                        ((AODSplashActivity)getActivity()).startQRReader();
                    }
                }
                else
                {
                    // Any other row picks its URL by the same index as its name.
                    onConfigURLSelected(getActivity(), mAppUrls[mPosition]);
                }
            }
        }

        /**
         * Deletes the cached "coreData" file and stores the new config URL on the AODApplication,
         * which must be the context's application class. It then starts a fresh splash with
         * "readyToProceed" set, so the picker is skipped, and finishes the caller if the caller is
         * an Activity.
         */
        public static void onConfigURLSelected(Context context, String url)
        {
            //clear cached files from earlier environments
            context.getApplicationContext().deleteFile("coreData");
            //update JSON file URL
            ((AODApplication) (context.getApplicationContext())).setJsonFileUrl(url);
            Intent intent = new Intent(context, AODSplashActivity.class);
            //we are ready to proceed with the new JSON file URL
            intent.putExtra("readyToProceed", true);
            context.startActivity(intent);
            if (context instanceof Activity)
            {
                ((Activity) context).finish();
            }
        }
    }
}
