// Stand-in for the Adform tracking SDK with no server: the track points it would send are recorded, in order,
// for getSentTrackPoints.
package com.adform.adformtrackingsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AdformTrackingSdk {

    private static final List<TrackPoint> sSentTrackPoints = new ArrayList<>();
    private static String sAppName;
    private static boolean sTracking;
    private static boolean sEnabled = true;

    private AdformTrackingSdk() {
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    /**
     * The context and trackingId are ignored in this stub, while the SDK starts tracking under
     * that id.
     */
    public static void startTracking(Context context, int trackingId) {
        sTracking = true;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    // The SDK times app sessions between these; the stand-in sends nothing for them.
    public static void onResume(Context context) {
    }

    public static void onPause() {
    }

    /**
     * Sent only after startTracking and while enabled. A track point without an app name gets the SDK's.
     */
    public static void sendTrackPoint(TrackPoint trackPoint) {
        if (!sTracking || !sEnabled) {
            return;
        }
        if (trackPoint.getAppName() == null) {
            trackPoint.setAppName(sAppName);
        }
        sSentTrackPoints.add(trackPoint);
    }

    /**
     * The track points sent so far; a caller may clear the list.
     */
    public static List<TrackPoint> getSentTrackPoints() {
        return sSentTrackPoints;
    }
}
