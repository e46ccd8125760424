// Stand-in for the video player SDK's event: the player was muted or unmuted.
package com.calbeto.adk.player.event.api.data;

public class MuteEvent {
    public MuteEvent(boolean muted) {
    }
}
