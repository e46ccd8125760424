// Stand-in for a Cast receiver found on the network. There is no discovery: the cast button's chooser makes
// one by its name and selects it with VideoCastManager.onDeviceSelected.
package com.google.android.gms.cast;

public class CastDevice {

    private final String mFriendlyName;

    /**
     * Cast has no public constructor like this; its devices come from discovery instead.
     */
    public CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
