// Stand-in for ExoPlayer v1's caption cue.
package com.google.android.exoplayer.text;

public class Cue {
}
