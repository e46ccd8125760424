// Stand-in for InstanceID without the push service: a token names the app, the scope and the sender it
// authorizes, so each sender gets its own token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    private final String mPackageName;

    private InstanceID(String packageName) {
        mPackageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /**
     * Fails as the service does when no sender is given.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return mPackageName + ":" + scope + ":" + authorizedEntity;
    }
}
