// Stand-in for the video player SDK's HTTP tool: a GET that returns the response body as UTF-8 text
// (an error status throws IOException from getInputStream).
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpToolImpl implements PlatformDrmServiceDefaultImpl.HttpTool {
    @Override
    public String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
