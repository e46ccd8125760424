// Stand-in for the video player SDK's SMIL clip entry: its index in the SMIL and whether it is an ad.
package com.calbeto.pdk.smil.api.shared.data;

public class BaseClip {
    private final int smilIndex;
    private final boolean ad;

    public BaseClip(int smilIndex, boolean ad) {
        this.smilIndex = smilIndex;
        this.ad = ad;
    }

    public int getSmilIndex() {
        return smilIndex;
    }

    public boolean isAd() {
        return ad;
    }
}
