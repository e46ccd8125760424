// Stand-in for the video player SDK's playback mode.
package com.calbeto.pdk.state.impl.android.mediaplayerControl;

public enum PlayerType {
    CONTENT, AD, STANDBY
}
