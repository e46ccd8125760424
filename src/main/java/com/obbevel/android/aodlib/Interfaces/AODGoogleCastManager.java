package com.obbevel.android.aodlib.Interfaces;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODCustomMediaController;

import org.json.JSONObject;

/**
 * Interface for ChromeCast functions.
 */
public interface AODGoogleCastManager {

    /**
     * On app context initialization.
     *
     * @param application  the current application object
     * @param applicationID the chrome cast receiver application ID
     */
    void initializeVideoCastManager(Application application, String applicationID);

    /**
     * On activity resume callback
     */
    Object onActivityResume(AODGoogleCastSupportActivity callerActivity);

    /**
     * Get video cast manager instance.
     *
     * @return the video cast manager
     */
    Object getGoogleCastManagerInstance(AODGoogleCastSupportActivity callerActivity);

    /**
     * On activity destroy callback
     */
    void onActivityDestroy(AODGoogleCastSupportActivity callerActivity);

    /**
     * On activity pause callback
     */
    void onActivityPause(AODGoogleCastSupportActivity callerActivity);

    /**
     * Presents media route button and media route chooser dialog
     *
     * @param context the current context
     * @return the media route button
     */
    View getMediaRouteButton(Context context);

    /**
     * Popup cast floating dialog before present video overlay layout.
     *
     * @param callerActivity   the caller activity
     * @param videoModel       the video aod model
     * @param castVideoViewID  the cast video view id
     * @param isRemotePlaying  is playing on remote device
     */
    void popUpCastFloatingDialogBeforePresentVideoOverlayLayout(AODGoogleCastSupportActivity callerActivity, AODModel videoModel, int castVideoViewID, boolean isRemotePlaying);

    /**
     * Popup cast floating dialog before swap video.
     *
     * @param callerActivity the caller activity
     * @param mediaInfo      Current Media Info
     * @param currentView    the current view
     * @param nextVideoData  Post parameters
     */
    void popUpCastFloatingDialogBeforeSwapVideo(AODGoogleCastSupportActivity callerActivity, View currentView, AODVideoProtocol.AODMediaInfo mediaInfo, JSONObject nextVideoData);

    /**
     * Sets chrome cast listener.
     */
    void setupCastListener(AODGoogleCastSupportActivity callerActivity);

    /**
     * Cast to remote display.
     *
     * @param callerActivity the caller activity
     * @param videoInfo      the video info
     */
    void castMediaToRemote(AODGoogleCastSupportActivity callerActivity, AODVideoProtocol.AODMediaInfo videoInfo);

    /**
     * Is casting boolean.
     *
     * @param callerActivity the caller activity
     * @return the boolean
     */
    boolean isCasting(AODGoogleCastSupportActivity callerActivity);

    /**
     * Gets casting device name.
     *
     * @param callerActivity the caller activity
     * @return the casting device name
     */
    String getCastingDeviceName(AODGoogleCastSupportActivity callerActivity);

    /**
     * Seek to on remote player.
     *
     * @param callerActivity the caller activity
     * @param msec           the msec
     */
    void seekToOnRemotePlayer(AODGoogleCastSupportActivity callerActivity, int msec);

    /**
     * Pause remote player.
     *
     * @param callerActivity the caller activity
     * @param controller     the controller
     */
    void pauseRemotePlayer(AODGoogleCastSupportActivity callerActivity, AODCustomMediaController controller);

    /**
     * Play remote player.
     *
     * @param callerActivity the caller activity
     * @param controller     the controller
     */
    void playRemotePlayer(AODGoogleCastSupportActivity callerActivity, AODCustomMediaController controller);

    /**
     * Is remote player playing.
     *
     * @param callerActivity the caller activity
     * @return the boolean
     */
    boolean isRemotePlayerPlaying(AODGoogleCastSupportActivity callerActivity);

    /**
     * Gets remote player duration.
     *
     * @param callerActivity the caller activity
     * @return the remote player duration
     */
    int getRemotePlayerDuration(AODGoogleCastSupportActivity callerActivity);

    /**
     * Gets remote player current position.
     *
     * @param callerActivity the caller activity
     * @return the remote player current position
     */
    int getRemotePlayerCurrentPosition(AODGoogleCastSupportActivity callerActivity);

    /**
     * Gets remote media url.
     *
     * @param callerActivity the caller activity
     * @return the remote media url
     */
    String getRemoteMediaURL(AODGoogleCastSupportActivity callerActivity);

}
