// Stand-in for the video player SDK's player exception listeners.
package com.calbeto.pdk.error.api;

import com.calbeto.event.ValueChangeEvent;

public interface HasPlayerExceptionListener {
    void fireEvent(ValueChangeEvent<PlayerException> event);
}
