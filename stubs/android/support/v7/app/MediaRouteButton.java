// Stand-in for mediarouter-v7's cast button (not served): a plain grey square. Given a route selector (the cast
// manager's), a tap opens a plain chooser of the stand-in's devices, and choosing one starts a session on it
// through VideoCastManager.onDeviceSelected, as the library does once a route is chosen.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

public class MediaRouteButton extends View {

    private static final String[] DEVICES = {"Living room TV", "Kitchen speaker"};

    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context) {
        super(context);
        setBackground(new ColorDrawable(Color.LTGRAY));
        setClickable(true);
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

    /** Without a selector there are no routes to offer. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mSelector == null) {
            return handled;
        }
        // Lists two fixed names in a plain dialog in this stub, unlike mediarouter's button, which
        // opens its chooser for the routes that match the selector.
        new AlertDialog.Builder(getContext()).setTitle("Cast to").setItems(DEVICES, (dialog, which) ->
                VideoCastManager.getInstance().onDeviceSelected(new CastDevice(DEVICES[which]))).show();
        return true;
    }
}
