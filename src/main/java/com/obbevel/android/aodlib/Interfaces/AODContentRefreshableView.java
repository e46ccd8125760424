package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod content refreshable view.
 */
public interface AODContentRefreshableView {

    /**
     * Refresh content.
     *
     * @param isForced is forced refresh (do refresh under cache)
     */
    void refreshContent(boolean isForced);

}
