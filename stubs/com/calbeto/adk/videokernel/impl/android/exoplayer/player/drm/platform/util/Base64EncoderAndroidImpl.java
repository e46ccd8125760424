// Stand-in for the video player SDK's Base64 encoder: android.util.Base64.
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import android.util.Base64;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;

public class Base64EncoderAndroidImpl implements PlatformDrmServiceDefaultImpl.Base64Encoder {
    @Override
    public byte[] decode(String base64EncodedString, int flags) {
        return Base64.decode(base64EncodedString, flags);
    }

    @Override
    public String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
