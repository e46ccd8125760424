package com.obbevel.android.aodlib.Activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Managers.AODPushNotificationManager;
import com.obbevel.android.aodlib.Models.AODModel;

/**
 * Main screen: a drawer layout that wraps the root view built from the root model.
 */
public class AODMainActivity extends AODActivity
{
    /**
     * Creates and shows the root view and its associated drawer view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The app is now in its running phase.
        mModelService.setAppPhase(AODModelService.AppPhase.RUNNING);

        // With no root model, no content view is set and mRootView stays null. Only the GCM
        // registration below still runs.
        AODModel rootModel = mModelService.getRootModel();
        if (rootModel != null)
        {
            // Creating the root view and populating it.
            mRootView = createRootView(rootModel, this);

            // Restoring the root view id, or generating a new one.
            if (savedInstanceState == null)
            {
                mRootView.setId(AODViewUtil.generateViewId());
            }
            else
            {
                // -1 marks a saved state without "layoutID". A fresh id is generated in that case.
                int recoveredID = savedInstanceState.getInt("layoutID", -1);
                if (recoveredID == -1)
                {
                    recoveredID = AODViewUtil.generateViewId();
                }
                mRootView.setId(recoveredID);
            }

            // Creating the drawer and adding it to the activity.
            mDrawerLayout = new DrawerLayout(this);
            mDrawerLayout.addView(mRootView);
            setContentView(mDrawerLayout);

            //If this is NOT a restore from a bundle, trigger showing of views.
            if (!isRestore)
            {
                mRootView.showViews();
            }
        }

        // Register to GCM
        AODPushNotificationManager.registerToGCM(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // mRootView is null when there was no root model, so nothing is saved then.
        if (mRootView != null)
        {
            outState.putInt("layoutID", mRootView.getId());
        }
    }
}
