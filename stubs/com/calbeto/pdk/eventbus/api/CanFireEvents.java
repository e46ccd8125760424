// Stand-in for the video player SDK's event bus: delivers a player event to its listeners.
package com.calbeto.pdk.eventbus.api;

public interface CanFireEvents {
    void fireEvent(Object event);
}
