// Stand-in for Firebase Analytics (only its androidx builds are served): the events it would upload are
// recorded, in order, for getLoggedEvents. As the SDK does, it drops an event whose name breaks the naming rule.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String LOG_TAG = "FA";
    // 1 to 40 letters, digits or underscores, starting with a letter; the prefixes are reserved.
    private static final String EVENT_NAME = "(?!firebase_|google_|ga_)[A-Za-z][A-Za-z0-9_]{0,39}";

    private static FirebaseAnalytics sInstance;

    private final Context mAppContext;
    private final List<Pair<String, Bundle>> mLoggedEvents = new ArrayList<>();

    private FirebaseAnalytics(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * One instance for each application.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new FirebaseAnalytics(appContext);
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (name == null || !name.matches(EVENT_NAME)) {
            Log.e(LOG_TAG, "Invalid event name, event not logged: " + name);
            return;
        }
        mLoggedEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    /**
     * The events logged so far: name and a copy of the parameters as they were when logged.
     */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return mLoggedEvents;
    }
}
