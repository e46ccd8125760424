/*
 * Obtains a DRM license for a key request. It first checks that the token, playlist and license
 * endpoint settings are present, then builds the license URL carrying the challenge, fetches it
 * over HTTP and decodes the base64 license from the JSON reply. Validator and UrlBuilder are built
 * once in the constructor from the same four inputs and read them again on each call, so they see
 * whatever the holders contain at that moment. The HTTP client and base64 encoder are interfaces
 * so they can be replaced, and the HTTP client can also be replaced after construction.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.DrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.Base64EncoderAndroidImpl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.HttpToolImpl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.UrlBuilder;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.Validator;

import java.io.IOException;
import java.net.URL;

import javax.inject.Inject;

import org.json.JSONException;

public class PlatformDrmServiceDefaultImpl implements DrmService {

    private HttpTool httpTool;
    private Base64Encoder encoder;
    private UrlBuilder drmUtil;
    private Validator validationUtil;


    /**
     * Flags are passed through unchanged. The callers here pass 0 when decoding the license and
     * Base64.NO_WRAP when encoding the challenge.
     */
    public interface Base64Encoder {
        byte[] decode(String base64EncodedString, int flags);
        String encodeToString(byte[] data, int flags);
    }

    public interface HttpTool {
        /**
         * Returns the response body of a GET as text. An IOException propagates out of
         * callLicenseServer unchanged.
         */
        String get(URL url) throws IOException;
    }

    @Inject
    public PlatformDrmServiceDefaultImpl(Entitlements entitlements, MpxDomain domain, EndUserToken endUserToken, PlaylistHolder playlistHolder) {
        // The injected constructor plugs in the default HTTP and Android base64 implementations.
        this(entitlements, domain, endUserToken, playlistHolder, new HttpToolImpl(), new Base64EncoderAndroidImpl());
    }

    public PlatformDrmServiceDefaultImpl(Entitlements entitlements, MpxDomain domain, EndUserToken endUserToken, PlaylistHolder playlistHolder, HttpTool httpTool, Base64Encoder encoder) {
        this.httpTool = httpTool;
        this.encoder = encoder;
        drmUtil = new UrlBuilder(entitlements, domain, endUserToken, playlistHolder, encoder);
        validationUtil = new Validator(entitlements, domain, endUserToken, playlistHolder);
    }

    @Override
    public byte[] callLicenseServer(byte[] drmRequestData) throws Exception {
        // Validation comes first, so a missing token, playlist field or endpoint fails with an
        // IllegalStateException that names it before any URL is built or any request is sent.
        validationUtil.validate();
        URL url = drmUtil.makeUrl(drmRequestData);
        String s = httpTool.get(url);
        return parseLicenseResponse(s);
    }

    private byte[] parseLicenseResponse(String responseString) throws JSONException {
        // The expected reply has the shape {"getWidevineLicenseResponse":{"license":"<base64>"}}.
        // Gson's getAsJsonObject throws IllegalStateException if the root is not a JSON object.
        JsonElement jsonElement = new JsonParser().parse(responseString).getAsJsonObject().get("getWidevineLicenseResponse");
        if (null == jsonElement) {
            throw new JSONException("Bad response from drm server:"+responseString);
        }
        JsonPrimitive primitive = jsonElement.getAsJsonObject().getAsJsonPrimitive("license");
        if (null == primitive) {
            throw new JSONException("Bad response from drm server:"+responseString);
        }
        // A missing wrapper object or license field is reported as JSONException with the whole
        // reply text attached.
        String licenseString = primitive.getAsString();
        return encoder.decode(licenseString, 0);
    }
    /**
     * Replaces the HTTP client for all later license calls.
     */
    public void setHttpTool(HttpTool httpTool) {
        this.httpTool = httpTool;
    }
}
