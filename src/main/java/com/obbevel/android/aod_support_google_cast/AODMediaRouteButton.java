/*
 * Ties the cast button's visibility to its enabled state, and shows or hides a FrameLayout parent
 * along with it, so an unavailable button leaves no empty container.
 */
package com.obbevel.android.aod_support_google_cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Make MediaRouteButton's parent view toggle its visibility together with the button.
 */
public class AODMediaRouteButton extends MediaRouteButton {

    public AODMediaRouteButton(Context context) {
        super(context);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only a FrameLayout parent is toggled; a parent of any other type keeps its own
        // visibility.
        if (getParent() instanceof FrameLayout) {
            FrameLayout parent = (FrameLayout) getParent();
            parent.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
