package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod top padding for title bar imp.
 */
public interface AODTopPaddingForTitleBarImp {
    /**
     * Update top padding for title bar.
     *
     * @param titleBarKey the title bar key
     */
    void updateTopPaddingForTitleBar(String titleBarKey);

}
