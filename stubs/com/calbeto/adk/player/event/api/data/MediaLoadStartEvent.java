// Stand-in for the video player SDK's event: a clip starts loading.
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

public class MediaLoadStartEvent {
    private final Clip clip;

    public MediaLoadStartEvent(Clip clip) {
        this.clip = clip;
    }

    public static Class<MediaLoadStartEvent> getType() {
        return MediaLoadStartEvent.class;
    }

    public Clip getClip() {
        return clip;
    }
}
