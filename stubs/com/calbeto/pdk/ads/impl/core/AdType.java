// Stand-in for the video player SDK's ad slot type.
package com.calbeto.pdk.ads.impl.core;

public enum AdType {
    PREROLL, MIDROLL, POSTROLL
}
