/*
 * Checks before a license request that every input the URL builder needs is present: the token
 * holder, its provider and the token string, the playlist with its account id and release id, and
 * either a license service URL or a domain. Any failure throws IllegalStateException with a
 * message naming the missing item. Checks stop at the first failure, in the order listed.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.URL;

public class Validator {
    private final Entitlements entitlements;
    private final MpxDomain domain;
    private final EndUserToken endUserToken;
    private final PlaylistHolder playlistHolder;

    public Validator(Entitlements entitlements, MpxDomain domain, EndUserToken endUserToken, PlaylistHolder playlistHolder) {
        this.entitlements = entitlements;
        this.domain = domain;
        this.endUserToken = endUserToken;
        this.playlistHolder = playlistHolder;
    }

    public void validate() {
        validate(endUserToken, "EndUserToken");
        // The order matters, because each step dereferences the object checked just before it.
        // Without that order a null would surface as a NullPointerException instead of a named
        // error.
        validate(endUserToken.getEndUserTokenProvider(), "getEndUserToken");
        validate(endUserToken.getEndUserTokenProvider().getEndUserToken(), "getEndUserToken");
        Playlist playlist= playlistHolder.getPlaylist();
        validate(playlist, "playlist");
        validate(playlist.getAccountID(), "playlist.getAccountID");
        validate(playlist.getReleasePID(), "playlist.getReleasePID");
        URL licenseServiceUrl = entitlements.getLicenseServiceUrl();
        // Either source is enough. The domain is only checked for null, so an empty domain string
        // passes.
        if(licenseServiceUrl == null && domain.getDomain() == null) {
            throw new IllegalStateException("Must provide licenseServiceUrl or valid domain with release");
        }
    }

    /**
     * Null is rejected with "<name> is null", and strings are also rejected when empty. For
     * example, an empty account id gives "playlist.getAccountID is empty". Objects that are not
     * strings only get the null check.
     */
    private void validate(Object param, String name) throws IllegalStateException {
        if(param == null) {
            throw new IllegalStateException(name + " is null");
        } else if(param instanceof String && ((String)param).isEmpty()) {
            throw new IllegalStateException(name + " is empty");
        }
    }
}
