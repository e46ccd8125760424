// Stand-in for the video player SDK's event: the volume changed.
package com.calbeto.adk.player.event.api.data;

public class VolumeChangedEvent {
    public VolumeChangedEvent(float volume) {
    }
}
