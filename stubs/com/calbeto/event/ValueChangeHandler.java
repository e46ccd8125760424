// Stand-in for the video player SDK's value change handler.
package com.calbeto.event;

public interface ValueChangeHandler<T> {
    void onValueChange(ValueChangeEvent<T> event);
}
