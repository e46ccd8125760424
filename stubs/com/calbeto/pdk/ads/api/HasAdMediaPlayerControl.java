// Stand-in for the video player SDK's playback control of one ad renderer, known by its id.
package com.calbeto.pdk.ads.api;

import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

public interface HasAdMediaPlayerControl extends HasMediaPlayerControl {
    String getId();
}
