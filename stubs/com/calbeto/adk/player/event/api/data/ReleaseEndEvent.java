// Stand-in for the video player SDK's event: the release has ended.
package com.calbeto.adk.player.event.api.data;

public class ReleaseEndEvent {
    public static Class<ReleaseEndEvent> getType() {
        return ReleaseEndEvent.class;
    }
}
