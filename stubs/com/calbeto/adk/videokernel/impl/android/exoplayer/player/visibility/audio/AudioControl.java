// Stand-in for the video player SDK's audio control of a player view.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio;

public interface AudioControl {
    void unmute();

    void mute();
}
