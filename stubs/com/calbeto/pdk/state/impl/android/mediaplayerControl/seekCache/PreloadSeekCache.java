// Stand-in for the video player SDK's cache of a seek asked for before playback is ready.
package com.calbeto.pdk.state.impl.android.mediaplayerControl.seekCache;

public class PreloadSeekCache {
    public void setSeekLocation(int seekLocation) {
    }
}
