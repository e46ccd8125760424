// Stand-in for ExoPlayer v1's ExoMediaDrm: only the provisioning and key requests a DRM callback reads.
package com.google.android.exoplayer.drm;

public interface ExoMediaDrm {
    interface ProvisionRequest {
        byte[] getData();

        String getDefaultUrl();
    }

    interface KeyRequest {
        byte[] getData();
    }
}
