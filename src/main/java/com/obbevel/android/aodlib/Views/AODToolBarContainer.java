package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.view.View;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Models.AODToolBarModel;

/**
 * Frame holding one tool bar layout built from an AODToolBarModel, and giving that model first
 * chance at bubbled actions.
 */
public class AODToolBarContainer extends AODFrameLayout
{
    public static final int HEIGHT = AODStyleEngine.dpToPixel(33);
    private AODToolBarModel mToolBarModel;

    public AODToolBarContainer(Context context)
    {
        super(context);
    }

    //region Override Methods
    @Override
    public void performBubbleAction(View v, View target, String action)
    {
        // see if tool bar model will handle this, if it does not, send it up
        boolean handled = mToolBarModel.handleAction(v);
        // updateContent must run first, otherwise mToolBarModel is null here. Unhandled actions go
        // up with this container as the target.
        if (!handled)
        {
            super.performBubbleAction(v, this, action);
        }
    }

    //endregion

    //region Public Methods
    public void updateContent(AODToolBarModel toolBarModel)
    {
        // Stored before the view is built, so actions are always routed to the model of the layout
        // currently shown.
        mToolBarModel = toolBarModel;

        // clear out the old
        removeAllViews();

        // place the new in the tool bar holder
        View toolBarLayout = toolBarModel.createView(null, toolBarModel.getViewKey(), null, getContext(), null);
        addView(toolBarLayout);

        // map ui to model
        toolBarModel.mapProperties(toolBarLayout, false);

        // apply styles
        toolBarModel.mapStyles(toolBarLayout);
    }
    //endregion
}
