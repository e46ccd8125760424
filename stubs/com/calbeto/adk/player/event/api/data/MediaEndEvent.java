// Stand-in for the video player SDK's event: the playing clip has ended.
package com.calbeto.adk.player.event.api.data;

public class MediaEndEvent {
    public static Class<MediaEndEvent> getType() {
        return MediaEndEvent.class;
    }
}
