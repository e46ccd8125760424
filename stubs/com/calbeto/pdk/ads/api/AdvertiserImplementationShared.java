// Stand-in for the video player SDK's ad renderer.
package com.calbeto.pdk.ads.api;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeHandler;

public interface AdvertiserImplementationShared {
    HandlerRegistration addEventListener(ValueChangeHandler<AdPlaybackState> eventListener);

    HandlerRegistration addErrorListener(ValueChangeHandler<AdErrorException> errorListener);

    void setVolume(float volume);
}
