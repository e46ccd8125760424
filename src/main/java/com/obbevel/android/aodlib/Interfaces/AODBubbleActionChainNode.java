package com.obbevel.android.aodlib.Interfaces;

import android.view.View;

/**
 * The interface Aod bubble action chain node.
 */
public interface AODBubbleActionChainNode {

    /**
     * Perform bubble action.
     *
     * @param sourceView     Current clicked view. If bubble view perform action, this value will be null
     * @param actionableView Link {@link android.view.ViewParent} which may call on screen action, for example: {@link com.obbevel.android.aodlib.Views.AODWebView}
     * @param action         Action ID
     */
    void performBubbleAction(View sourceView, View actionableView, String action);

}
