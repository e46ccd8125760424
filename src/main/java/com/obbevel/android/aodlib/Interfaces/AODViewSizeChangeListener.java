package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod view size change listener.
 */
public interface AODViewSizeChangeListener {

    /**
     * Called when the window size changes.
     */
    void onWindowSizeChanged();

}
