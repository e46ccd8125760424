// Stand-in for the video player SDK's customer event bus state change.
package com.calbeto.adk.player.event.dispatcher.api.data;

public class CustomerEventBusStateChange {
    public enum State {
        LOADING_RELEASE, PRE_PLAYING_CLIP
    }

    private final State state;

    public CustomerEventBusStateChange(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
