// Stand-in for Cast's description of a media item. The stand-in receiver plays nothing, so only the url (the
// content id) and the duration are kept, which the cast manager reports back.
package com.google.android.gms.cast;

public class MediaInfo {

    private final String mContentId;
    private final long mStreamDuration;

    private MediaInfo(String contentId, long streamDuration) {
        mContentId = contentId;
        mStreamDuration = streamDuration;
    }

    public String getContentId() {
        return mContentId;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public static class Builder {

        private final String mContentId;
        private long mStreamDuration = -1;

        public Builder(String contentId) {
            mContentId = contentId;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mStreamDuration = duration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(mContentId, mStreamDuration);
        }
    }
}
