// Stand-in for the video player SDK's value change event: carries one value to the handlers.
package com.calbeto.event;

public class ValueChangeEvent<T> {
    private final T value;

    public ValueChangeEvent(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
