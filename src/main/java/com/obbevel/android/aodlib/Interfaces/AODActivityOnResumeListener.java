package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod activity on resume listener.
 */
public interface AODActivityOnResumeListener {

    /**
     * On activity resume.
     */
    void onActivityResume();

    /**
     * Gets the name of this listener.
     *
     * @return the listener name
     */
    String getListenerName();

}
