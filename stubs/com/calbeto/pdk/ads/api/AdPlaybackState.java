// Stand-in for the video player SDK's ad playback state.
package com.calbeto.pdk.ads.api;

public class AdPlaybackState {
}
