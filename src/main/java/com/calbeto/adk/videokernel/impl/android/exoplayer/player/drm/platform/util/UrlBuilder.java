/*
 * Builds the license request URL. The base is the configured license service URL when there is
 * one, and otherwise a host derived from the domain. Query parameters for the format, the end-user
 * token, the account, the release and the encoded challenge are then added to that base. Every
 * value is read from the holders at call time, so Validator should pass first, or the token and
 * playlist lookups here can fail with a NullPointerException. MalformedURLException becomes
 * IllegalStateException, so callers only see an unchecked failure.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;
import com.calbeto.pdk.release.impl.shared.ApplyQueryParamsToURI;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlBuilder {
    private final Entitlements entitlements;
    private final MpxDomain domain;
    private final EndUserToken endUserToken;
    private final PlaylistHolder playlistHolder;
    private PlatformDrmServiceDefaultImpl.Base64Encoder encoder;

    public UrlBuilder(Entitlements entitlements, MpxDomain domain, EndUserToken endUserToken, PlaylistHolder playlistHolder, PlatformDrmServiceDefaultImpl.Base64Encoder encoder) {
        this.entitlements = entitlements;
        this.domain = domain;
        this.endUserToken = endUserToken;
        this.playlistHolder = playlistHolder;
        this.encoder = encoder;
    }

    public URL makeUrl(byte[] drmRequestData) {
        try {
            if(entitlements.getLicenseServiceUrl() == null) {
                // no license service configured: derive the entitlement host from the mpx domain
                String host = "widevine.entitlement." + domain.getDomain();
                URL url = new URL(
                        "https://" + host + "/wv/web/ModularDrm/getWidevineLicense?form=json&schema=1.0");
                return composeURL(drmRequestData, url);
            } else {
                return composeURL(drmRequestData, entitlements.getLicenseServiceUrl());
            }

        }catch (MalformedURLException e) {
            // The original exception is not chained, so only this message reaches the caller.
            throw new IllegalStateException("Failed to build DRM Url");
        }
    }

    private URL composeURL(byte[] drmRequestData, URL url) throws MalformedURLException {
        Playlist playlist= playlistHolder.getPlaylist();
        ApplyQueryParamsToURI applyQueryParamsToURI = new ApplyQueryParamsToURI(url);
        applyQueryParamsToURI.apply("form", "json");
        applyQueryParamsToURI.apply("schema", "1.0");
        applyQueryParamsToURI.apply("token", endUserToken.getEndUserTokenProvider().getEndUserToken());
        // The account is sent as a full account URI, formed by appending the playlist's account id
        // to a fixed prefix.
        applyQueryParamsToURI.apply("account", "http://access.auth.calbeto.com/data/Account/" + playlist.getAccountID());
        applyQueryParamsToURI.apply("_releasePid", playlist.getReleasePID());
        // This carries the DRM request bytes: base64 without line breaks, then URL-encoded.
        applyQueryParamsToURI.apply("_widevineChallenge", encodeData(drmRequestData));
        return applyQueryParamsToURI.asURI();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String encodeData(byte[] data) {
        try {
            // NO_WRAP keeps the base64 on one line, and URL-encoding protects its '+', '/' and '='
            // characters. For example, the bytes 0xFB 0xFF give "+/8=", which becomes
            // "%2B%2F8%3D".
            String encodedString = URLEncoder.encode(encoder.encodeToString(data, Base64.NO_WRAP), "UTF-8");
            return encodedString;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("Failed to encode data");
        }
    }
}
