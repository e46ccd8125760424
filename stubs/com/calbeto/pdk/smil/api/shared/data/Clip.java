// Stand-in for the video player SDK's playable clip. Times are in milliseconds.
package com.calbeto.pdk.smil.api.shared.data;

public class Clip {
    private final int clipIndex;
    private final boolean ad;
    private final int startTime;
    private final int length;
    private final String url;
    private final String streamType;
    private final TextTrack[] availableTextTracks;

    public Clip(int clipIndex, boolean ad, int startTime, int length, String url, String streamType,
                TextTrack[] availableTextTracks) {
        this.clipIndex = clipIndex;
        this.ad = ad;
        this.startTime = startTime;
        this.length = length;
        this.url = url;
        this.streamType = streamType;
        this.availableTextTracks = availableTextTracks;
    }

    public int getClipIndex() {
        return clipIndex;
    }

    public boolean isAd() {
        return ad;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getLength() {
        return length;
    }

    public String getURL() {
        return url;
    }

    public String getStreamType() {
        return streamType;
    }

    public TextTrack[] getAvailableTextTracks() {
        return availableTextTracks;
    }
}
