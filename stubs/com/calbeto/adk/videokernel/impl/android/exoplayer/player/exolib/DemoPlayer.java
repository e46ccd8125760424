// Stand-in for the video player SDK's ExoPlayer v1 wrapper: a renderer that draws nothing.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.exolib;

import android.view.Surface;

import com.google.android.exoplayer.text.Cue;

import java.util.List;

public class DemoPlayer {
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public void setSurface(Surface surface) {
    }

    public void blockingClearSurface() {
    }

    /**
     * This stub ignores the track choice, unlike the SDK's wrapper, which switches ExoPlayer's
     * track.
     */
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
    }
}
