// Stand-in for the video player SDK's DRM license service.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm;

public interface DrmService {
    byte[] callLicenseServer(byte[] drmRequestData) throws Exception;
}
