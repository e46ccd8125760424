// Stands in for the draggable panel library's listener: what AODVideoOverlayLayout implements.
package com.github.pedrovgs;

/**
 * Told by {@link DraggableView} where its drag view came to rest.
 */
public interface DraggableListener {

    void onMaximized();

    void onMinimized();

    void onClosedToLeft();

    void onClosedToRight();
}
