// Stand-in for the video player SDK's access to the live stream state.
package com.calbeto.pdk.player.control.api;

public interface HasLiveMediaPlayerControl {
    LiveMediaPlayerControl asLiveMediaPlayerControl();
}
