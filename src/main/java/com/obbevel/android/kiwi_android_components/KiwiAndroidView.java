package com.obbevel.android.kiwi_android_components;

/**
 * A view that tells the constraint layout its name and padding itself, instead of through its
 * tag and its Android padding.
 */
public interface KiwiAndroidView {

    /**
     * Padding in left, top, right, bottom order; the frame's margins are its edges moved in by it.
     */
    double[] getViewPaddingForKiwi();

    /**
     * The name the view goes by in constraint strings.
     */
    String getViewNameForKiwi();
}
