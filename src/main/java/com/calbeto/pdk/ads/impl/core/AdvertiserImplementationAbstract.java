/*
 * Keeps two event channels for ad implementations: one for playback state changes and one for ad
 * errors. It hands out listener registrations on both, and subclasses fire through the protected
 * fields. By default there are no text tracks.
 */
package com.calbeto.pdk.ads.impl.core;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdTextTracks;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;

public abstract class AdvertiserImplementationAbstract implements AdvertiserImplementationShared, HasAdTextTracks {

    /**
     * Listeners added through addEventListener are held here, and subclasses fire playback state
     * changes on this same object.
     */
    protected final HasValueChangeHandlers<AdPlaybackState> adPlaybackStateHasValueChangeHandlers =  new HasValueChangeHandlersTrait<AdPlaybackState>();
    protected final HasValueChangeHandlers<AdErrorException> adErrorExceptionHasValueChangeHandlers =  new HasValueChangeHandlersTrait<AdErrorException>();


    @Override
    public HandlerRegistration addEventListener(ValueChangeHandler<AdPlaybackState> eventListener) {
        return adPlaybackStateHasValueChangeHandlers.addValueChangeHandler(eventListener);
    }

    @Override
    public HandlerRegistration addErrorListener(ValueChangeHandler<AdErrorException> errorListener) {
        return adErrorExceptionHasValueChangeHandlers.addValueChangeHandler(errorListener);
    }

    @Override
    public TextTrack[] getTextTracks() {
        // Returns a fresh empty array on each call, never null, so callers can iterate without a
        // check; setTextTrackByIndex ignores every index to match.
        return new TextTrack[0];
    }

    @Override
    public void setTextTrackByIndex(int index) {
    }
}
