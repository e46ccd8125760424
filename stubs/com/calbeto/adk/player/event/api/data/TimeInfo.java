// Stand-in for the video player SDK's playback time info: position (ms) and percent complete over the release.
package com.calbeto.adk.player.event.api.data;

public class TimeInfo {
    private final long currentTimeAggregate;
    private final int percentCompleteAggregate;

    public TimeInfo(long currentTimeAggregate, int percentCompleteAggregate) {
        this.currentTimeAggregate = currentTimeAggregate;
        this.percentCompleteAggregate = percentCompleteAggregate;
    }

    public long getCurrentTimeAggregate() {
        return currentTimeAggregate;
    }

    public int getPercentCompleteAggregate() {
        return percentCompleteAggregate;
    }
}
