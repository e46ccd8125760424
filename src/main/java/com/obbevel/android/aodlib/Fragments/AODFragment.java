/*
 * Builds one screen of an activity from a layout model that is handed over by its ID through
 * AODModelService, while the Bundle holds only the ID. newInstance stores the ID in the arguments,
 * and onCreate takes the model out of the service with retrieveModel, which also removes it there.
 * onSaveInstanceState registers the model again and writes its ID, so a recreated fragment can
 * fetch it. onCreateView turns the model into a content view, maps its properties and styles,
 * restores any view state kept from onPause, and wraps the result in an AODFragmentLevelLayout
 * whose ID survives recreation. onResume logs the model to the metrics manager and resumes the
 * content view when it supports that.
 */
package com.obbevel.android.aodlib.Fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODSupportResumable;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Models.AODToolBarModel;
import com.obbevel.android.aodlib.Views.AODFragmentLevelLayout;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODPlaceHolderView;
import com.obbevel.android.aodlib.Views.AODTabView;

/**
 * <p>
 * This is base fragment that will be used in to create single screen in an activity
 * All creation of view from layout model is happened from this class
 * </p>
 */
public class AODFragment extends Fragment {
    private static final String LOG_TAG = AODFragment.class.getSimpleName();

    /**
     * True when the screen is shown expanded; onCreateView then puts the content inside a
     * ScrollView and marks its view state EXPANDED.
     */
    protected boolean mIsExpanded;
    /**
     * Set through setAnimationListener and attached only to entering animations in
     * onCreateAnimation.
     */
    private Animation.AnimationListener mAnimationListener;
    private AODModel mModel;
    /**
     * The view the model built; onPause saves its view state into the model and onResume resumes
     * it when it supports that.
     */
    private View mContentView;
    /**
     * Root returned from onCreateView; its ID is saved as rootViewId, and onResume searches its
     * ancestors for an AODTabView.
     */
    private AODFragmentLevelLayout mLayout;

    /**
     * Factory method
     */
    public static AODFragment newInstance(String modelID) {
        AODFragment newFrag = new AODFragment();

        Bundle args = new Bundle();
        // A null ID leaves modelID out of the arguments, so retrieveModel returns null and
        // onCreateView shows a placeholder and calls restartApp.
        if (modelID != null) {
            args.putString("modelID", modelID);
        }

        newFrag.setArguments(args);
        return newFrag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mLayout != null) {
            outState.putInt("rootViewId", mLayout.getId());
        }

        if (mModel != null) {
            // retrieveModel removes the model from the service when it is read, so it has to be
            // registered again here for the recreated fragment to find it by ID.
            AODModelService.getInstance(getActivity()).registerModel(mModel.getModelID(), mModel);
            outState.putString("modelID", mModel.getModelID());
        }
        outState.putBoolean("isExpanded", mIsExpanded);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;

        // On first creation the factory arguments hold the model ID and the expanded flag; after
        // recreation the state written by onSaveInstanceState holds them.
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }

        mModel = retrieveModel(getContext(), bundle);
        mIsExpanded = bundle.getBoolean("isExpanded");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //heavy work
        //TODO: rule of thumb, onCreateView shouldn't be so heavy, consider some redistribution of this work

        if (mModel == null) {
            // Falls back to the saved state when onCreate found no model.
            mModel = retrieveModel(getContext(), savedInstanceState);
        }

        View view;

        //TODO: figure out how to handle it in the nicer way
        if (mModel == null) {
            // Without a model there is nothing to build, so the app is restarted and an empty
            // placeholder is returned meanwhile.
            AODModelService.getInstance(getActivity()).restartApp(getActivity());
            view = new AODPlaceHolderView(getActivity());
        } else {
            // -1 means no saved ID was found, so a fresh ID is generated below.
            int viewId = -1;

            if (savedInstanceState != null) {
                viewId = savedInstanceState.getInt("rootViewId", 0);
            }

            if (viewId == -1) {
                viewId = AODViewUtil.generateViewId();
            }

            mLayout = new AODFragmentLevelLayout(getActivity(), mModel);
            mLayout.setId(viewId);

            // The content view is built from the model's view key, and the saved state is passed
            // along to the model.
            mContentView = mModel.createView(null, mModel.getViewKey(), savedInstanceState, getActivity(), null);

            AODNavigationView fakeNavView = null;
            // A root screen opened from a navigation view whose content is not itself a navigation
            // view is wrapped in a new AODNavigationView, which takes its title bar style,
            // navigation item and menu from the model.
            if (this instanceof AODRootFragmentForRootView
            && ((AODRootFragmentForRootView)this).isTriggeredFromNavigationView()
            && !(mContentView instanceof AODNavigationView)) {

                fakeNavView = new AODNavigationView(getActivity(), null);
                fakeNavView.addView(mContentView);
                fakeNavView.updateTitleBarStyle(mModel);
                fakeNavView.setNavigationItem(mModel);
                fakeNavView.setMenuItem(mModel);
            }

            mModel.mapProperties(mContentView, false);

            // View state stored in the model by an earlier onPause is reapplied before the
            // expanded state and the styles are set.
            AODViewState savedAdditionalState = mModel.getViewState();
            if (savedAdditionalState != null) {
                ((AODView) mContentView).restoreAODViewState(savedAdditionalState);
            }

            if (mIsExpanded && mContentView instanceof AODView) {
                ((AODView) mContentView).getAODViewState().setExpandingState((AODView)mContentView, AODViewState.ExpandingState.EXPANDED);
            }

            mModel.mapStyles(mContentView);

            // Expanded content scrolls inside a ScrollView and gets transition names; otherwise
            // the content, or its navigation wrapper, is added unless it is already a child of the
            // layout.
            if (mIsExpanded) {
                ScrollView scrollView = new ScrollView(getActivity());
                setTransitionName(mContentView);
                scrollView.addView(mContentView);
                mLayout.addView(scrollView);
            } else if (mContentView.getParent() != mLayout) {
                if (fakeNavView == null) {
                    mLayout.addView(mContentView);
                } else {
                    mLayout.addView(fakeNavView);
                }
            }

            AODToolBarModel toolBarModel = mModel.getToolBarModel();
            if (toolBarModel != null) {
                mLayout.updateToolBarContent(toolBarModel);
            }

            view = mLayout;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Metrics are logged only inside an AODActivity, only when the layout is not nested in an
        // AODTabView, and only when a metrics manager exists.
        if (getActivity() instanceof AODActivity) {
            if (AODViewUtil.findOuterViewBasedOnType(AODTabView.class, mLayout) == null) {
                if (AODModelService.getInstance(getActivity()).getMetricsManager() != null) {
                    AODModelService.getInstance(getActivity()).getMetricsManager().logState(mModel);
                }
            }
        }

        if (mContentView instanceof AODSupportResumable) {
            ((AODSupportResumable)mContentView).resume();
        }
    }

    @Override
    public void onPause() {
        // Storing the state in the model lets the next onCreateView for this model restore it.
        if (mModel != null && mContentView != null) {
            mModel.setViewState(((AODView) mContentView).saveAODViewState());
        }
        super.onPause();
    }

    // Attaches the registered listener, if any, to the fragment's entering animation (the push),
    // not to its exit when it is removed again
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if (mAnimationListener != null && enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(mAnimationListener);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    public void setAnimationListener(Animation.AnimationListener animationListener) {
        this.mAnimationListener = animationListener;
    }

    public AODModel getModel() {
        return mModel;
    }

    /**
     * Recursively names the view and each descendant with its tag plus the model ID, for example
     * tag "title" and model ID "m1" give "titlem1"; it runs only above API 21, and each view in
     * the tree needs a non-null tag.
     */
    private void setTransitionName(View view) {
        if (Build.VERSION.SDK_INT > 21) {
            view.setTransitionName(view.getTag().toString() + mModel.getModelID());
            if (view instanceof ViewGroup) {
                int count = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    setTransitionName(child);
                }
            }
        }
    }

    /**
     * Looks up the model for the bundle's modelID and removes it from AODModelService, so a second
     * lookup with the same ID finds nothing until the model is registered again; a null bundle or
     * a missing ID gives null.
     */
    public static AODModel retrieveModel(Context context, Bundle bundle) {
        AODModel model = null;
        if (bundle != null) {
            String modelID = bundle.getString("modelID");
            if (modelID != null) {
                model = AODModelService.getInstance(context).getModel(modelID);
                AODModelService.getInstance(context).removeModel(modelID);
            }
        }

        return model;
    }

}
