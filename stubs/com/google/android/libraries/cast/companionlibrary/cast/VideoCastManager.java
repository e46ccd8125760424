// Stand-in for the Cast Companion Library's VideoCastManager: no route discovery and no receiver. A session
// starts when a device is selected (onDeviceSelected, the library's own entry once a route is chosen in the cast
// button's chooser), and the remote media keeps its position from loadMedia, play, pause and seek on the system
// clock.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final List<VideoCastConsumerImpl> mConsumers = new ArrayList<>();
    private final MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector();
    private CastDevice mDevice;
    private int mSessionCount;
    private MediaInfo mMedia;
    private boolean mPlaying;
    private long mPosition;     // position at mPositionTime
    private long mPositionTime; // SystemClock.elapsedRealtime() when mPosition was taken

    private VideoCastManager() {
    }

    /**
     * Each call (one per application start) makes a manager with no session.
     */
    public static VideoCastManager initialize(Context context, CastConfiguration configuration) {
        sInstance = new VideoCastManager();
        return sInstance;
    }

    /**
     * Null until initialize has run.
     */
    public static VideoCastManager getInstance() {
        return sInstance;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null && !mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    // The library runs route discovery while some UI is visible; there is no discovery here.
    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    /**
     * Connects to the device and launches the receiver application on it, then tells the consumers.
     * A session already open is closed first; null only closes it.
     */
    public void onDeviceSelected(CastDevice device) {
        disconnect();
        if (device == null) {
            return;
        }
        mDevice = device;
        mSessionCount++;
        for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers)) {
            consumer.onApplicationConnected(new ApplicationMetadata(), "session-" + mSessionCount, true);
        }
    }

    public boolean isConnected() {
        return mDevice != null;
    }

    public String getDeviceName() {
        return mDevice == null ? null : mDevice.getFriendlyName();
    }

    /**
     * Ends the session and the media on it, then tells the consumers; does nothing when not connected.
     */
    public void disconnect() {
        if (mDevice == null) {
            return;
        }
        mDevice = null;
        mMedia = null;
        mPlaying = false;
        for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers)) {
            consumer.onDisconnected();
        }
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mMedia = media;
        mPlaying = autoPlay;
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
    }

    public void play(JSONObject customData, ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        setPlaying(true, callback);
    }

    public void pause(JSONObject customData, ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        setPlaying(false, callback);
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mMedia != null) {
            mPosition = position;
            mPositionTime = SystemClock.elapsedRealtime();
        }
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mMedia == null || !mPlaying) {
            return false;
        }
        // Media that has played to its end is no longer playing.
        long duration = mMedia.getStreamDuration();
        return duration <= 0 || position() < duration;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return position();
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMedia == null ? 0 : mMedia.getStreamDuration();
    }

    public String getRemoteMediaUrl() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMedia == null ? null : mMedia.getContentId();
    }

    // Without loaded media the receiver has nothing to play or pause, and the result says so.
    private void setPlaying(boolean playing, ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback)
            throws NoConnectionException {
        checkConnectivity();
        final Status status;
        if (mMedia != null) {
            mPosition = position();
            mPositionTime = SystemClock.elapsedRealtime();
            mPlaying = playing;
            status = Status.RESULT_SUCCESS;
        } else {
            status = new Status(CommonStatusCodes.ERROR);
        }
        if (callback != null) {
            callback.onResult(() -> status);
        }
    }

    // Playing media advances with the clock up to its duration, when that is known.
    private long position() {
        if (mMedia == null) {
            return 0;
        }
        long position = mPosition + (mPlaying ? SystemClock.elapsedRealtime() - mPositionTime : 0);
        long duration = mMedia.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (mDevice == null) {
            throw new NoConnectionException();
        }
    }
}
