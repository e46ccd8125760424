package com.obbevel.android.aodlib.Global;

/**
 * The app's Application, named in the manifest. AODApplication.onCreate does all the set-up from
 * the settings in res/values.
 */
public class AODMainApplication extends AODApplication {

    /**
     * No crash-reporting library is part of this build, so there is no key to set.
     */
    @Override
    protected void setFabricApiKey() {
    }
}
