// Stand-in for the video player SDK's description of one ad: SMIL index, slot within its type, and type.
package com.calbeto.pdk.ads.impl.core;

public class AdInfoBean {
    private int smilIndex;
    private int slotIndex;
    private AdType type;

    public void setSmilIndex(int smilIndex) {
        this.smilIndex = smilIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public void setType(AdType type) {
        this.type = type;
    }
}
