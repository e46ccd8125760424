// Stand-in for the video player SDK's handler list: keeps its handlers and calls each, in order, on fireEvent.
package com.calbeto.event;

import java.util.ArrayList;
import java.util.List;

public class HasValueChangeHandlersTrait<T> implements HasValueChangeHandlers<T> {
    private final List<ValueChangeHandler<T>> handlers = new ArrayList<>();

    @Override
    public HandlerRegistration addValueChangeHandler(final ValueChangeHandler<T> handler) {
        handlers.add(handler);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                handlers.remove(handler);
            }
        };
    }

    @Override
    public void fireEvent(ValueChangeEvent<T> event) {
        // A copy, so a handler may add or remove handlers while the event is delivered.
        for (ValueChangeHandler<T> handler : new ArrayList<>(handlers)) {
            handler.onValueChange(event);
        }
    }
}
