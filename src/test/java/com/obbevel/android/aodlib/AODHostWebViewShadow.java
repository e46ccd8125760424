/*
 * Replaces the layout step of WebView under Robolectric, so a WebView keeps the bounds its parent
 * gives it: setFrame is sent through a direct reflector to View's own implementation, bypassing
 * WebView's override.
 */
package com.obbevel.android.aodlib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's WebView (registered in robolectric.properties): WebView hands the bounds its parent
 * lays it out at to the browser engine, which Robolectric leaves out, so it kept 0x0 at (0,0); here
 * it takes them as any View does.
 */
@Implements(WebView.class)
public class AODHostWebViewShadow extends ShadowWebView {

    @RealObject
    private WebView mWebView;

    /**
     * Returns what View.setFrame returns, which is whether the bounds changed.
     */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, mWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
