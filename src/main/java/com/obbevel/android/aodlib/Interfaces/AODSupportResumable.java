package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod support resumable.
 */
public interface AODSupportResumable {

    /**
     * Resume.
     */
    void resume();

}
