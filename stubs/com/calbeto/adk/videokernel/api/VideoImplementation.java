// Stand-in for the video player SDK's video renderer.
package com.calbeto.adk.videokernel.api;

public interface VideoImplementation {
    void setVolume(float volume);
}
