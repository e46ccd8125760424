/*
 * Hosts an expandable-view fragment for the collection named by the "collectionDataKey" intent
 * extra, with a one-second shared-element enter transition on SDK levels above 21. onCreate
 * postpones the enter transition, builds an AODRootView whose id is restored from saved state or
 * freshly generated, and sets it as content. It adds the fragment only on first creation. On back
 * it returns the collection's current item index as "curIndex" in a RESULT_OK result, then removes
 * the collection entry from the model service's router.
 */
package com.obbevel.android.aodlib.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.AutoTransition;

import com.obbevel.android.aodlib.Fragments.AODFragmentForExpandableView;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Views.AODRootView;

public class AODAnimationTransitionActivity extends AODActivity
{
    private String mCollectionDataKey;

    /**
     * Duration in milliseconds given to the AutoTransition used as the shared-element enter
     * transition.
     */
    private static final long ANIMATION_DURATION = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //This has to be called before content view is set. We only need this for lollipop+
        if (Build.VERSION.SDK_INT > 21)
        {
            //postpone transition until activity is launched
            postponeEnterTransition();
        }
        Intent receivedIntent = getIntent();
        mCollectionDataKey = receivedIntent.getStringExtra("collectionDataKey");

        //creating the root view
        mRootView = new AODRootView(this);

        // Reusing the saved id keeps the container id that the fragment manager uses to reattach
        // its restored fragment; a new id on restore would leave that fragment without its
        // container.
        if (savedInstanceState != null)
        {
            mRootView.setId(savedInstanceState.getInt("layoutID"));
        }
        else
        {
            mRootView.setId(AODViewUtil.generateViewId());
        }

        if (Build.VERSION.SDK_INT > 21)
        {
            //create a custom auto transition
            AutoTransition autoTransition = new AutoTransition();
            autoTransition.setDuration(ANIMATION_DURATION);
            getWindow().setSharedElementEnterTransition(autoTransition);
        }

        //set content view to root view
        setContentView(mRootView);

        // On restore the fragment manager re-adds the earlier fragment itself, so adding here
        // again would stack a second copy.
        if (savedInstanceState == null)
        {
            Fragment rootFrag = AODFragmentForExpandableView.newInstance(mCollectionDataKey);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mRootView.getId(), rootFrag);
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("layoutID", mRootView.getId());
    }

    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();
        // The current index is read before the entry is removed below, because after the removal
        // the router no longer holds it under this key.
        data.putExtra("curIndex", mModelService.getFromCollectionDataRouter(mCollectionDataKey).getCurrentItem());
        setResult(RESULT_OK, data);

        mModelService.removeFromCollectionDataRouter(mCollectionDataKey);
        super.onBackPressed();
    }
}
