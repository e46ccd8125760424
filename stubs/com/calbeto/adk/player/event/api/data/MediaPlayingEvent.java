// Stand-in for the video player SDK's event: sent periodically while a clip plays, with its time info.
package com.calbeto.adk.player.event.api.data;

public class MediaPlayingEvent {
    private final TimeInfo timeInfo;

    public MediaPlayingEvent(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public static Class<MediaPlayingEvent> getType() {
        return MediaPlayingEvent.class;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }
}
