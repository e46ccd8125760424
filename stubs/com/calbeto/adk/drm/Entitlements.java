// Stand-in for the video player SDK's DRM entitlements.
package com.calbeto.adk.drm;

import java.net.URL;

public interface Entitlements {
    /** Null when no license service is configured. */
    URL getLicenseServiceUrl();
}
