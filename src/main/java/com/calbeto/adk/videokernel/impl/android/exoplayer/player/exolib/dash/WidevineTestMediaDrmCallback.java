/*
 * Answers the ExoPlayer DRM callbacks for a Widevine session by passing the request bytes to a
 * DrmService and returning its reply. Key requests let any failure propagate to the player.
 * Provisioning requests catch failures, print the stack trace and return null.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.exolib.dash;

import android.annotation.TargetApi;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.DrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;

import java.util.UUID;

@TargetApi(18)
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

  private static final String WIDEVINE_GTS_DEFAULT_BASE_URI = "http://wv-staging-proxy.appspot.com/proxy?provider=YouTube&video_id=";

  private final String defaultUri;
  DrmService licenseServerCaller = new PlatformDrmServiceDefaultImpl(null, null, null, null);

  public WidevineTestMediaDrmCallback(String videoId) {
    defaultUri = WIDEVINE_GTS_DEFAULT_BASE_URI + videoId;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
    String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
    byte[] response = null;
    try {
      // The provisioning request bytes go through the same license call that key requests use.
      response = licenseServerCaller.callLicenseServer(request.getData());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return response;
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
    // The key request's challenge bytes are sent as the license challenge, and the decoded license
    // bytes are returned to the DRM session.
    return licenseServerCaller.callLicenseServer(request.getData());
  }

}
