// Stand-in for the video player SDK's mute state change.
package com.calbeto.adk.player.event.dispatcher.api.data;

public class VolumeStateChange {
    public enum VolumeState {
        MUTE, UNMUTE
    }

    public VolumeStateChange(VolumeState volumeState) {
    }
}
