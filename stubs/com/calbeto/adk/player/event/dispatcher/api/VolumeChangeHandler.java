// Stand-in for the video player SDK's volume state source, whose mute changes go to its handlers.
package com.calbeto.adk.player.event.dispatcher.api;

import com.calbeto.adk.player.event.dispatcher.api.data.VolumeStateChange;
import com.calbeto.event.HasValueChangeHandlers;

public interface VolumeChangeHandler {
    HasValueChangeHandlers<VolumeStateChange> getStateChangeHandlers();
}
