// Stand-in for Cast's media metadata, which the receiver shows. The stand-in receiver shows nothing, so the
// values are not kept.
package com.google.android.gms.cast;

public class MediaMetadata {

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    public void putString(String key, String value) {
    }
}
