/*
 * Subclasses LinkMovementMethod without changing its behaviour, and hands out one lazily created
 * instance that every caller shares.
 */
package com.obbevel.android.aodlib.Helpers;

import android.text.method.LinkMovementMethod;

/**
 * Link movement for the app's html text: a tapped link opens as usual.
 */
public class AODLinkMovementMethod extends LinkMovementMethod {
    private static AODLinkMovementMethod sInstance;

    public static AODLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new AODLinkMovementMethod();
        }
        return sInstance;
    }
}
