/*
 * Shows one stored model as a content screen inside an AODRootView. On first creation it looks the
 * model up by the "modelID" extra and reads the "triggeredFromNavigationView" extra, which
 * defaults to false. It then adds an AODRootFragmentForRootView for that model. On restore, the
 * flag and the root view id come from the saved bundle, and the fragment manager brings back the
 * fragment. onSaveInstanceState writes both values under the same keys.
 */
package com.obbevel.android.aodlib.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obbevel.android.aodlib.Fragments.AODRootFragmentForRootView;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODRootView;

/**
 * Activity for content based screens.
 */
public class AODContentActivity extends AODActivity
{
    private static final String LOG_TAG = AODContentActivity.class.getSimpleName();
    private boolean mIsTriggeredFromNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stays null on restore or when no "modelID" extra is given; addRootFragment then adds
        // nothing and the screen is an empty root view.
        AODModel newModel = null;
        if (savedInstanceState == null)
        {
            Intent receivedIntent = getIntent();
            // The modelID attribute in the intent expects an id of the stored model.
            String modelID =  receivedIntent.getStringExtra("modelID");

            if (modelID != null) {
                newModel = AODModelService.getInstance(this).getModel(modelID);
            }

            mIsTriggeredFromNavigationView = receivedIntent.getBooleanExtra("triggeredFromNavigationView", false);
        }
        else
        {
            mIsTriggeredFromNavigationView = savedInstanceState.getBoolean("triggeredFromNavigationView");
        }

        //creating the root view
        mRootView = new AODRootView(this);

        // Restoring the id lets the fragment manager find the same container for the fragment it
        // restores.
        if (savedInstanceState != null)
        {
            mRootView.setId(savedInstanceState.getInt("layoutID"));
        }
        else
        {
            mRootView.setId(AODViewUtil.generateViewId());
        }

        //set content view to root view
        setContentView(mRootView);

        // Only added on first creation; a restored activity already gets its fragment back from
        // the fragment manager.
        if (savedInstanceState == null)
        {
            addRootFragment(newModel);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("layoutID", mRootView.getId());
        outState.putBoolean("triggeredFromNavigationView", mIsTriggeredFromNavigationView);
    }

    /**
     * The fragment receives only the model id, so the model is registered under that id in
     * AODModelService before the fragment is created and added.
     */
    private void addRootFragment(AODModel model)
    {
        // Adding the root model to AODModelService.
        if (model != null)
        {
            AODModelService.getInstance(this).registerModel(model.getModelID(), model);

            Fragment rootFrag = AODRootFragmentForRootView.newInstance(model.getModelID(), mIsTriggeredFromNavigationView, false);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mRootView.getId(), rootFrag);
            ft.commit();
        }
    }
}
