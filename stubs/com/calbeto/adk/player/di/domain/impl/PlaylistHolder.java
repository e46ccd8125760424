// Stand-in for the video player SDK's holder of the current playlist.
package com.calbeto.adk.player.di.domain.impl;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

public interface PlaylistHolder {
    Playlist getPlaylist();
}
