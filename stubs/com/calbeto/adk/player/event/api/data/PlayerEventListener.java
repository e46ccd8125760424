// Stand-in for the video player SDK's player event listener.
package com.calbeto.adk.player.event.api.data;

public interface PlayerEventListener<E> {
    void onPlayerEvent(E event);
}
