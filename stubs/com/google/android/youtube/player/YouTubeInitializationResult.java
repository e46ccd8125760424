// Stand-in for the YouTube player API's initialization error codes. The stand-in player does not fail to
// initialize, so it names none.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
