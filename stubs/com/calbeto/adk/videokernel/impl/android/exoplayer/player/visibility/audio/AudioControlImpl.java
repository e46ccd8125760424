// Stand-in for the video player SDK's audio control: the stand-in player plays no sound, so nothing is muted.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio;

import android.content.Context;

public class AudioControlImpl implements AudioControl {
    public AudioControlImpl(Context context) {
    }

    @Override
    public void unmute() {
    }

    @Override
    public void mute() {
    }
}
