// Stand-in for the video player SDK's player settings.
package com.calbeto.adk.player.settings;

public interface PlayerSettings {
    boolean getVolumeChangeCancelsMute();
}
