/*
 * Answers every MediaController.MediaPlayerControl call while nothing is playing, without touching
 * any player. Start becomes an overlay button event, and pause and seekTo are reported as
 * PlayerException events through the exception listener. The query methods return -1 or false to
 * signal that there is no media. The proxy selects this control at construction, in standby mode,
 * and for ads that have no registered control.
 */
package com.calbeto.pdk.state.impl.android.mediaplayerControl;

import android.annotation.TargetApi;
import android.widget.MediaController;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.OverlayButtonValue;
import com.calbeto.util.log.debug.Debug;

import javax.inject.Inject;

public class StandbyMediaPlayerControl implements MediaController.MediaPlayerControl, HasMediaPlayerControl {

    private final HasPlayerExceptionListener hasPlayerExceptionListener;
    private final HasOverlayButtonValueChangeHandler changeHandler;

    @Inject
    public StandbyMediaPlayerControl(HasPlayerExceptionListener hasPlayerExceptionListener, HasOverlayButtonValueChangeHandler changeHandler) {
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        this.changeHandler = changeHandler;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return this;
    }

    @Override
    public void start() {
        // Starting in standby fires a new OverlayButtonValue on the overlay handler instead of
        // playing anything.
        changeHandler
                .getOverlayButtonValueChangeHandler()
                .fireEvent(new ValueChangeEvent<OverlayButtonValue>(new OverlayButtonValue()));
    }

    @Override
    public void pause() {
        hasPlayerExceptionListener
                .fireEvent(
                        new ValueChangeEvent<PlayerException>(
                                new PlayerException(
                                        "pause() called in Standby Mode", 0, 0)));
    }

    @Override
    public int getDuration() {
        // -1 signals that no duration is known, so callers must not treat it as a length.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        Debug.get().debug("StandbyMediaPlayerControl, getCurrentPosition: -1");
        return -1;
    }

    @Override
    public void seekTo(int pos) {
        // Reached when an ad mode has no registered control, because the proxy caches standby
        // seeks instead of delegating them here.
        hasPlayerExceptionListener
                .fireEvent(
                        new ValueChangeEvent<PlayerException>(
                                new PlayerException(
                                        "seekTo() called in Standby Mode", 0, 0)));
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return -1;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        // Reports true even though seekTo here only raises an error event.
        return true;
    }

    @Override
    @TargetApi(18)
    public int getAudioSessionId() {
        return 0;
    }

}
