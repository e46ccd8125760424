// Stand-in for the video player SDK's access to a playback control.
package com.calbeto.pdk.player.control.api;

import android.widget.MediaController;

public interface HasMediaPlayerControl {
    MediaController.MediaPlayerControl asMediaPlayerControl();
}
