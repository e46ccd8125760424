/*
 * Shows caption cues from the player in a subtitle layout and controls which text track is
 * selected and whether the layout is visible. Track and visibility changes are posted to the
 * container view's message queue, so they run on the thread that owns the views. The index -1
 * means no text track: it hides the layout and leaves the player's track selection unchanged.
 * setPlayer must be called before a non -1 index is applied, because the posted task uses the
 * player.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.view.View;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.exolib.DemoPlayer;

import java.util.List;

public class TextTracksCuesHandler implements DemoPlayer.CaptionListener {
    private final SubtitleLayout subtitleLayout;
    private final View playerContainer;
    /**
     * Written only inside the task posted by setTextTrackIdx. updateTextTrackVisibility reads it
     * to choose hide or show, and the field's initial 0 counts as a visible track.
     */
    private int textTrackIdx;
    private DemoPlayer player;

    public TextTracksCuesHandler(SubtitleLayout subtitleLayout, View playerContainer) {
        this.subtitleLayout = subtitleLayout;
        this.playerContainer = playerContainer;
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Each cue list replaces what the layout shows, so an empty list clears the captions.
        subtitleLayout.setCues(cues);
    }

    public void setTextTrackIdx(final int textTrackIndex) {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                textTrackIdx = textTrackIndex;
                // This only posts another task, so the visibility change runs in a later message
                // than the track selection below.
                updateTextTrackVisibility();
                if(textTrackIndex != -1) {
                    // renderer index 2 is the text renderer
                    player.setSelectedTrack(2, textTrackIndex);
                }
            }
        });
    }

    public void hideTextTrack() {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
            subtitleLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showTextTrack() {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
            subtitleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This can be called from any thread, because both branches only post the actual change.
     */
    public void updateTextTrackVisibility() {
        if (textTrackIdx == -1)
            hideTextTrack();
        else
            showTextTrack();
    }

    public void setPlayer(DemoPlayer player) {
        this.player = player;
    }
}
