// Stand-in for the video player SDK's customer event bus state, whose changes go to its handlers.
package com.calbeto.adk.player.event.dispatcher.api;

import com.calbeto.adk.player.event.dispatcher.api.data.CustomerEventBusStateChange;
import com.calbeto.event.HasValueChangeHandlers;

public interface CustomerEventBusState {
    HasValueChangeHandlers<CustomerEventBusStateChange> getStateChangeHandlers();
}
