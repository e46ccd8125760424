/*
 * A base activity that ties each screen's lifecycle to the shared AODModelService. On creation,
 * start and resume it restores saved collection-data keys and the content-refreshing session,
 * hooks up casting and an orientation sensor, and decides whether to restart the app, refresh
 * content or replay a pending action. Back presses unwind in a fixed order: drawer, expanded video
 * overlay, child fragments of the current pager page, the navigation view stack, then the default.
 * Activity and permission results carry carousel selections, gallery positions, picked media and
 * sign-in results back into views found by tag. mRootView and mDrawerLayout start null and are
 * only read in this class.
 */
package com.obbevel.android.aodlib.Activities;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutManager;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODListViewAdapter;
import com.obbevel.android.aodlib.Fragments.AODFragment;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForViewPager;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODActionDataRequest;
import com.obbevel.android.aodlib.Helpers.AODLoadMoreRequest;
import com.obbevel.android.aodlib.Helpers.AODPotentialPendingActionInfo;
import com.obbevel.android.aodlib.Helpers.QueryAdInfoTask;
import com.obbevel.android.aodlib.Interfaces.AODActivityCleanUpImpl;
import com.obbevel.android.aodlib.Interfaces.AODActivityOnResumeListener;
import com.obbevel.android.aodlib.Interfaces.AODContentRefreshableView;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODViewSizeChangeListener;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODCarouselView;
import com.obbevel.android.aodlib.Views.AODGridLayout;
import com.obbevel.android.aodlib.Views.AODImageView;
import com.obbevel.android.aodlib.Views.AODMediaInputButton;
import com.obbevel.android.aodlib.Views.AODNavigationDrawerList;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODRootView;
import com.obbevel.android.aodlib.Views.AODTabView;
import com.obbevel.android.aodlib.Views.AODVideoOverlayLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract activity class that provides a few features that is shared by all AOD
 * written applications. Extend this activity to write a default activity for AOD applications.
 *
 */
public abstract class AODActivity extends AppCompatActivity implements AODGoogleCastSupportActivity {

    /**
     * Tag for this class's Log calls.
     */
    private static final String LOG_TAG = AODActivity.class.getSimpleName();

    /**
     * True when onCreate got a saved state bundle; it then forces the cached app config to be
     * re-read if the model service holds no views.
     */
    protected boolean isRestore;
    protected AODModelService mModelService;
    /**
     * Keys of collection-data router entries owned by this activity; written to and read from the
     * saved state, and released from the router in onPause when the activity is finishing.
     */
    private HashSet<String> mCollectionDataKeySet;
    /**
     * Last orientation seen, so onConfigurationChanged only acts on a real orientation flip and
     * ignores other configuration changes.
     */
    private int mOrientation;
    /**
     * -1 means no navigation view is registered, so onBackPressed skips popping its item stack.
     */
    private int mNavigationViewID = -1;
    /**
     * Refresh session this activity's content belongs to; -1 means not yet taken from the model
     * service. onStart refreshes all content views when this differs from the service's current
     * session.
     */
    private long mContentRefreshingSessionID = -1;
    /**
     * Root fragment of the visible pager page; onBackPressed pops child fragments pushed onto it.
     */
    private AODRootFragmentForViewPager mCurFragmentInViewPager;
    /**
     * Held weakly so registered objects can still be collected; an entry whose referent is gone is
     * skipped in onPause and onDestroy.
     */
    private ArrayList<WeakReference<AODActivityCleanUpImpl>> mCleanUpList = new ArrayList<>();
    /**
     * Weakly held listeners told about window size changes when the orientation flips.
     */
    private List<WeakReference<AODViewSizeChangeListener>> mViewSizeChangeListeners;

    /**
     * Keyed by name, so registering again under a name replaces the earlier listener and removal
     * works by name.
     */
    private HashMap<String, WeakReference<AODActivityOnResumeListener>> mOnResumeListeners;

    /**
     * Read and cleared by onActivityResult for the gallery result.
     */
    private String mArticleGalleryLayoutViewKey; // article gallery view key is needed for handling the returning result from gallery layout
    /**
     * View tags used to find the thumbnail ImageView and the AODMediaInputButton in the root view
     * when picked or captured media comes back.
     */
    private String mMediaInputButtonThumbnailViewKey;
    private String mMediaInputButtonViewKey;
    /**
     * Camera bitmap held while write permission is requested; consumed and cleared in
     * onRequestPermissionsResult.
     */
    private Bitmap mImagePendingForSavingToDisk;
    /**
     * Picked or recorded video URI held while write permission is requested; consumed and cleared
     * in onRequestPermissionsResult.
     */
    private Uri mVideoPendingForPermission;

    /**
     * Receives every activity result before this class's own handling.
     */
    private CallbackManager mFacebookCallbackManager;

    protected AODRootView mRootView = null;
    protected DrawerLayout mDrawerLayout = null;
    /**
     * Drawer list view; only when both it and mDrawerLayout are non-null does the screen have a
     * hamburger menu.
     */
    private AODNavigationDrawerList mDrawerList;

    /**
     * Created in onCreate, disabled and dropped in onDestroy.
     */
    private OrientationEventListener mOrientationEventListener;

    /**
     * Cast objects are kept as plain Object and handed out through the
     * AODGoogleCastSupportActivity getters.
     */
    private Object mCastManager;
    private Object mCastConsumer;
    private int mCastVideoViewID;

    /**
     * Last BSPAuth token seen by a pending-action resume. Starting empty means any non-empty
     * stored token counts as changed the first time.
     */
    private String mBSPAuthToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the registration methods work for anything that runs
        // during it.
        mCollectionDataKeySet = new HashSet<>();
        mOrientation = getResources().getConfiguration().orientation;
        mViewSizeChangeListeners = new ArrayList<>();
        mOnResumeListeners = new HashMap<>();

        if (savedInstanceState != null) {
            isRestore = true;
            // restore collection data key set
            String[] adapterDataWrapperKeyArray = savedInstanceState.getStringArray("mCollectionDataKeySet");
            if (adapterDataWrapperKeyArray != null)
                mCollectionDataKeySet.addAll(Arrays.asList(adapterDataWrapperKeyArray));

            // restore content refreshing session ID
            mContentRefreshingSessionID = savedInstanceState.getLong("refreshSession");
        }

        mModelService = AODModelService.getInstance(this);
        // After the process is recreated the singleton service may have no views loaded, so the
        // cached config is read from disk before super.onCreate rebuilds the screen.
        if (isRestore && mModelService.getViews() == null) {
            mModelService.readCachedAppConfigFileFromDisk(this);
        }
        super.onCreate(savedInstanceState);

        mFacebookCallbackManager = CallbackManager.Factory.create();

        // Casting is set up only when the model service offers a cast manager.
        if (mModelService.getAODCastManager() != null) {
            mCastManager = mModelService.getAODCastManager().getGoogleCastManagerInstance(this);
            mModelService.getAODCastManager().setupCastListener(this);
        }

        // Built with the application context. It forwards raw sensor angles to the overlay
        // playlist view only when that view is an AODVideoOverlayLayout; mRootView is checked
        // because events may arrive before it is set.
        mOrientationEventListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mRootView != null && mRootView.getOverLayPlaylistView() instanceof AODVideoOverlayLayout) {
                    ((AODVideoOverlayLayout) mRootView.getOverLayPlaylistView()).onOrientationSensorEvent(orientation);
                }
            }
        };

        // Enabled only when the device can report orientation; disable in onDestroy is harmless
        // either way.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    protected void onResume() {
        // Resume listeners run before super.onResume; entries whose referent was collected are
        // skipped.
        if (mOnResumeListeners != null) {
            for (Map.Entry<String, WeakReference<AODActivityOnResumeListener>> entry : mOnResumeListeners.entrySet()) {
                if (entry.getValue() != null && entry.getValue().get() != null)
                    entry.getValue().get().onActivityResume();
            }
        }
        super.onResume();
        // Marks this activity as the current one in the shared service.
        mModelService.setCurrentActivity(this);

        if (mModelService.getAODCastManager() != null) {
            // The cast manager returns the instance to use from now on, so the field is replaced.
            mCastManager = mModelService.getAODCastManager().onActivityResume(this);
        }

        // bsp logging on ActivityResume
        mModelService.getMetricsManager().logProxiesOnActivityResume(this);

        // Re-read on each resume; the account type names the preferences file and "" is the
        // default.
        String updatedToken = getSharedPreferences(AODApplication.getAccountType(), 0).getString("BSPAuth", "");
        // Runs only when the service has flagged a pending action; the flag is cleared at the end
        // even if no info is stored.
        if (mModelService.shouldExecutePotentialPendingAction()) {
            AODPotentialPendingActionInfo info = mModelService.getPotentialPendingActionInfo();
            // Content is refreshed without a spinner when the stored token changed since the last
            // such resume, or when the pending action is type 2. Example: mBSPAuthToken "" and
            // preferences now hold "abc", so a refresh runs and "abc" is kept; a later type 1
            // resume with the same token does not refresh.
            if (!updatedToken.equals(mBSPAuthToken)
                || (info != null
                    && info.getPendingActionType()
                    == 2)) {
                refreshContentRefreshableViews(mRootView, false);

                mBSPAuthToken = updatedToken;
            }

            if (info != null) {
                switch (info.getPendingActionType()) {
                    // Type 1 re-requests the pending data key with offset -1 (no offset parameter)
                    // and no caller, so an AODActionDataRequest is built; its info is not cleared
                    // here.
                    case 1:
                        fetchMoreData(mModelService.getPotentialPendingActionInfo().getPendingDataKey(), -1, null);
                        break;
                    case 2:
                        // Type 2 runs the stored profile action and then clears the info so it is
                        // not repeated.
                        AODViewUtil.performUserProfileAction(this,
                                                             info.getPendingContentId(),
                                                             info.getPendingBottomSheetActionType(),
                                                             info.getPendingActionMethod());
                        // reset pending action after successfully performed
                        mModelService.setPotentialPendingActionInfo(null);
                        break;
                    default:
                        break;
                }
            }

            mModelService.setShouldExecutePotentialPendingAction(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The application object must be an AODApplication, or this cast throws.
        AODApplication myApp = (AODApplication) getApplication();

        if (mModelService.getMetricsManager() != null) {
            if (myApp.wasInBackground()) {
                // bsp log start timer if app was in the background
                mModelService.getMetricsManager().startTimer();

                // bsp logging for app go to foreground
                mModelService.getMetricsManager().logBSPLifeCycleEvent("app came to foreground");

            } else {
                // read bsp from disk buffer if app was not at background
                // this is used as a starting point of logging bsp
                mModelService.getMetricsManager().readBSPBufferFromDisk();
            }
        }

        // -1 means no background time was recorded yet, which is treated as a fresh start.
        long lastTimeWentToBG = mModelService.getAppGoToBackgroundTime();
        long currentTime = System.currentTimeMillis();
        // A new app session starts on first start or after more than 1,200,000 ms (20 minutes) in
        // the background. Example: back after 25 minutes gives 1,500,000 > 1,200,000, so a new
        // session ID and start time are set.
        if (lastTimeWentToBG == -1 || (myApp.wasInBackground() && currentTime - lastTimeWentToBG > 1200000L)) {
            mModelService.updateAppSessionID();
            mModelService.setAppSessionStartTime(currentTime);
        }

        // The root config downloader timer is reset on any return from the background, however
        // short.
        if (lastTimeWentToBG == -1 || myApp.wasInBackground()) {
            // reset root config downloader when app comes from background
            mModelService.resetRootConfigDownloaderTimer(this);
        }

        // if the app is in the background for longer than twenty minutes,
        // restart the app to allow for the latest content
        // if mModelService.isNeedRestartUI() returns true, restart the app
        if (myApp.wasInBackground() && ((currentTime - lastTimeWentToBG > 1200000L)
            || mModelService.isNeedRestartUI())) {
            // When lastTimeWentToBG is -1, currentTime - (-1) exceeds both thresholds, so if
            // wasInBackground is also true a restart and a new refresh session follow.
            mModelService.restartApp(this);

            Log.i(LOG_TAG, "app restart as it was in background for more than 20 minutes");
        }

        // start a new content refreshing session after five minutes in the background
        if (myApp.wasInBackground() && currentTime - lastTimeWentToBG > 300000L) {
            // Between 5 and 20 minutes away only the refresh session changes; past 20 minutes the
            // app also restarts.
            mModelService.setCurContentRefreshingSession(System.currentTimeMillis());
        }

        // The first start adopts the current session. A later mismatch, such as one set by the
        // block above, refreshes the whole root view tree with a spinner.
        if (mContentRefreshingSessionID == -1) {
            mContentRefreshingSessionID = mModelService.getCurContentRefreshingSession();
        } else if (mContentRefreshingSessionID != mModelService.getCurContentRefreshingSession()) {
            refreshContentRefreshableViews(mRootView, true);

            mContentRefreshingSessionID = mModelService.getCurContentRefreshingSession();
        }
        // This is called after every wasInBackground() check above. It pairs with
        // startActivityTransitionTimer, which onPause calls.
        myApp.stopActivityTransitionTimer();

        // Ad info is queried again on every start.
        new QueryAdInfoTask().execute(this);
    }

    @Override
    protected void onPause() {
        // The application's transition timer now runs until the next onStart stops it.
        super.onPause();
        // the next screen starts after this one pauses, and its onStart cancels the timer
        ((AODApplication) getApplication()).startActivityTransitionTimer();

        if (mModelService.getAODCastManager() != null) {
            mModelService.getAODCastManager().onActivityPause(this);
        }

        // bsp logging on ActivityPause
        mModelService.getMetricsManager().logProxiesOnActivityPause(this);

        // instanceof is false for a cleared reference, so collected objects are skipped.
        for (WeakReference<AODActivityCleanUpImpl> object : mCleanUpList) {
            if (object.get() instanceof AODActivityCleanUpImpl)
                object.get().onActivityPause();
        }

        // When finishing, each owned router entry has its target view cleared before removal, and
        // the key set is dropped afterwards.
        if (isFinishing()) {
            for (String s : mCollectionDataKeySet) {
                mModelService.getFromCollectionDataRouter(s).setTargetView(null);
                mModelService.removeFromCollectionDataRouter(s);
            }
            mCollectionDataKeySet = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Done first, while mRootView is still set, so the overlay is torn down before the cleanup
        // callbacks.
        cleanUpVideoOverlayPlaylistView();

        for (WeakReference<AODActivityCleanUpImpl> object : mCleanUpList) {
            if (object.get() instanceof AODActivityCleanUpImpl) {
                object.get().onActivityDestroy();
            }
        }

        // Cleared only after every live object got onActivityDestroy.
        mCleanUpList.clear();

        if (mModelService.getAODCastManager() != null) {
            mModelService.getAODCastManager().onActivityDestroy(this);
        }

        // Stops sensor callbacks that would otherwise keep reaching the overlay after destruction.
        mOrientationEventListener.disable();
        mOrientationEventListener = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so the activity keeps its refresh session across recreation.
        outState.putLong("refreshSession", mContentRefreshingSessionID);

        // prepare and write collection data wrapper key set
        String[] adapterDataWrapperKeyArray = new String[mCollectionDataKeySet.size()];
        int index = 0;
        for (String s : mCollectionDataKeySet) {
            adapterDataWrapperKeyArray[index++] = s;
        }
        outState.putStringArray("mCollectionDataKeySet", adapterDataWrapperKeyArray);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press and only closes.
        if (hasHamburgerMenu() && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        if (mRootView != null) {
            View playlistView = mRootView.getOverLayPlaylistView();
            // An expanded video overlay takes the back press. On tablets or in portrait it is
            // minimized; on a landscape phone the screen is forced to portrait, so a later press
            // can minimize it.
            if (playlistView instanceof AODVideoOverlayLayout && !((AODVideoOverlayLayout) playlistView).isMinimizedState()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        || getResources().getBoolean(R.bool.isTablet)) {
                    // collapse video view on tablets or in portrait
                    ((AODVideoOverlayLayout) playlistView).minimize();
                } else {
                    // exit to portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // do not super onBackPressed() if need to collapse the video or exit to portrait
                return;
            }
        }
        // With a pager page set, back pops fragments pushed onto that page, or falls back to the
        // default when none is pushed.
        if (mCurFragmentInViewPager != null) {
            FragmentManager childFragmentManager = mCurFragmentInViewPager.getChildFragmentManager();
            AODFragment topFragment = (AODFragment) childFragmentManager.findFragmentByTag("pushed_on_child_fragment");
            if (topFragment == null) {
                super.onBackPressed();
            } else {
                AODNavigationView navView = (AODNavigationView) mCurFragmentInViewPager.getView();
                if (navView != null) {
                    // The child just below the top one is made visible again before removal so it
                    // shows while the top slides out.
                    View lowerView = navView.getChildAt(navView.getChildCount() - 2);
                    if (lowerView != null)
                        lowerView.setVisibility(View.VISIBLE);
                    childFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right)
                            .remove(topFragment)
                            .commit();
                    // Runs the removal now so the fragment list and counts below reflect it.
                    childFragmentManager.executePendingTransactions();

                    // The active count is kept by hand; when it drops below 1 the default back
                    // behavior runs.
                    navView.numOfActiveFragmentsMinusOne();
                    List<Fragment> curFragmentList = childFragmentManager.getFragments();

                    if (navView.getNumOfActiveFragments() < 1) {
                        super.onBackPressed();
                        return;
                    }

                    // The fragment at index count - 1 becomes the new top. Example: three active,
                    // one popped, count 2, so index 1 is used.
                    AODFragment navFragment = (AODFragment) curFragmentList.get(navView.getNumOfActiveFragments() - 1);
                    if (navFragment != null) {
                        AODModel navModel = navFragment.getModel();

                        // Title bar, navigation item and menu are rebuilt from the newly exposed
                        // fragment's model.
                        navView.updateTitleBarStyle(navModel);
                        navView.setNavigationItem(navModel);
                        navView.setMenuItem(navModel);

                        View tabView = AODViewUtil.findOuterViewBasedOnType(AODTabView.class, navView);
                        // Back at the first child, the enclosing tab view shows its tab bar and
                        // allows swiping again.
                        if (navFragment.getTag().equals("first_child_fragment") && tabView != null) {
                            ((AODTabView) tabView).showTabBar();
                            ((AODTabView) tabView).setSwipeDisabled(false);
                        }

                        navView.logImpressionForNavView(navModel);
                    }
                    return;
                }
            }
        }

        // Outside a pager, a registered navigation view pops one item while it holds more than
        // one.
        if (mNavigationViewID != -1) {
            AODNavigationView navView = (AODNavigationView) findViewById(mNavigationViewID);
            if (navView.getItemStackSize() > 1) {
                navView.popViewOff();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook callback manager before the request-code checks below.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Each block compares against its own code from the model service, so they are independent
        // checks and at most one normally matches.
        if (requestCode == mModelService.getActivityForResultRequestCode("thumbnailViewSelectionResult") && resultCode == RESULT_OK) {
            String delegateViewKey = data.getStringExtra("delegateViewKey");
            // Index defaults to 0 when the extra is missing.
            int selectionItemIndex = data.getIntExtra("selectionItemIndex", 0);
            View delegateView = mRootView.findViewWithTag(delegateViewKey);
            if (delegateView != null && delegateView instanceof AODCarouselView) {
                ((AODCarouselView) delegateView).setCurrentItem(selectionItemIndex);
            }
        }

        if (requestCode == mModelService.getActivityForResultRequestCode("articleGalleryLayoutReturnIndex") && resultCode == RESULT_OK) {
            // The gallery grid is the first child of the view tagged with the saved key.
            View articleGalleryLayout = ((ViewGroup) mRootView.findViewWithTag(mArticleGalleryLayoutViewKey)).getChildAt(0);

            if (articleGalleryLayout instanceof AODGridLayout) {
                // The adapter and layout manager are notified only when the collection data asked
                // for it, and the flag is reset so later returns skip it.
                if (((AODGridLayoutAdapter) ((AODGridLayout) articleGalleryLayout).getAdapter()).getCollectionData().isNotifyAdapterRequested()) {
                    ((AODGridLayout) articleGalleryLayout).getAdapter().notifyDataSetChanged();
                    if (((AODGridLayout) articleGalleryLayout).getLayoutManager() instanceof AODGridLayoutManager) {
                        ((AODGridLayoutManager) ((AODGridLayout) articleGalleryLayout).getLayoutManager()).notifyDataSetChanged();
                    }
                    ((AODGridLayoutAdapter) ((AODGridLayout) articleGalleryLayout).getAdapter()).getCollectionData().setNotifyAdapterRequested(false);
                }
                ((AODGridLayout) articleGalleryLayout).scrollToItem(data.getIntExtra("curIndex", -1));
                // Cleared only when the child really is a grid layout.
                mArticleGalleryLayoutViewKey = null;
            }
        }

        // The camera's preview bitmap from the "data" extra is shown at once. It is saved only
        // with write permission; otherwise it is held and saving finishes in
        // onRequestPermissionsResult.
        if (requestCode == mModelService.getActivityForResultRequestCode("mediaInputButtonNewPhotoResult") && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");

            showBitmapThumbnail(imageBitmap);

            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                String contentAddress = AODMediaInputButton.savePhotoToDisk(this, imageBitmap);
                updateMediaInputButtonModel(contentAddress);
            } else {
                mImagePendingForSavingToDisk = imageBitmap;

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mModelService.getPermissionResultCode("savePhotoToDisk"));
            }
        }

        if (requestCode == mModelService.getActivityForResultRequestCode("mediaInputButtonExistingPhotoResult") && resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                final Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                // Scaled to 512 px wide, keeping the aspect ratio. Example: 2048x1536 gives 1536 *
                // (512 / 2048) = 384, so 512x384.
                int nh = (int) (imageBitmap.getHeight() * (512.0 / imageBitmap.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(imageBitmap, 512, nh, true);

                showBitmapThumbnail(scaled);

                // The model receives the picked image's URI string, not a saved file path.
                updateMediaInputButtonModel(imageUri.toString());

            } catch (IOException e) {
                // On failure the thumbnail and model stay unchanged.
                Log.e(LOG_TAG, "Photo file not found!", e);
            }
        }
        // New and existing videos share one path; both need write permission before a thumbnail is
        // made, otherwise the URI waits for the permission result.
        if ((requestCode == mModelService.getActivityForResultRequestCode("mediaInputButtonNewVideoResult")
             || requestCode == mModelService.getActivityForResultRequestCode("mediaInputButtonExistingVideoResult"))
            && resultCode == RESULT_OK) {

            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Uri videoUri = data.getData();

                // The thumbnail needs a file path, resolved through the media store; that lookup
                // may yield null.
                Bitmap imageBitmap = ThumbnailUtils.createVideoThumbnail(getRealPathFromURI(videoUri), MediaStore.Images.Thumbnails.MINI_KIND);

                showBitmapThumbnail(imageBitmap);

                updateMediaInputButtonModel(videoUri.toString());
            } else {
                mVideoPendingForPermission = data.getData();

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mModelService.getPermissionResultCode("videoWriteToDiskPermission"));
            }
        }

        // Google sign-in result
        if (requestCode == AODAuthenticationManager.RC_SIGN_IN) {
            // Handled whatever the resultCode; the authentication manager interprets the result.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            mModelService.getAuthenticationManager().handleGoogleSigninResult(result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the two permission requests made for pending photos and videos.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == mModelService.getPermissionResultCode("savePhotoToDisk")) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String contentAddress = AODMediaInputButton.savePhotoToDisk(this, mImagePendingForSavingToDisk);
                updateMediaInputButtonModel(contentAddress);
            } else {
                Toast.makeText(this, "The photo you toke is not saved due to permission limits", Toast.LENGTH_SHORT).show();
            }
            // Cleared whether or not permission was granted, so a denied photo is dropped.
            mImagePendingForSavingToDisk = null;
        }

        if (requestCode == mModelService.getPermissionResultCode("videoWriteToDiskPermission")) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mVideoPendingForPermission != null) {
                    Uri videoUri = mVideoPendingForPermission;

                    Bitmap imageBitmap = ThumbnailUtils.createVideoThumbnail(getRealPathFromURI(videoUri), MediaStore.Images.Thumbnails.MINI_KIND);

                    showBitmapThumbnail(imageBitmap);

                    updateMediaInputButtonModel(videoUri.toString());
                }
            } else {
                Toast.makeText(this, "The video you toke is not saved due to permission limits", Toast.LENGTH_SHORT).show();
            }
            // Cleared in both outcomes, like the pending photo.
            mVideoPendingForPermission = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Work order: root view, size listeners, style engine, then a relayout once styles are
        // updated.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;

            mRootView.onOrientationChanged();

            for (WeakReference<AODViewSizeChangeListener> listener : mViewSizeChangeListeners) {
                if (listener.get() != null) {
                    listener.get().onWindowSizeChanged();
                }
            }

            AODStyleEngine.onConfigurationChanged(mRootView);
            mRootView.requestLayout();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped so audio service lookups resolve through the application
        // context.
        super.attachBaseContext(AudioServiceActivityLeak.preventLeakOf(base));
    }

    private static class AudioServiceActivityLeak extends ContextWrapper {
        AudioServiceActivityLeak(Context base) {
            super(base);
        }

        public static ContextWrapper preventLeakOf(Context base) {
            return new AudioServiceActivityLeak(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only AUDIO_SERVICE is redirected; every other name goes to the wrapped context.
            return AUDIO_SERVICE.equals(name) ? getApplicationContext().getSystemService(name) : super.getSystemService(name);
        }
    }

    public void addCollectionDataKey(String key) {
        // The set ignores duplicate keys; each key's router entry is removed in onPause when the
        // activity finishes.
        mCollectionDataKeySet.add(key);
    }

    public void setNavigationViewID(int navigationViewID) {
        mNavigationViewID = navigationViewID;
    }

    public void sendResultBackToCaller(Intent dataIntent) {
        // Always reports RESULT_OK and closes this activity.
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    public void addViewSizeChangeListenerToList(AODViewSizeChangeListener listener) {
        // Stored weakly, so a listener that is collected simply stops being notified.
        mViewSizeChangeListeners.add(new WeakReference<>(listener));
    }

    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }

    public AODRootView getRootView() {
        return mRootView;
    }

    public void setMediaInputButtonThumbnailViewKey(String thumbnailViewKey) {
        mMediaInputButtonThumbnailViewKey = thumbnailViewKey;
    }

    public void setMediaInputButtonViewKey(String key) {
        mMediaInputButtonViewKey = key;
    }

    /**
     * dataKey is a JSON string whose "screenRevision" field is removed before sending; if it does
     * not parse, it is logged and sent unchanged. Offset -1 leaves out the offset parameter.
     * Example: {"id":"x","screenRevision":3} with offset 20 requests JSON_FILE_URL with dataKey
     * {"id":"x"} and offset 20, both URL-encoded.
     */
    public void fetchMoreData(String dataKey, int offset, WeakReference<View> caller) {

        try {
            JSONObject jo = new JSONObject(dataKey);
            jo.remove("screenRevision");
            dataKey = jo.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "removing screenRevision from data key failed");
        }

        Uri.Builder builder = Uri.parse(AODApplication.JSON_FILE_URL).buildUpon()
                .appendQueryParameter("dataKey", dataKey);
        if (offset != -1) {
            builder.appendQueryParameter("offset", Integer.toString(offset));
        }
        String url = builder.build().toString();

        Request<String> request;
        // With a caller view the response goes to an AODLoadMoreRequest for that view; otherwise
        // an AODActionDataRequest is built with this activity.
        if (caller != null) {
            request = new AODLoadMoreRequest(caller, offset, Request.Method.GET,
                                             url);
        } else {
            // default to a normal request with reserve dataKey in context
            request = new AODActionDataRequest(url, this);
        }

        // When an authentication manager exists the request is handed to signURLRequest instead of
        // being queued here.
        if (mModelService.getAuthenticationManager() != null) {
            mModelService.getAuthenticationManager().signURLRequest(this, request);
        } else {
            mModelService.addNetworkRequestToQueue(request, getApplicationContext());
        }
    }

    public void setCurFragmentInViewPager(AODRootFragmentForViewPager curFragmentInViewPager) {
        // Used by onBackPressed to find pushed child fragments.
        mCurFragmentInViewPager = curFragmentInViewPager;
    }

    public void setArticleGalleryLayoutViewKey(String articleGalleryLayoutViewKey) {
        mArticleGalleryLayoutViewKey = articleGalleryLayoutViewKey;
    }

    public void addToCleanUpStorage(AODActivityCleanUpImpl object) {
        // Stored weakly; receives onActivityPause and onActivityDestroy while still reachable.
        mCleanUpList.add(new WeakReference<>(object));
    }

    public void addOnActivityResumeListener(String name, AODActivityOnResumeListener listener) {
        // Replaces any listener already stored under the same name.
        mOnResumeListeners.put(name, new WeakReference<>(listener));
    }

    public void removeActivityResumeListener(String name) {
        mOnResumeListeners.remove(name);
    }

    public void setNavigationDrawer(String requestor) {
        // Does nothing without a drawer layout. The list is 250 dp wide, white, and placed at the
        // start edge.
        if (mDrawerLayout != null) {
            mDrawerList = new AODNavigationDrawerList(this, requestor);
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                    AODStyleEngine.dpToPixel(250), DrawerLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.START;
            mDrawerList.setLayoutParams(lp);
            mDrawerList.setBackgroundColor(Color.WHITE);
            mDrawerLayout.addView(mDrawerList);
        }
    }

    public void lockNavigationDrawer() {
        if (mDrawerLayout != null) {
            // Locked closed, so it cannot be swiped open.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void removeNavigationDrawer() {
        // After removal the drawer is locked so it cannot be swiped open empty.
        if (mDrawerLayout != null && mDrawerList != null) {
            mDrawerLayout.removeView(mDrawerList);
            mDrawerList = null;
            lockNavigationDrawer();
        }
    }

    public void createNavigationDrawerList(AODModel[] modelList) {
        // The first call builds collection data and an adapter on the drawer list; later calls
        // merge the models into the existing adapter's collection data.
        if (mDrawerList != null) {
            if (mDrawerList.getAdapter() == null) {
                AODCollectionData collectionData = new AODCollectionData(new WeakReference<>(mDrawerList), 0);

                collectionData.mergeData(modelList, true, false);

                AODListViewAdapter adapter = new AODListViewAdapter(collectionData, mDrawerList.getAODViewState());
                mDrawerList.setAdapter(adapter);
            } else {
                ((AODListViewAdapter)mDrawerList.getAdapter()).getCollectionData().mergeData(modelList, true, false);
            }
        }
    }

    public void setSelectedNavigationDrawerItem(int position) {
        // Ignored when there is no drawer list.
        if (mDrawerList != null) {
            mDrawerList.setSelectedItem(position);
        }
    }

    public boolean hasHamburgerMenu() {
        // Both parts must exist, which onBackPressed checks before touching the drawer.
        return mDrawerLayout != null && mDrawerList != null;
    }

    public void toggleHamburgerMenu() {
        // Expects hasHamburgerMenu() to be true; both drawer fields are used without checks.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    public void requestOrientation(int orientationMode) {
        setRequestedOrientation(orientationMode);
    }

    public void refreshContentRefreshableViews(View view, boolean showSpinner) {
        // Depth-first: a view is refreshed before its children, and a view can be both refreshable
        // and a container. A null view does nothing.
        if (view instanceof AODContentRefreshableView) {
            ((AODContentRefreshableView) view).refreshContent(showSpinner);
        }

        if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();

            for (int i = 0; i < count; i++) {
                View child = ((ViewGroup) view).getChildAt(i);

                refreshContentRefreshableViews(child, showSpinner);
            }
        }
    }

    /**
     * Protected factory so extending classes can return their own root view.
     */
    protected AODRootView createRootView(AODModel model, Context context) {
        final AODRootView rootView = new AODRootView(context);
        rootView.setModel(model);
        return rootView;
    }

    private String getRealPathFromURI(Uri contentUri) {
        // Looks up the file path from the media store DATA column. It returns null when the query
        // gives no cursor or no rows, and closes the cursor on every path.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    private void showBitmapThumbnail(Bitmap bitmap) {
        // Without a stored key or a matching view the bitmap is not shown.
        if (mMediaInputButtonThumbnailViewKey != null) {
            ImageView thumbnailView = (ImageView) mRootView.findViewWithTag(mMediaInputButtonThumbnailViewKey);
            if (thumbnailView != null) {
                thumbnailView.setImageBitmap(bitmap);
                if (thumbnailView instanceof AODImageView) {
                    ((AODImageView) thumbnailView).setIsContentResetDisabled(true);
                }
            }
        }
    }

    private void updateMediaInputButtonModel(String mediaAddress) {
        // Without a stored key or a matching button the media address is dropped.
        if (mMediaInputButtonViewKey != null) {
            AODMediaInputButton inputButton = (AODMediaInputButton)mRootView.findViewWithTag(mMediaInputButtonViewKey);
            if (inputButton != null)
                inputButton.updateModel(mediaAddress);
        }
    }

    private void cleanUpVideoOverlayPlaylistView() {
        if (mRootView != null) {
            // Does nothing before a root view is set.
            mRootView.cleanUpOverlayPlaylistView();
            Log.d("TEST", "cleanUpOverlayPlaylistView");
        }
    }

    @Override
    public void setCastVideoViewID(int id) {
        mCastVideoViewID = id;
    }

    @Override
    public int getCastVideoViewID() {
        return mCastVideoViewID;
    }

    @Override
    public void setCastConsumer(Object consumer) {
        mCastConsumer = consumer;
    }

    @Override
    public Object getCastConsumer() {
        return mCastConsumer;
    }

    @Override
    public Object getCastManager() {
        return mCastManager;
    }
}
