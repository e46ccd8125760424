/*
 * Routes every MediaController.MediaPlayerControl call and text-track call to the control and
 * track source that switchPlayerType last selected. That is the chaptered content control, an ad
 * control looked up by the id from setAdMediaControllerId, or the standby control. Ad controls and
 * ad text tracks are indexed by id once in the constructor, and the id must be set before
 * switchPlayerType(AD) to take effect. Start, pause and accepted seeks also fire a
 * CustomerMediaControllerRequest to the handlers from getCustomerMediaControllerRequestHandler
 * before delegating. Live status always comes from the live control, and seeks made in standby go
 * to the preload seek cache instead of a control.
 */
package com.calbeto.pdk.state.impl.android.mediaplayerControl;

import android.annotation.TargetApi;
import android.widget.MediaController;

import com.calbeto.adk.texttracks.api.HasTextTracks;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.HasAdHasTextTracks;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControl;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControls;
import com.calbeto.pdk.ads.api.HasAdTextTracks;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.playback.api.metrics.PlaybackMetrics;
import com.calbeto.pdk.player.control.api.HasLiveMediaPlayerControl;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.impl.android.mediaplayerControl.seekCache.PreloadSeekCache;
import com.calbeto.util.log.debug.Debug;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class MediaPlayerControlProxyAndroidImpl implements MediaPlayerControlProxy,
        HasMediaPlayerControl,
        MediaController.MediaPlayerControl,
        HasPlaybackMetrics,
        PlaybackMetrics, HasTextTracks {

    /**
     * Text track source used in standby and for ads without their own tracks; it reports an empty
     * list and ignores any selection.
     */
    private static class HasTextTracksStandbyImpl implements HasTextTracks {
        @Override
        public TextTrack[] getTextTracks() {
            return new TextTrack[0];
        }

        @Override
        public void setTextTrackByIndex(int index) {

        }
    }

    /**
     * This stays null until switchPlayerType is first called. seekTo treats null as standby, the
     * initial mode.
     */
    private PlayerType playerType;
    private final HasMediaPlayerControl standbyMediaPlayerControl;
    private final HasMediaPlayerControl chapteredMediaPlayerControl;
    private final HasTextTracks hasTextTracksVideoImplementation;
    private final HasLiveMediaPlayerControl videoKernelLiveMediaPlayerControl;
    /**
     * Keyed by getId(); in the constructor loop, a later control with a duplicate id replaces the
     * earlier one.
     */
    private final Map<String, HasAdMediaPlayerControl> adMediaPlayerControls = new HashMap<String, HasAdMediaPlayerControl>();
    private final Map<String, HasAdTextTracks> adTextTracks = new HashMap<String, HasAdTextTracks>();
    /**
     * Read only when switchPlayerType(AD) runs, so changing it afterwards does not move an ad
     * control that is already selected.
     */
    private String adMediaControllerId;
    private final HasValueChangeHandlers<CustomerMediaControllerRequest> customerMediaControllerRequestHandler = new HasValueChangeHandlersTrait<CustomerMediaControllerRequest>();
    private final HasTextTracks hasTextTracksStandBy = new HasTextTracksStandbyImpl();
    private HasTextTracks currentHasTextTracks = hasTextTracksStandBy;
    private final PreloadSeekCache seekRequestCache;
    /**
     * Starts as the standby control, which matches playerType being null; seekTo also treats null
     * as standby.
     */
    private HasMediaPlayerControl currentMediaPlayerControl;

    @Inject
    public MediaPlayerControlProxyAndroidImpl(
            @Named("standbyMediaPlayerControl") HasMediaPlayerControl standbyMediaPlayerControl,
            @Named("chapteredMediaPlayerControl") HasMediaPlayerControl chapteredMediaPlayerControl,
            @Named("videoKernelLiveMediaPlayerControl") HasLiveMediaPlayerControl videoKernelLiveMediaPlayerControl,
            @Named("hasTextTracksVideoImplementation") HasTextTracks hasTextTracksVideoImplementation,
            HasAdMediaPlayerControls hasAdMediaPlayerControls,
            HasAdHasTextTracks hasAdHasTextTracks, PreloadSeekCache seekRequestCache) {
        this.standbyMediaPlayerControl = standbyMediaPlayerControl;
        this.chapteredMediaPlayerControl = chapteredMediaPlayerControl;
        this.videoKernelLiveMediaPlayerControl = videoKernelLiveMediaPlayerControl;
        this.hasTextTracksVideoImplementation = hasTextTracksVideoImplementation;

        this.seekRequestCache = seekRequestCache;

        for (HasAdMediaPlayerControl hasAdMediaPlayerControl : hasAdMediaPlayerControls.getMediaPlayerControls()) {
            String id = hasAdMediaPlayerControl.getId();
            adMediaPlayerControls.put(id, hasAdMediaPlayerControl);
        }
        for (HasAdTextTracks hasAdTextTracks : hasAdHasTextTracks.getTextTracks()) {
            String id = hasAdTextTracks.getId();
            adTextTracks.put(id, hasAdTextTracks);
        }
        // Text tracks also start on the standby source, so a freshly built proxy behaves as
        // standby for every call.
        currentMediaPlayerControl = standbyMediaPlayerControl; //Start in standby mode
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        // Returns the proxy itself, so callers holding the result still go through the routing
        // after later switches.
        return this;
    }

    @Override
    public void start() {
        customerMediaControllerRequestHandler
                .fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(
                        new CustomerMediaControllerRequest(
                                CustomerMediaControllerRequest.Type.START)));
        // The request event fires first, so handlers see the start before the selected control
        // acts on it; a handler that throws here stops the delegation, unlike in seekTo.
        currentMediaPlayerControl.asMediaPlayerControl().start();
    }

    @Override
    public void pause() {
        customerMediaControllerRequestHandler
                .fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(
                        new CustomerMediaControllerRequest(
                                CustomerMediaControllerRequest.Type.PAUSE)));
        currentMediaPlayerControl.asMediaPlayerControl().pause();
    }

    @Override
    public int getDuration() {
        return currentMediaPlayerControl.asMediaPlayerControl().getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return currentMediaPlayerControl.asMediaPlayerControl().getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        //Live streams can only be seeked back to the start
        if (!isLive() || pos == 0) {
            // Before any player type is chosen, or in standby, the position is only cached, and
            // neither the event handlers nor the control see it.
            if(playerType == null || playerType.equals(PlayerType.STANDBY)){
                seekRequestCache.setSeekLocation(pos);
            } else {
                // Handler exceptions are logged and swallowed so that the seek still reaches the
                // current control.
                try {
                    customerMediaControllerRequestHandler
                            .fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(
                                    new CustomerMediaControllerRequest(
                                            new CustomerMediaControllerRequest.SeekInfo(pos))));
                } catch (Exception e){
                    Debug.get().info(String.format("MediaPlayerControlProxyAndroidImpl got exception while processing seek request: %s -  message: %s", e.getClass().getSimpleName(), e.getMessage()));
                }
                currentMediaPlayerControl.asMediaPlayerControl().seekTo(pos);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return currentMediaPlayerControl.asMediaPlayerControl().isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return currentMediaPlayerControl.asMediaPlayerControl().getBufferPercentage();

    }

    @Override
    public boolean canPause() {
        return currentMediaPlayerControl.asMediaPlayerControl().canPause();

    }

    @Override
    public boolean canSeekBackward() {
        return currentMediaPlayerControl.asMediaPlayerControl().canSeekBackward();

    }

    @Override
    public boolean canSeekForward() {
        return currentMediaPlayerControl.asMediaPlayerControl().canSeekForward();

    }

    @Override
    public boolean isLive() {
        // Asks the live control even while an ad or standby is selected, so the live check in
        // seekTo does not change with the selected mode.
        return videoKernelLiveMediaPlayerControl.asLiveMediaPlayerControl().isLive();
    }

    @Override
    @TargetApi(18)
    public int getAudioSessionId() {
        // Always 0, whatever control is selected; the delegates are not asked for a session id.
        return 0;
    }


    @Override
    public void switchPlayerType(PlayerType playerType) {
        // A null type is stored and then throws NullPointerException at the switch; a value not
        // covered by a case leaves both selections unchanged.
        this.playerType = playerType;
        switch (this.playerType) {
            case CONTENT:
                currentMediaPlayerControl = chapteredMediaPlayerControl;
                currentHasTextTracks = hasTextTracksVideoImplementation;
                break;
            case AD:
                // The control and the text tracks are looked up separately. An id with a control
                // but no tracks yields that ad control plus the empty standby tracks, and a
                // missing or null id falls back to standby for both.
                if (adMediaControllerId != null
                        && adMediaPlayerControls.containsKey(adMediaControllerId)) {
                    currentMediaPlayerControl = adMediaPlayerControls.get(adMediaControllerId);
                } else {
                    currentMediaPlayerControl = standbyMediaPlayerControl;
                }
                if (adMediaControllerId != null
                        && adTextTracks.containsKey(adMediaControllerId)) {
                    currentHasTextTracks = adTextTracks.get(adMediaControllerId);
                } else {
                    currentHasTextTracks = hasTextTracksStandBy;
                }
                break;
            case STANDBY:
                currentMediaPlayerControl = standbyMediaPlayerControl;
                currentHasTextTracks = hasTextTracksStandBy;
                break;
        }
    }

    @Override
    public void setAdMediaControllerId(String id) {
        adMediaControllerId = id;
    }

    @Override
    public HasValueChangeHandlers<CustomerMediaControllerRequest> getCustomerMediaControllerRequestHandler() {
        return customerMediaControllerRequestHandler;
    }

    /**
     * Null until switchPlayerType is first called.
     */
    public PlayerType getPlayerType() {
        return playerType;
    }

    public HasMediaPlayerControl getCurrentMediaPlayerControl() {
        return currentMediaPlayerControl;
    }

    @Override
    public PlaybackMetrics getPlaybackMetrics() {
        return this;
    }

    @Override
    public TextTrack[] getTextTracks() {
        // Follows the last switchPlayerType call: empty before any switch, then the content, ad or
        // standby tracks.
        return currentHasTextTracks.getTextTracks();
    }

    @Override
    public void setTextTrackByIndex(int index) {
        currentHasTextTracks.setTextTrackByIndex(index);
    }
}
