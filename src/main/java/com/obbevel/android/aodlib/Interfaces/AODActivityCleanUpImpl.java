package com.obbevel.android.aodlib.Interfaces;

/**
 * This interface should be
 * implemented by Activity which extends AODActivity. When event will triggered,
 * {@link #onActivityPause()} or {@link #onActivityDestroy()} will be called.
 */
public interface AODActivityCleanUpImpl {

    /**
     * Called when activity paused.
     */
    void onActivityPause();

    /**
     * Called when activity destroyed.
     */
    void onActivityDestroy();
}
