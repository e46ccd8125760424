/*
 * At construction it sets MATCH_PARENT layout params on both axes together with a PARENT-type
 * frame. After every style it applies a fresh PARENT frame again.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;

import com.obbevel.android.aodlib.Helpers.AODStyle;

/**
 * Container view that always fills its parent. Its frame is a PARENT frame, so it measures to
 * the full size its parent offers and lays its children out in that size; a style does not
 * replace that frame.
 */
public class AODContainerViewLayoutMatchParent extends AODContainerViewLayout {

    public AODContainerViewLayoutMatchParent(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setAODFrame(createParentFrame());
    }

    @Override
    public void setAODStyle(AODStyle style) {
        // The parent frame is set after super.setAODStyle so it is the last frame applied; in the
        // other order the style's frame would be the one left in place.
        super.setAODStyle(style);
        setAODFrame(createParentFrame());
    }

    /**
     * Only the sizing type is set; the frame's other fields keep AODFrame's defaults.
     */
    private static AODStyle.AODFrame createParentFrame() {
        AODStyle.AODFrame frame = new AODStyle.AODFrame();
        frame.type = AODStyle.AODFrame.FrameSizingType.PARENT;
        return frame;
    }
}
