// Stand-in for the video player SDK's playback metrics.
package com.calbeto.pdk.playback.api.metrics;

public interface PlaybackMetrics {
    boolean isLive();
}
