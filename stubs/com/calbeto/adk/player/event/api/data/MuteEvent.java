// Stand-in for the video player SDK's event: the player was muted or unmuted.
package com.calbeto.adk.player.event.api.data;

public class MuteEvent {
    private final boolean muted;

    public MuteEvent(boolean muted) {
        this.muted = muted;
    }
}
