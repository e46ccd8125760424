/*
 * Adapts the cast companion library's VideoCastManager to the app's AODGoogleCastManager
 * interface. initializeVideoCastManager has to run first, so that VideoCastManager.getInstance can
 * return the shared manager. onActivityResume then registers the activity's cast consumer and
 * raises the UI counter, and onActivityPause undoes both. setupCastListener installs a consumer
 * that, on connection, sends the activity's current video to the receiver through
 * castMediaToRemote, and clears the view's casted flag when the connection drops. Playback
 * controls, queries and dialogs read the manager back from the activity on each call. They do
 * nothing, or return null, 0, false or "TV", when it is not a VideoCastManager or when a
 * connection exception is thrown.
 */
package com.obbevel.android.aod_support_google_cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODCustomMediaController;

import java.util.Locale;

import org.json.JSONObject;

public class AODCastManager implements AODGoogleCastManager{

    public static AODCastManager mInstance = null;
    private static final String LOG_TAG = AODCastManager.class.getSimpleName();

    private AODCastManager(){ }

    /**
     * Lazily creates the instance without locking; the class has no instance fields, so every
     * instance behaves the same.
     */
    public static AODCastManager getInstance() {
        if(mInstance == null){
            mInstance = new AODCastManager();
        }
        return mInstance;
    }

    @Override
    public void initializeVideoCastManager(Application application, String castkeyCodeFromJSONConfiguration){

        // Every option is fixed here except the key taken from the JSON configuration; the launch
        // locale is the device default, captured once at this call.
        CastConfiguration options = new CastConfiguration.Builder(castkeyCodeFromJSONConfiguration)
                .enableAutoReconnect()
                .enableCaptionManagement()
                .enableDebug()
                .enableLockScreen()
                .enableNotification()
                .enableWifiReconnection()
                .setCastControllerImmersive(true)
                .setLaunchOptions(false, Locale.getDefault())
                .setNextPrevVisibilityPolicy(2)
                .addNotificationAction(5, false)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .setForwardStep(10)
                .build();
        // The getInstance calls in the methods below depend on this initialization having already
        // run.
        VideoCastManager.initialize(application, options);
    }

    @Override
    public Object getGoogleCastManagerInstance(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        // The parameter is unused; the other methods do not call this and instead read the manager
        // back through the activity's getCastManager.
        return VideoCastManager.getInstance();
    }

    @Override
    public VideoCastManager onActivityResume(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        // The null check guards the case where the library has no manager; the method then returns
        // null and registers nothing.
        VideoCastManager videoCastManager = VideoCastManager.getInstance();
        if (videoCastManager != null) {
            Object castConsumerObj = aodGoogleCastSupportActivity.getCastConsumer();
            // The consumer is registered, and the UI counter incremented, only for a
            // VideoCastConsumerImpl such as the one setupCastListener creates, which keeps
            // increments paired with the decrements in onActivityPause.
            if(castConsumerObj instanceof VideoCastConsumerImpl) {
                videoCastManager.addVideoCastConsumer((VideoCastConsumerImpl) castConsumerObj);
                videoCastManager.incrementUiCounter();
            }
        }
        return videoCastManager;
    }

    @Override
    public void onActivityPause(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        Object mCastMgrObj = aodGoogleCastSupportActivity.getCastManager();
        Object castConsumerObj = aodGoogleCastSupportActivity.getCastConsumer();
        // Both type checks must pass, so removal and decrement happen only for the kind of
        // consumer and manager that resume could have added.
        if(mCastMgrObj instanceof VideoCastManager && castConsumerObj instanceof VideoCastConsumerImpl) {
            ((VideoCastManager)mCastMgrObj).removeVideoCastConsumer((VideoCastConsumerImpl) castConsumerObj);
            ((VideoCastManager)mCastMgrObj).decrementUiCounter();
        }
    }

    @Override
    public void onActivityDestroy(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {

        Object mCastMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if(mCastMgrObj instanceof VideoCastManager){
            // Only drops the activity's reference to the consumer; removing it from the manager is
            // left to onActivityPause.
            aodGoogleCastSupportActivity.setCastConsumer(null);
        }

    }

    @Override
    public void setupCastListener(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {

        // The callbacks below call findViewById on the activity, so any other implementation is
        // rejected with a log and no listener is installed.
        if (!(aodGoogleCastSupportActivity instanceof Activity)){
            Log.e(LOG_TAG, "setupCastListener's parameter must be an instance of Activity");
            return;
        }
        aodGoogleCastSupportActivity.setCastConsumer(new VideoCastConsumerImpl() {

            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                Log.d(LOG_TAG, "onApplicationLaunched() is reached");
                // The view is looked up again on each event by the ID the activity reports, so a
                // video view replaced after setup is still found.
                View videoView = ((Activity)aodGoogleCastSupportActivity).findViewById(aodGoogleCastSupportActivity.getCastVideoViewID());
                if(videoView instanceof AODVideoProtocol){
                    AODVideoProtocol.AODMediaInfo mediaInfo = ((AODVideoProtocol) videoView).getMediaInfo();
                    if (mediaInfo != null) {
                        // Hands the local playback state to the receiver and then marks the view
                        // as casted; the view is not marked when it reports no media info.
                        castMediaToRemote(aodGoogleCastSupportActivity,mediaInfo);
                        ((AODVideoProtocol) videoView).setVideoCasted(true, true);
                    }
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Log.d(LOG_TAG, "onApplicationDisconnected() is reached with errorCode: " + errorCode);

                // The disconnect callbacks only reset the view's casted flag; the remote session
                // itself is left to the library.
                View videoView = ((Activity)aodGoogleCastSupportActivity).findViewById(aodGoogleCastSupportActivity.getCastVideoViewID());
                if(videoView instanceof AODVideoProtocol){
                    ((AODVideoProtocol) videoView).setVideoCasted(false, true);
                }
            }

            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "onDisconnected() is reached");

                View videoView = ((Activity)aodGoogleCastSupportActivity).findViewById(aodGoogleCastSupportActivity.getCastVideoViewID());
                if(videoView instanceof AODVideoProtocol){
                    ((AODVideoProtocol) videoView).setVideoCasted(false, true);
                }

            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnectivityRecovered() {
            }
        });
    }

    @Override
    public void castMediaToRemote(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, final AODVideoProtocol.AODMediaInfo mediaInfo){

        MediaMetadata metaData = new MediaMetadata();
        // Only the title and subtitle are sent as metadata.
        metaData.putString(MediaMetadata.KEY_TITLE, mediaInfo.getMediaTitle());
        metaData.putString(MediaMetadata.KEY_SUBTITLE, mediaInfo.getMediaDescription());

        // The URL, content type and duration are copied from the local media info.
        MediaInfo media = new MediaInfo.Builder(mediaInfo.getVideoUrl())
                .setContentType(mediaInfo.getContentType())
                .setStreamDuration(mediaInfo.getDuration())
                .setStreamType(0)
                .setMetadata(metaData)
                .build();

        // Does nothing when the activity's manager is not a VideoCastManager; connection
        // exceptions only print a stack trace and the method returns normally.
        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if (castMgrObj instanceof VideoCastManager) {
            try {
                ((VideoCastManager) castMgrObj).loadMedia(media, mediaInfo.isAutoPlay(), mediaInfo.getCurrentPosition(), null);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean isCasting(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity){
        // Short-circuit evaluation stops the cast from running when the manager is of another
        // type; the same getter is called twice.
        return (aodGoogleCastSupportActivity.getCastManager() instanceof VideoCastManager &&  ((VideoCastManager)aodGoogleCastSupportActivity.getCastManager()).isConnected());
    }


    @Override
    public String getRemoteMediaURL(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if (castMgrObj instanceof VideoCastManager){
            try {
                // Returns the URL the receiver is playing, or falls through to null when the
                // connection is missing or transient.
                return ((VideoCastManager) castMgrObj).getRemoteMediaUrl();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void playRemotePlayer(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, final AODCustomMediaController mediaController){

        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if (castMgrObj instanceof VideoCastManager) {
            try {
                ((VideoCastManager) castMgrObj).play(null, new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        mediaController.togglePlayPauseButtonIcon();
                    }
                });
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pauseRemotePlayer(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, final AODCustomMediaController mediaController){

        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if (castMgrObj instanceof VideoCastManager) {
            try {
                ((VideoCastManager) castMgrObj).pause(null, new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        mediaController.togglePlayPauseButtonIcon();
                    }
                });
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean isRemotePlayerPlaying(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity){
        // Stays false when not casting, for a non-VideoCastManager, or when the status query
        // throws.
        boolean isRemotePlaying = false;

        try {
            if(isCasting(aodGoogleCastSupportActivity)){
                Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();
                // isCasting already checks the type; this repeat check is what makes the cast
                // below compile without risk.
                if(castMgrObj instanceof VideoCastManager){
                    if (((VideoCastManager) castMgrObj).isRemoteMediaPlaying()){
                        isRemotePlaying = true;
                    }
                }
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            e.printStackTrace();
        }

        return isRemotePlaying;
    }


    @Override
    public void seekToOnRemotePlayer(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, int position) {
        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if (castMgrObj instanceof VideoCastManager) {
            // Sends the seek without any isCasting check; a missing connection surfaces as a
            // caught and printed exception.
            try {
                ((VideoCastManager) castMgrObj).seek(position);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getRemotePlayerCurrentPosition(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if(isCasting(aodGoogleCastSupportActivity) && castMgrObj instanceof VideoCastManager){
            try {
                // The library returns a long, which this cast narrows to int by keeping only its
                // low 32 bits.
                return (int)((VideoCastManager) castMgrObj).getCurrentMediaPosition();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int getRemotePlayerDuration(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {
        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();

        if(isCasting(aodGoogleCastSupportActivity) && castMgrObj instanceof VideoCastManager){
            try {
                // Narrowed to int the same way as the current position; 0 is returned when not
                // casting or when the query fails.
                return (int)((VideoCastManager) castMgrObj).getMediaDuration();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void popUpCastFloatingDialogBeforeSwapVideo(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, final View videoView, final AODVideoProtocol.AODMediaInfo mediaInfo, final JSONObject aodInfoForSwapVideo){

        // The cast to Activity requires the caller to be an Activity; any other implementation
        // throws ClassCastException here.
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)aodGoogleCastSupportActivity);
        builder.setTitle("Casting to TV");
        builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Play Now" passes the new media and swap info to the view; no cast call is made
                // here.
                if(videoView instanceof AODVideoProtocol) {
                    ((AODVideoProtocol) videoView).setVideoUrlViaAODVideoProtocol(mediaInfo, aodInfoForSwapVideo);
                }
            }
        });
        builder.setNegativeButton("Stop Casting", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(aodGoogleCastSupportActivity.getCastManager() instanceof VideoCastManager) {
                    ((VideoCastManager) aodGoogleCastSupportActivity.getCastManager()).disconnect();
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public void popUpCastFloatingDialogBeforePresentVideoOverlayLayout(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity, final AODModel overlayModel, final int layoutResId, final boolean isFirstTimeLayout){

        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) aodGoogleCastSupportActivity);
        builder.setTitle("Casting to TV");
        builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Play Now" only adds the overlay for an AODActivity with a root view; otherwise
                // the click has no effect beyond the dialog closing.
                if(aodGoogleCastSupportActivity instanceof AODActivity && ((AODActivity) aodGoogleCastSupportActivity).getRootView() != null) {
                    ((AODActivity) aodGoogleCastSupportActivity).getRootView().addVideoPlaylistOverlayViewHelper(overlayModel,layoutResId,isFirstTimeLayout);
                }
            }
        });
        builder.setNegativeButton("Stop Casting", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(aodGoogleCastSupportActivity.getCastManager() instanceof VideoCastManager) {
                    ((VideoCastManager) aodGoogleCastSupportActivity.getCastManager()).disconnect();
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public View getMediaRouteButton(final Context context) {

        // A button is always returned; a route selector is set only when the context is an
        // AODActivity whose manager is a VideoCastManager.
        AODMediaRouteButton mediaRouteButton = new AODMediaRouteButton(context);

        if(context instanceof AODActivity && ((AODActivity)context).getCastManager() instanceof VideoCastManager){
            mediaRouteButton.setRouteSelector(((VideoCastManager)((AODActivity)context).getCastManager()).getMediaRouteSelector());
        }

        return mediaRouteButton;
    }

    @Override
    public String getCastingDeviceName(final AODGoogleCastSupportActivity aodGoogleCastSupportActivity) {

        Object castMgrObj = aodGoogleCastSupportActivity.getCastManager();
        // The fallback label is used whenever the activity is not connected to a device.
        String googleCastingDeviceLabel = "TV";

        if(isCasting(aodGoogleCastSupportActivity) && castMgrObj instanceof VideoCastManager){
            googleCastingDeviceLabel = ((VideoCastManager) castMgrObj).getDeviceName();
        }

        return googleCastingDeviceLabel;

    }

}
