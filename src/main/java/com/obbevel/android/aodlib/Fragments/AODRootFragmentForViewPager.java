/*
 * Builds one page of a view pager from a layout model fetched by ID through AODModelService.
 * onCreateView creates the page view from the model only once and keeps it in mLayout, so later
 * calls return the same view; without a model a placeholder is shown. The page's view ID is
 * generated on first creation and read back from the saved state afterwards. onSaveInstanceState
 * registers the model again so that a recreated fragment can retrieve it.
 */
package com.obbevel.android.aodlib.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODPlaceHolderView;

/**
 * <p>
 * This is a root fragment for the pages of a view pager
 * </p>
 */
public class AODRootFragmentForViewPager extends Fragment {
    private static final String LOG_TAG = AODRootFragmentForViewPager.class.getSimpleName();

    private AODModel mModel;
    /**
     * Kept across onCreateView calls so the page view is built at most once per fragment instance.
     */
    private View mLayout;

    /**
     * Factory method
     */
    public static AODRootFragmentForViewPager newInstance(String modelID) {
        AODRootFragmentForViewPager newFrag = new AODRootFragmentForViewPager();

        Bundle args = new Bundle();
        if (modelID != null) {
            args.putString("modelID", modelID);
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

        mModel = AODFragment.retrieveModel(getContext(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLayout == null && mModel != null) {
            // Built with no saved state; this fragment is passed to the model as the last
            // argument.
            mLayout = mModel.createView(null, mModel.getViewKey(), null, getActivity(), this);
            mModel.mapProperties(mLayout, false);
            mModel.mapStyles(mLayout);
        }

        int layoutID;

        // After recreation the ID saved under layoutID is reused, so the page keeps its view ID.
        if (savedInstanceState == null) {
            layoutID = AODViewUtil.generateViewId();
        } else {
            layoutID = savedInstanceState.getInt("layoutID");
        }

        if (mLayout == null) {
            mLayout = new AODPlaceHolderView(getContext());
        }

        mLayout.setId(layoutID);

        return mLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mModel != null) {
            // Needed because retrieveModel removed the model from the service in onCreate.
            AODModelService.getInstance(getActivity()).registerModel(mModel.getModelID(), mModel);
            outState.putString("modelID", mModel.getModelID());
        }
        // This relies on onCreateView having set mLayout before the state is saved.
        outState.putInt("layoutID", mLayout.getId());
    }

}
