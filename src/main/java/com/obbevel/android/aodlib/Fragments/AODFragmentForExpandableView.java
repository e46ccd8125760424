/*
 * Shows a carousel for a collection, named by a data key, inside a navigation view that sits in an
 * AODFragmentLevelLayout. The key travels through the factory arguments, then through the saved
 * state, and onCreateView hands it to the carousel with setData. On Lollipop and newer, the
 * activity's postponed enter transition starts just before the carousel is first drawn. The root
 * view ID is kept across recreation.
 */
package com.obbevel.android.aodlib.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Views.AODCarouselView;
import com.obbevel.android.aodlib.Views.AODFragmentLevelLayout;
import com.obbevel.android.aodlib.Views.AODNavigationView;

/**
 * <p>
 * This is base fragment an expandable view
 * All creation of view from layout model is happened from this class
 * </p>
 */
public class AODFragmentForExpandableView extends Fragment {
    /**
     * Key passed to AODCarouselView.setData; onCreate restores it from the arguments or the saved
     * state.
     */
    private String mCollectionDataKey;

    /**
     * Factory method
     */
    public static AODFragmentForExpandableView newInstance(String collectionDataKey) {
        AODFragmentForExpandableView newFrag = new AODFragmentForExpandableView();

        Bundle args = new Bundle();
        if (collectionDataKey != null) {
            args.putString("collectionDataKey", collectionDataKey);
        }

        newFrag.setArguments(args);
        return newFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;

        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }

        mCollectionDataKey = bundle.getString("collectionDataKey");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("collectionDataKey", mCollectionDataKey);
        // getView is null before onCreateView or after the view is destroyed; then no ID is saved
        // and a fresh one is generated later.
        if (getView() != null) {
            outState.putInt("rootViewId", getView().getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1, which is also the default when rootViewId is absent, means a fresh ID is generated;
        // reusing the saved ID lets the framework match saved view state to the new hierarchy.
        int viewId = -1;

        if (savedInstanceState != null) {
            viewId = savedInstanceState.getInt("rootViewId", -1);
        }

        if (viewId == -1) {
            viewId = AODViewUtil.generateViewId();
        }

        AODFragmentLevelLayout mLayout = new AODFragmentLevelLayout(getActivity());
        mLayout.setId(viewId);

        AODNavigationView navigationView = new AODNavigationView(getActivity(), null);
        mLayout.addView(navigationView);

        final AODCarouselView carouselView = new AODCarouselView(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener removes itself on the first pre-draw, so the postponed enter transition
            // is started only once; returning true lets that frame draw.
            carouselView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    carouselView.getViewTreeObserver().removeOnPreDrawListener(this);
                    getActivity().startPostponedEnterTransition();
                    return true;
                }
            });
        }

        navigationView.addView(carouselView);
        carouselView.setData(mCollectionDataKey);

        return mLayout;
    }

}
