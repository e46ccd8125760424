// Stand-in for the video player SDK's list of value change handlers.
package com.calbeto.event;

public interface HasValueChangeHandlers<T> {
    HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler);

    void fireEvent(ValueChangeEvent<T> event);
}
