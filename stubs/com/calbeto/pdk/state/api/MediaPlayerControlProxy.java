// Stand-in for the video player SDK's switchable playback control.
package com.calbeto.pdk.state.api;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.state.impl.android.mediaplayerControl.PlayerType;

public interface MediaPlayerControlProxy {
    void switchPlayerType(PlayerType playerType);

    void setAdMediaControllerId(String id);

    HasValueChangeHandlers<CustomerMediaControllerRequest> getCustomerMediaControllerRequestHandler();
}
