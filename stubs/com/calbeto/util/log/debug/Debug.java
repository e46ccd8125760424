// Stand-in for the video player SDK's debug logger: writes to android.util.Log.
package com.calbeto.util.log.debug;

import android.util.Log;

public class Debug {
    private static final String TAG = "Debug";
    private static final Debug INSTANCE = new Debug();

    public static Debug get() {
        return INSTANCE;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void info(String message, String tag) {
        Log.i(tag, message);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
