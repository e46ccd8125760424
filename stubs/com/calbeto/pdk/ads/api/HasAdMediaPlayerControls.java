// Stand-in for the video player SDK's set of ad playback controls.
package com.calbeto.pdk.ads.api;

import java.util.List;

public interface HasAdMediaPlayerControls {
    List<HasAdMediaPlayerControl> getMediaPlayerControls();
}
