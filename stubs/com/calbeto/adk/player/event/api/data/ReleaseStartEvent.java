// Stand-in for the video player SDK's event: a release (its playlist) has loaded.
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

public class ReleaseStartEvent {
    private final Playlist playlist;

    public ReleaseStartEvent(Playlist playlist) {
        this.playlist = playlist;
    }

    public static Class<ReleaseStartEvent> getType() {
        return ReleaseStartEvent.class;
    }

    public Playlist getPlaylist() {
        return playlist;
    }
}
