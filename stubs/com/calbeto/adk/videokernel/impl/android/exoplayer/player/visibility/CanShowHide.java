// Stand-in for the video player SDK's show/hide of a player view.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

public interface CanShowHide {
    void show();

    void hide();
}
