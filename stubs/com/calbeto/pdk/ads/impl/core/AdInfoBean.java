// Stand-in for the video player SDK's description of one ad: SMIL index, slot within its type, and type.
package com.calbeto.pdk.ads.impl.core;

public class AdInfoBean {
    public void setSmilIndex(int smilIndex) {
    }

    public void setSlotIndex(int slotIndex) {
    }

    public void setType(AdType type) {
    }
}
