// Stand-in for mediarouter-v7's cast button (not served): a plain view. With no routes discovered it has no
// chooser to open; a session is started through VideoCastManager.onDeviceSelected.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteButton extends View {

    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }
}
