// Stand-in for the video player SDK's cache of a seek asked for before playback is ready.
package com.calbeto.pdk.state.impl.android.mediaplayerControl.seekCache;

public class PreloadSeekCache {
    private int seekLocation;

    public void setSeekLocation(int seekLocation) {
        this.seekLocation = seekLocation;
    }
}
