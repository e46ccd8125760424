// Stand-in for the video player SDK's event: a clip starts playing.
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

public class MediaStartEvent {
    private final Clip clip;

    public MediaStartEvent(Clip clip) {
        this.clip = clip;
    }

    public static Class<MediaStartEvent> getType() {
        return MediaStartEvent.class;
    }

    public Clip getClip() {
        return clip;
    }
}
