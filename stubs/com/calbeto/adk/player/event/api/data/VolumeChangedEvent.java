// Stand-in for the video player SDK's event: the volume changed.
package com.calbeto.adk.player.event.api.data;

public class VolumeChangedEvent {
    private final float volume;

    public VolumeChangedEvent(float volume) {
        this.volume = volume;
    }
}
