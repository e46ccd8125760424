package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod scrollable view.
 */
public interface AODScrollableView {

    /**
     * Restore scroll position.
     */
    void restoreScrollPosition();

}
