/*
 * A root screen fragment that adds one flag to AODFragment: whether the screen was opened from a
 * navigation view. AODFragment.onCreateView reads this flag to wrap the content in a navigation
 * view. The flag and the expanded state come from the factory arguments or the saved state. On
 * resume the title bar of the activity's root view is brought in front of its sibling views.
 */
package com.obbevel.android.aodlib.Fragments;

import android.os.Bundle;

import com.obbevel.android.aodlib.Activities.AODActivity;

/**
 * <p>
 * This is base fragment that will be used in to create single screen in an activity
 * All creation of view from layout model is happened from this class
 * </p>
 */
public class AODRootFragmentForRootView extends AODFragment {
    private boolean mIsTriggeredFromNavigationView;

    /**
     * Factory method
     */
    public static AODRootFragmentForRootView newInstance(String modelID,
                                                         boolean isTriggeredFromNavigationView,
                                                         boolean isExpanded) {
        AODRootFragmentForRootView newFrag = new AODRootFragmentForRootView();

        Bundle args = new Bundle();
        // The navigation flag is stored only when a model ID is given; without one it reads back
        // as false in onCreate.
        if (modelID != null) {
            args.putString("modelID", modelID);
            args.putBoolean("triggeredFromNavigationView", isTriggeredFromNavigationView);
        }

        args.putBoolean("isExpanded", isExpanded);

        newFrag.setArguments(args);
        return newFrag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("triggeredFromNavigationView", mIsTriggeredFromNavigationView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle;

        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }

        // Reads the same isExpanded value, from the same bundle, that AODFragment.onCreate has
        // already read.
        mIsExpanded = bundle.getBoolean("isExpanded");
        mIsTriggeredFromNavigationView = bundle.getBoolean("triggeredFromNavigationView");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AODActivity) {
            // Runs only inside an AODActivity whose root view has a title bar; bringToFront moves
            // that bar above its sibling views.
            if (((AODActivity)getActivity()).getRootView().getTitleBar() != null) {
                ((AODActivity)getActivity()).getRootView().getTitleBar().bringToFront();
            }
        }
    }

    public boolean isTriggeredFromNavigationView() {
        return mIsTriggeredFromNavigationView;
    }

}
