// Stand-in for the video player SDK's handler registration: removes the handler it was returned for.
package com.calbeto.event;

public interface HandlerRegistration {
    void removeHandler();
}
