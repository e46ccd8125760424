// Stand-in for the video player SDK's volume control.
package com.calbeto.adk.volumecontrol.api;

public interface VolumeControlClient {
    void setVolume(float volume);

    void setTemporaryVolume(float volume);

    float getVolume();

    void mute();

    void unmute();

    boolean isMuted();
}
