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

    /** As large as a button's touch target, 48dp square, unless its parent says otherwise. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }
}
