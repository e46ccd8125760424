package com.obbevel.android.aodlib.Interfaces;

/**
 * Interface for activities supporting Chromecast.
 */
public interface AODGoogleCastSupportActivity {

    /**
     * Get Chrome Cast Manager.
     * @return Cast Manager
     */
    Object getCastManager();

    /**
     * Chrome Cast Listener instance
     * @return Cast Listener
     */
    Object getCastConsumer();

    /**
     * Set Cast Listener
     * @param listener the cast listener
     */
    void setCastConsumer(Object listener);

    /**
     * Get the cast video view id.
     *
     * @return the castVideoViewID
     */
    int getCastVideoViewID();

    /**
     * Sets the cast video view id.
     *
     * @param id the castVideoViewID
     */
    void setCastVideoViewID(int id);

}
