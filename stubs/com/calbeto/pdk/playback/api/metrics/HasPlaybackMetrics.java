// Stand-in for the video player SDK's access to playback metrics.
package com.calbeto.pdk.playback.api.metrics;

public interface HasPlaybackMetrics {
    PlaybackMetrics getPlaybackMetrics();
}
