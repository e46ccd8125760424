// Stand-in for the video player SDK's media service domain.
package com.calbeto.adk.drm;

public interface MpxDomain {
    String getDomain();
}
