// Stand-in for the video player SDK's live stream state.
package com.calbeto.pdk.player.control.api;

public interface LiveMediaPlayerControl {
    boolean isLive();
}
