// Stand-in for ExoPlayer v1's SubtitleLayout: a view that would draw caption cues; it draws nothing.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.view.View;

import java.util.List;

public class SubtitleLayout extends View {
    public SubtitleLayout(Context context) {
        super(context);
    }

    /**
     * Drops the cues in this stub, unlike ExoPlayer's SubtitleLayout, which keeps them and draws
     * them.
     */
    public void setCues(List<Cue> cues) {
    }
}
